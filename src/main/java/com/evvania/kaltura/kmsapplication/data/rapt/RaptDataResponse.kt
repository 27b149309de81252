/*
 * Gson target for version, settings, nodes and hotspots, all nullable; isRaptEntry is a mutable,
 * unannotated flag.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

data class RaptDataResponse(
    var isRaptEntry: Boolean,
    @SerializedName("version") val version: String?,
    @SerializedName("settings") val settings: Settings?,
    @SerializedName("nodes") val nodes: List<Node>?,
    @SerializedName("hotspots") val hotspots: List<Hotspot>?
) {
    /**
     * Builds a response carrying only the flag, with every parsed field left null.
     */
    constructor(isRaptEntry: Boolean) : this(isRaptEntry, null, null, null, null)
}
