/*
 * Wraps a thumbnail cue point with its image URL and an optional number string.
 */
package com.evvania.kaltura.kmsapplication.data

import com.kaltura.client.types.ThumbCuePoint

data class ThumbExpandedCuePointData(val thumbCuePoint: ThumbCuePoint,
                                     val cuePointImageUrl: String,
                                     var cuepointTypeRelatedNumberString: String? = null
)
