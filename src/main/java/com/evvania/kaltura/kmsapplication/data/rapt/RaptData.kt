/*
 * Holds a start node ID, integer stage width and height, and a node list.
 */
package com.evvania.kaltura.kmsapplication.data.rapt

data class RaptData(
    val startNodeId: String,
    val stageWidth: Int,
    val stageHeight: Int,
    val nodes: List<Node>
)
