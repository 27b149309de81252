/*
 * Holds one set of text and box styling values that Gson reads from the JSON keys named on each
 * field.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

/**
 * borderRadius and fontSize are Int, and every other value stays a raw String, with no parsing or
 * checking here.
 */
data class Base(
    @SerializedName("background")
    val background: String,

    @SerializedName("borderRadius")
    val borderRadius: Int,

    @SerializedName("fontWeight")
    val fontWeight: String,

    @SerializedName("fontStyle")
    val fontStyle: String,

    @SerializedName("color")
    val color: String,

    @SerializedName("fontSize")
    val fontSize: Int,

    @SerializedName("fontFamily")
    val fontFamily: String,

    @SerializedName("textDecoration")
    val textDecoration: String
)
