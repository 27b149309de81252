/*
 * Turns a rapt response into a graph of nodes with their hotspots and drives a rapt controller
 * from player events, switching the player's source when a hotspot leads to another node.
 * updateConfig is the entry point: it parses the data, then creates or updates the rapt
 * controller, registers the orientation receiver, creates the source switcher and attaches player
 * and message-bus listeners. The plugin shares mRaptData, mCurrentNode and the last track events
 * among these paths. switchEntry depends on a successful updateConfig having run first, and
 * onDestroy undoes the registrations.
 */
package com.evvania.kaltura.kmsapplication.player_plugins

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.player.VideoTrack
import com.kaltura.playkitvr.VRController
import com.kaltura.tvplayer.KalturaPlayer
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.data.rapt.Hotspot
import com.evvania.kaltura.kmsapplication.data.rapt.Node
import com.evvania.kaltura.kmsapplication.data.rapt.RaptData
import com.evvania.kaltura.kmsapplication.data.rapt.RaptDataResponse
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginLifecycle
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginMessageBus
import com.evvania.kaltura.kmsapplication.playkit.localplayer.LocalPlayerPresenterController
import com.evvania.kaltura.kmsapplication.playkit.localplayer.OnSwitchSourceListener
import com.evvania.kaltura.kmsapplication.playkit.localplayer.SwitchSourceController
import com.evvania.kaltura.kmsapplication.playkit.rapt.IRaptPlayerController
import com.evvania.kaltura.kmsapplication.playkit.rapt.findNode
import com.evvania.kaltura.kmsapplication.playkit.rapt.RaptEvent
import com.evvania.kaltura.kmsapplication.playkit.rapt.controller.IRaptController
import com.evvania.kaltura.kmsapplication.playkit.rapt.controller.RaptController
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmsapplication.views.HotspotView
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import kotlin.math.abs

/**
 * Plugin class responsible for creating rapt functionality over player
 * Use controllers to handle different use-cases
 */
