/*
 * A hotspot's click action: its type, an optional URL and a jump-to time.
 */
package com.evvania.kaltura.kmsapplication.data.hotspot

data class HotspotOnClick(
    val type: HotspotType,
    val url: String?,
    val jumpToTime: Int
)
