/*
 * Gson target naming the start node and the stage's integer width and height.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

data class Settings(
    @SerializedName("startNodeId") val startNodeId: String,
    @SerializedName("stageWidth") val stageWidth: Int,
    @SerializedName("stageHeight") val stageHeight: Int
)
