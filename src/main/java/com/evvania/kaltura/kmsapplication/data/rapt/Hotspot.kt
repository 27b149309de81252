/*
 * Describes one hotspot shown between showAt and hideAt, with optional styling, placement and a
 * list of click actions.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

/**
 * Only id, showAt and hideAt are non-null; every other field is nullable, so callers must handle
 * absent values.
 */
data class Hotspot (

    @SerializedName("id")
    val id: String,

    @SerializedName("name")
    val name: String?,

    @SerializedName("nodeId")
    val nodeId: String?,

    @SerializedName("label")
    val label: String?,

    @SerializedName("showAt")
    val showAt: Double,

    @SerializedName("hideAt")
    val hideAt: Double,

    @SerializedName("style")
    val style: Style?,

    @SerializedName("position")
    val position: Position?,

    @SerializedName("onClick")
    val onClick: List<OnClick>?,

    @SerializedName("customData")
    val customData: String?,
)
