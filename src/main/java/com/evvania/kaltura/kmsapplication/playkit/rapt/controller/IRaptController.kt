package com.evvania.kaltura.kmsapplication.playkit.rapt.controller

import com.evvania.kaltura.kmsapplication.data.rapt.Node
import com.evvania.kaltura.kmsapplication.data.rapt.RaptData

/**
 * Callbacks from the player. In RaptController, the data from onDataChanged is read by later
 * click, end and position events, so it must be delivered before them.
 */
interface IRaptController {

    /**
     * Called when new raptData coming.
     * @param raptData The new RaptData.
     * @param node The current Node.
     */
    fun onDataChanged(raptData: RaptData, node: Node?)

    /**
     * Called when the media ended.
     */
    fun onMediaEnded()

    /**
     * Called when the playback position changed.
     * @param currentPosition Current playback position.
     * @param bufferedPosition Buffered position.
     * @param duration Total media duration.
     */
    fun onPlaybackPositionChanged(currentPosition:Long, bufferedPosition:Long, duration:Long)

    /**
     * Use it to handle layout changes related operations.
     */
    fun onHandleLayoutChanges(lastOrientation: Boolean)

    /**
     * Call it to destroy and clear some controller operations.
     */
    fun onDestroy()
}
