package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

/**
 * A hotspot's box on the stage, in stage pixels (see Settings.stageWidth/stageHeight).
 */
data class Position(
    @SerializedName("left") val left: Double,
    @SerializedName("top") val top: Double,
    @SerializedName("width") val width: Double,
    @SerializedName("height") val height: Double
)
