/*
 * Models one node: its entry, the actions run when it ends, the node ids to prefetch, and its
 * hotspots.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

import com.google.gson.annotations.SerializedName

data class Node (

    @SerializedName("id")
    val id: String,

    @SerializedName("xref")
    val xref: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("customData")
    val customData: String,

    @SerializedName("entryId")
    val entryId: String,

    @SerializedName("onEnded")
    val onEnded: List<OnEnded>,

    @SerializedName("prefetchNodeIds")
    val prefetchNodeIds: List<String>,

    var hotspots: List<Hotspot> ,
) {
    /**
     * Declared outside the constructor, so it starts false and is left out of equals, hashCode,
     * copy and toString.
     */
    var isPortrait = false
}
