/*
 * Pairs an entry's media sources with its expanded thumbnail cue points.
 */
package com.evvania.kaltura.kmsapplication.data

data class RichMediaContentData(val sources: List<RichMediaSourceData>, val cuePoints: List<ThumbExpandedCuePointData>)
