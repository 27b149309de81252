/*
 * Holds the hotspot cue points of an entry, and the list may be null.
 */
package com.evvania.kaltura.kmsapplication.data

import com.evvania.kaltura.kmsapplication.data.hotspot.HotspotCuePointData

data class HotspotContentData(val hotspotCuePoints: List<HotspotCuePointData>?)