class PlayerRaptPlugin(val mContext: Context?, val mPlayer: KalturaPlayer?,
                       val mPluginMessageBus: PluginMessageBus)
    : IRaptPlayerController, PluginLifecycle {

    /**
     * Kept in a field so the same instance can be unregistered on pause, destroy or the next
     * subscription.
     */
    private var mOrientationReceiver: BroadcastReceiver? = null

    /**
     * Only ever assigned false in this class: reset on pause and passed to the controller on each
     * orientation broadcast.
     */
    private var mLastOrientation = false
    /**
     * Set to the start node on each config, then replaced only by a successful switchEntry.
     */
    var mCurrentNode: Node? = null

    private var mEntry: KMSEntry? = null
    private var mRaptDataResponse: RaptDataResponse? = null
    private var mRaptData: RaptData? = null
    lateinit var mRaptController: IRaptController
    private lateinit var mSwitchSourceController: SwitchSourceController

    /**
     * When parsing yields null, nothing below runs, so any controller and listeners from an
     * earlier call stay as they were.
     */
    fun updateConfig(raptDataResponse: RaptDataResponse, entry: KMSEntry) {
        mRaptDataResponse = raptDataResponse
        mEntry = entry

        mRaptData = parseRaptResponse(mRaptDataResponse)
        if (mRaptData != null) {
            initRaptController(mRaptData!!)
            subscribeToOrientationChanges()
            initSwitchSourceController()
            subscribePlayerEvents()
        }
    }

    /**
     * Attaches to each node the hotspots whose nodeId equals its id, changing the Node objects of
     * the response. For example nodes A and B with hotspots for A, A and B give A two hotspots and
     * B one, and a hotspot naming no node is dropped. Null hotspots leave each node with an empty
     * list. Returns null when settings or nodes are missing, but an empty node list still builds
     * RaptData.
     */
    private fun parseRaptResponse(raptResponse: RaptDataResponse?): RaptData? {
        val settings = raptResponse?.settings
        val nodes = raptResponse?.nodes
        val hotspots = raptResponse?.hotspots

        //build a structured rapt object
        nodes?.forEach { node ->
            val list = mutableListOf<Hotspot>()
            hotspots?.forEach { hotspot ->
                if (node.id == hotspot.nodeId) {
                    list.add(hotspot)
                }
            }
            node.hotspots = list
        }
        return if (settings != null && nodes != null) {
            RaptData(settings.startNodeId, settings.stageWidth, settings.stageHeight, nodes)
        } else {
            null
        }
    }

    private fun initRaptController(raptData: RaptData) {
        mCurrentNode = raptData.nodes.findNode(raptData.startNodeId)
        // Created once, so later configs only push new data into the same controller.
        if (!::mRaptController.isInitialized) {
            mRaptController = RaptController(mContext, this)
        }
        mRaptController.onDataChanged(raptData, mCurrentNode)
    }

    private fun initSwitchSourceController() {
        // Created once with the first entry and player, so a later updateConfig keeps that
        // switcher.
        if (!::mSwitchSourceController.isInitialized) {
            mSwitchSourceController = SwitchSourceController(mContext, mEntry, mPlayer)
        }
    }

    /**
     * Subscribe to orientation changes
     */
    private fun subscribeToOrientationChanges() {
        // A receiver registered before (by a config or a resume) goes first, so only one stays.
        unregisterReceivers()
        val orientationIntentFilter = IntentFilter()
        orientationIntentFilter.addAction(LocalPlayerPresenterController.ORIENTATION_CHANGED)

        // The intent's extras are not read; each broadcast just asks the controller to lay out
        // again.
        mOrientationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts may come before any config created the controller.
                if (this@PlayerRaptPlugin::mRaptController.isInitialized) {
                    mRaptController.onHandleLayoutChanges(mLastOrientation)
                }
            }
        }

        // With no context nothing is registered, though the field is still set; the later
        // unregister swallows the resulting exception.
        mContext?.registerReceiver(mOrientationReceiver, orientationIntentFilter)
    }

    /**
     * Filled from the message bus and applied to the tracks of the next source when it reports
     * TRACKS_AVAILABLE.
     */
    private var mLastTextTrack: PlayerEvent.TextTrackChanged? = null
    private var mLastAudioTrack: PlayerEvent.AudioTrackChanged? = null
    private var mLastVideoTrack: PlayerEvent.VideoTrackChanged? = null

    private fun subscribePlayerEvents() {
        // Drops the listeners of an earlier config, so each event is handled once.
        mPlayer?.removeListeners(this)
        mPlayer?.addListener(this, PlayerEvent.Type.CAN_PLAY) {
            mSwitchSourceController.playerCanPlay = true
        }
        mPlayer?.addListener(this, PlayerEvent.Type.TRACKS_AVAILABLE) {
            val tracks = it as PlayerEvent.TracksAvailable
            changeTracksIfNeeded(tracks)
        }
        mPlayer?.addListener(this, PlayerEvent.Type.PLAYHEAD_UPDATED) {
            val playheadUpdatedEvent = it as PlayerEvent.PlayheadUpdated
            // Buffered position falls back to 0 when there is no player.
            mRaptController.onPlaybackPositionChanged(playheadUpdatedEvent.position, (mPlayer?.bufferedPosition
                    ?: 0), getDuration())
        }

        mPlayer?.addListener(this, PlayerEvent.Type.ENDED) {
            mRaptController.onMediaEnded()
        }

        mPluginMessageBus.registerListener(pluginMessageListener)
    }

    /**
     * Listen to events from player plugin which affect each other
     * Remembers the last text, audio and video track changes so they can be applied to the next node
     */
    private val pluginMessageListener: PluginMessageBus.Listener = object : PluginMessageBus.Listener {
        override fun onEvent(event: PKEvent) {
            when {
                PlayerEvent.Type.TEXT_TRACK_CHANGED == event.eventType() -> mLastTextTrack = event as PlayerEvent.TextTrackChanged
                PlayerEvent.Type.AUDIO_TRACK_CHANGED == event.eventType() -> mLastAudioTrack = event as PlayerEvent.AudioTrackChanged
                PlayerEvent.Type.VIDEO_TRACK_CHANGED == event.eventType() -> mLastVideoTrack = event as PlayerEvent.VideoTrackChanged
            }
        }
    }

    /**
     * For text and audio, each available track whose language equals the remembered one gets
     * changeTrack and a posted event, in list order. Video picks the track with the nearest
     * bitrate instead.
     */
    private fun changeTracksIfNeeded(tracks: PlayerEvent.TracksAvailable) {
        val info = tracks.tracksInfo
        mLastTextTrack?.let {
            info.textTracks.forEach { textTrack ->
                if (textTrack.language.equals(it.newTrack.language)) {
                    mPlayer?.changeTrack(textTrack.uniqueId)
                    mPluginMessageBus.post(PlayerEvent.TextTrackChanged(textTrack))
                }
            }
        }

        mLastAudioTrack?.let {
            info.audioTracks.forEach { audioTrack ->
                if (audioTrack.language.equals(it.newTrack.language)) {
                    mPlayer?.changeTrack(audioTrack.uniqueId)
                    mPluginMessageBus.post(PlayerEvent.AudioTrackChanged(audioTrack))
                }
            }
        }

        mLastVideoTrack?.let {
            if (info.videoTracks.isNotEmpty()) {
                var closestTrack: VideoTrack? = info.videoTracks[0]
                // Seeded from the first track so the loop always has a candidate.
                var difference = abs(closestTrack!!.bitrate - it.newTrack.bitrate)

                info.videoTracks.forEach { videoTrack ->
                    val currentDifference = abs(videoTrack.bitrate - it.newTrack.bitrate)
                    // Using <= lets a later track win ties. With a remembered bitrate of 1000 and
                    // tracks 800, 1200, 1500, the differences are 200, 200, 500, so 1200 is
                    // chosen.
                    if (currentDifference <= difference) {
                        closestTrack = videoTrack
                        difference = currentDifference
                    }
                }

                mPlayer?.changeTrack(closestTrack?.uniqueId)
                mPluginMessageBus.post(PlayerEvent.VideoTrackChanged(closestTrack))
            }
        }
    }

    /**
     * Reads the fullscreen flag from the current activity's window and uses the application's own
     * state only when there is no current activity.
     */
    override fun isFullScreen(): Boolean {
        val currentActivity = KMSApplication.get().currentActivity
        val isFullScreen = currentActivity?.let {
            (it.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
        }
        return isFullScreen ?: KMSApplication.get().isFullScreen()
    }

    /**
     * Returns without action when no config was parsed or no node is given. The player is rewound
     * and stopped before the new source loads.
     */
    override fun switchEntry(node: Node?, startFrom: Long) {
        val raptData = mRaptData ?: return
        if (node == null) {
            return
        }

        mPlayer?.seekTo(0)
        mPlayer?.stop()

        //switching source to next node
        mSwitchSourceController.switchToSource(node.entryId, startFrom, object : OnSwitchSourceListener {
            // The node takes the portrait flag of the loaded entry before listeners see it in
            // NodeChanged and the controller gets the new current node.
            override fun onSwitchSourceSuccess(entry: KMSEntry) {
                //update current node with new data
                node.isPortrait = entry.isPortrait
                mCurrentNode = node

                //run node changed event
                mPluginMessageBus.post(RaptEvent.NodeChanged(node))
                mRaptController.onDataChanged(raptData, mCurrentNode)
            }

            // On failure mCurrentNode stays as it was while the player remains stopped.
            override fun onSwitchSourceFailure() {}
        })
    }

    override fun onAddHotspotView(hotspotView: HotspotView): Boolean {
        // Returns false only when there is no player or view; a player view that is not a
        // ViewGroup makes the cast throw.
        val containerView = mPlayer?.playerView as ViewGroup?
        containerView?.let {
            it.addView(hotspotView)
            return true
        }
        return false
    }

    override fun onRemoveHotspotView(hotspotView: HotspotView): Boolean {
        val containerView = mPlayer?.playerView as ViewGroup?
        containerView?.let {
            it.removeView(hotspotView)
            return true
        }
        return false
    }

    override fun openUrl(url: String) {
        // Playback is paused so it does not continue behind the browser.
        pause()
        Utils.openBrowser(mContext, url)
    }

    override fun getPlayerView(): View? {
        return mPlayer?.playerView
    }

    override fun isVREnable(): Boolean {
        // False when there is no player or no VR controller.
        return mPlayer?.getController(VRController::class.java)?.isVRModeEnabled
                ?: false
    }

    override fun seekTo(seekTo: Long) {
        mPlayer?.seekTo(seekTo)
    }

    override fun replay() {
        mPlayer?.replay()
    }

    override fun pause() {
        mPlayer?.pause()
    }

    override fun getDuration(): Long {
        // 0 when there is no player, as with the position below.
        return mPlayer?.duration ?: 0
    }
    override fun getCurrentPosition(): Long {
        return mPlayer?.currentPosition ?: 0
    }

    override fun onApplicationResumed() {
        // Subscribing first unregisters any existing receiver, so repeated resumes keep one
        // registration.
        subscribeToOrientationChanges()
    }

    override fun onApplicationPaused() {
        // Cleared along with the receiver so the next layout call starts from false.
        mLastOrientation = false
        unregisterReceivers()
    }

    private fun unregisterReceivers() {
        // The field is not cleared, so a second call unregisters again and the exception from that
        // is ignored.
        if (null != mOrientationReceiver) {
            try { mContext?.unregisterReceiver(mOrientationReceiver) } catch (ignored: Exception) {}
        }
    }

    override fun onDestroy() {
        unregisterReceivers()
        mPlayer?.removeListeners(this)
        // Stops remembering track events from other plugins.
        mPluginMessageBus.unregisterListener(pluginMessageListener)
        if (::mRaptController.isInitialized) {
            mRaptController.onDestroy()
        }

        // Cleared so a later config on this instance does not reapply tracks chosen before
        // destruction.
        mLastVideoTrack = null
        mLastTextTrack = null
        mLastAudioTrack = null
    }
}
