/*
 * Bundles the schema version, creation time and optional URL, click action, layout and styles.
 */
package com.evvania.kaltura.kmsapplication.data.hotspot

data class HotspotPartnerData(
    val schemaVersion: String,
    val url: String?,
    val onClick: HotspotOnClick?,
    val createdAt: String,
    val layout: HotspotLayout?,
    val styles: HotspotStyles?
)
