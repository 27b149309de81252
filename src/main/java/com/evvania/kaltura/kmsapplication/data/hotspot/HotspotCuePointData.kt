/*
 * One hotspot cue point: entry, time span, text and optional partner data.
 */
package com.evvania.kaltura.kmsapplication.data.hotspot

data class HotspotCuePointData(
    val id: String,
    val entryId: String,
    val startTime: Int,
    val endTime: Int,
    val text: String,
    val partnerData: HotspotPartnerData?
)
