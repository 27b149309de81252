/*
 * Identifies one media source by its id, paired with its thumbnail URL.
 */
package com.evvania.kaltura.kmsapplication.data

data class RichMediaSourceData(val sourceId: String, val thumbnailURL: String)
