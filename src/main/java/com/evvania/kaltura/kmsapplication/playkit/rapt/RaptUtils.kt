/*
 * Lookup helpers over RAPT nodes by id. Each returns null when no node or hotspot matches, and
 * when ids repeat the first match is used.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt

import com.evvania.kaltura.kmsapplication.data.rapt.Hotspot
import com.evvania.kaltura.kmsapplication.data.rapt.Node

fun List<Node>.findNode(nodeId: String): Node? {
    return find { it.id == nodeId }
}

fun Node.findHotspot(hotspotId: String): Hotspot? {
    return hotspots.find { it.id == hotspotId }
}

fun List<Node>.findHotspots(nodeId: String): List<Hotspot>? {
    return findNode(nodeId)?.hotspots
}

fun List<Node>.findHotspots(node: Node): List<Hotspot>? {
    return findNode(node.id)?.hotspots
}
