/*
 * Holds a hotspot's position and size as relative values, together with the stage dimensions.
 */
package com.evvania.kaltura.kmsapplication.data.hotspot

data class HotspotLayout(
    val relativeX: Double,
    val relativeY: Double,
    val relativeWidth: Double,
    val relativeHeight: Double,
    val stageWidth: Double,
    val stageHeight: Double
)
