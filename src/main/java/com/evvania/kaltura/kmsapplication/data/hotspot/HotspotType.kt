/*
 * Two hotspot click actions; Gson reads each from its SerializedName string, which value repeats.
 */
package com.evvania.kaltura.kmsapplication.data.hotspot

import com.google.gson.annotations.SerializedName

enum class HotspotType(val value: String) {
    @SerializedName("jumpToTime")
    JUMP_TO_TIME("jumpToTime"),

    @SerializedName("openUrlInNewTab")
    URL("openUrlInNewTab")
}
