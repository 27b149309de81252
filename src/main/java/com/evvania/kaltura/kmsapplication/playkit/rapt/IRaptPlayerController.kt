/*
 * Lists the player operations that RAPT playback relies on: switching to a node's entry from a
 * start position, position, duration and seek control, adding and removing hotspot views,
 * full-screen and VR queries, and opening URLs.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt

import android.view.View

import com.evvania.kaltura.kmsapplication.data.rapt.Node
import com.evvania.kaltura.kmsapplication.views.HotspotView

interface IRaptPlayerController {

    fun switchEntry(node: Node?, startFrom: Long)

    fun getPlayerView(): View?

    fun getCurrentPosition(): Long

    fun getDuration(): Long

    fun seekTo(seekTo: Long)

    fun pause()

    fun replay()

    fun onAddHotspotView(hotspotView: HotspotView): Boolean

    fun onRemoveHotspotView(hotspotView: HotspotView): Boolean

    fun isFullScreen(): Boolean

    fun isVREnable(): Boolean

    fun openUrl(url: String)
}
