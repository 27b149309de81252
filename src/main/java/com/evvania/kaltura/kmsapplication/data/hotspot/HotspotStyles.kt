/*
 * Carries a hotspot's style values as strings; Gson maps the hyphenated JSON keys, such as
 * border-radius, onto the camel-case properties.
 */
package com.evvania.kaltura.kmsapplication.data.hotspot

import com.google.gson.annotations.SerializedName

data class HotspotStyles(
    val background: String,
    val color: String,
    @SerializedName("border-radius") val borderRadius: String,
    @SerializedName("font-weight") val fontWeight: String,
    @SerializedName("font-size") val fontSize: String,
    @SerializedName("font-family") val fontFamily: String
)
