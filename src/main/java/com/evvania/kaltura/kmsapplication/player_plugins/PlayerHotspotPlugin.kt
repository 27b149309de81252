/*
 * Shows text hotspot views over the player view while the playback position is inside a cue
 * point's time range, and runs each hotspot's click action. updateConfig stores the cue point
 * data, installs a layout listener, removes any hotspots already shown and starts a one-second
 * timer. Each tick posts a check to the main thread, which compares the position with every cue
 * point and posts an add or a remove. mHotspotViews is the shared record of what is on screen.
 * Pausing stops the timer; resuming restarts it only once a config has been set.
 */
package com.evvania.kaltura.kmsapplication.player_plugins

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.kaltura.playkitvr.VRController
import com.kaltura.tvplayer.KalturaPlayer
import com.evvania.kaltura.kmsapplication.data.HotspotContentData
import com.evvania.kaltura.kmsapplication.data.hotspot.HotspotOnClick
import com.evvania.kaltura.kmsapplication.data.hotspot.HotspotPartnerData
import com.evvania.kaltura.kmsapplication.data.hotspot.HotspotType
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginLifecycle
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmsapplication.views.HotspotView
import java.util.Timer
import java.util.TimerTask

/**
 * Listens for clicks on the hotspot views it creates, and is driven by the host through the
 * PluginLifecycle callbacks.
 */
class PlayerHotspotPlugin(val mContext: Context, val mPlayer: KalturaPlayer?) : PluginLifecycle,
    HotspotView.OnHotspotClickListener {

    /**
     * Maps a cue point id to the view currently added to the player view; a key being present is
     * how each tick decides that a hotspot is shown.
     */
    private val mHotspotViews: MutableMap<String, HotspotView> = HashMap()
    private var timer: Timer? = null
    private var mHotspotContentData: HotspotContentData? = null
    /**
     * Kept so the same listener instance can later be removed from the player view.
     */
    private var mPlayerLayoutListener: View.OnLayoutChangeListener? = null

    override fun onApplicationPaused() {
        stopTimer()
    }

    override fun onApplicationResumed() {
        if (mHotspotContentData != null) {
            startTimer()
        }
    }

    override fun onDestroy() {
        mHotspotViews.clear()
        mPlayer?.playerView?.removeOnLayoutChangeListener(mPlayerLayoutListener)
        timer?.cancel()
    }

    fun updateConfig(contentData: HotspotContentData) {
        mHotspotContentData = contentData
        subscribeToPlayerLayoutChanges()
        // Emptying the map (and the player view of the hotspots shown) makes the next tick treat
        // every in-range cue point of the new data as not yet shown.
        mHotspotViews.keys.toList().forEach { removeHotspotView(it) }
        mHotspotViews.clear()
        startTimer()
    }

    private fun subscribeToPlayerLayoutChanges() {
        // The listener of an earlier config goes first; onDestroy removes only the last one.
        mPlayer?.playerView?.removeOnLayoutChangeListener(mPlayerLayoutListener)
        mPlayerLayoutListener =
            View.OnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    for (hotspotView in mHotspotViews.values) {
                        hotspotView.update()
                    }
                }
            }
        mPlayer?.playerView?.addOnLayoutChangeListener(mPlayerLayoutListener)
    }

    private fun addHotspotView(
        hotspotId: String,
        hotspotText: String,
        hotspotPartnerData: HotspotPartnerData?
    ) {

        hotspotPartnerData?.let {
            val onClick = hotspotPartnerData.onClick
            val layout = hotspotPartnerData.layout
            val styles = hotspotPartnerData.styles

            // A hotspot missing onClick, layout or styles is never added, so it stays out of the
            // map and is tried again on every tick while in range.
            if (onClick == null || layout == null || styles == null) {
                return
            }

            val hotspotView: HotspotView = HotspotView.Builder(mContext, hotspotId, this)
                .setPlayerView(mPlayer!!.playerView)
                .setBorderRadius(Utils.parseDecimals(styles.borderRadius))
                .setBackgroundColor(Utils.parseColor(styles.background))
                .setFontSize(Utils.parseDecimals(styles.fontSize))
                .setFontWeight(styles.fontWeight)
                .setRelativeX(layout.relativeX)
                .setRelativeY(layout.relativeY)
                .setRelativeWidth(layout.relativeWidth)
                .setRelativeHeight(layout.relativeHeight)
                .setStageWidth(layout.stageWidth)
                .setStageHeight(layout.stageHeight)
                .setText(hotspotText)
                .setFontColor(Utils.parseColor(styles.color))
                .build()

            (mPlayer!!.playerView as ViewGroup).addView(hotspotView)
            // Registering the view makes later ticks treat it as shown and lets removeHotspotView
            // find it.
            mHotspotViews[hotspotId] = hotspotView
        }
    }

    private fun removeHotspotView(hotspotId: String) {
        if (mPlayer == null) {
            return
        }
        // Removing from the map before touching the view means an unknown id is a no-op.
        val hotspotView = mHotspotViews.remove(hotspotId)
        if (hotspotView != null) {
            (mPlayer.playerView as ViewGroup).removeView(hotspotView)
        }
    }

    override fun onHotspotClick(hotspotId: String) {
        if (mHotspotContentData == null) return

        // The first cue point whose id matches and has an onClick wins; a null cue point list ends
        // the search without any action.
        for ((cuePointId, _, _, _, _, partnerData) in mHotspotContentData!!.hotspotCuePoints ?: return) {

            if (cuePointId != hotspotId || partnerData == null) {
                continue
            }

            val onClick = partnerData.onClick
            if (onClick != null) {
                handleHotspotClick(onClick)
                return
            }
        }
    }

    private fun handleHotspotClick(hotspotOnClickData: HotspotOnClick) {
        // Types other than JUMP_TO_TIME and URL do nothing. Playback is paused before the browser
        // opens.
        if (HotspotType.JUMP_TO_TIME == hotspotOnClickData.type) {
            mPlayer?.seekTo(hotspotOnClickData.jumpToTime.toLong())
        } else if (HotspotType.URL == hotspotOnClickData.type) {
            val url = hotspotOnClickData.url
            mPlayer?.pause()
            Utils.openBrowser(mContext, url)
        }
    }

    // Checks the player position every second to show or hide hotspots
    private fun startTimer() {
        // A cancelled Timer cannot be scheduled again, so the old one is stopped and a new one
        // made; this keeps repeated updateConfig or resume calls from leaving two timers ticking.
        stopTimer()
        timer = Timer()
        // First tick runs at once, then every 1000 ms on the timer's thread; the check itself is
        // posted to the main looper, where the views are touched.
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                if (mPlayer == null) {
                    return
                }
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    updateHotspotViewIfNeeded(mPlayer.currentPosition)
                }
            }
        }, 0, 1000)
    }

    private fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
        }
    }

    private fun updateHotspotViewIfNeeded(playerPosition: Long) {
        if (mHotspotContentData == null) {
            return
        }

        for ((hotspotId, _, startTime, endTime, hotspotText, data) in mHotspotContentData!!.hotspotCuePoints ?: return) {
            val view = mHotspotViews.containsKey(hotspotId)
            // The range is half-open: with startTime 5000 and endTime 8000, the hotspot appears at
            // 5000 and is removed on the first tick at 8000 or later.
            val isInsideRange = playerPosition >= startTime && playerPosition < endTime

            if (!view && !isVREnable() && isInsideRange) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    addHotspotView(hotspotId, hotspotText, data)
                }
            } else if ((view && !isInsideRange) || (view && isVREnable())) {
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    removeHotspotView(hotspotId)
                }
            }
        }
    }

    /**
     * VR mode is read from the player's VRController; no player or no controller counts as not in
     * VR.
     */
    private fun isVREnable(): Boolean {
        if (mPlayer == null) {
            return false
        }
        val vrController = mPlayer.getController(VRController::class.java)
        return vrController != null && vrController.isVRModeEnabled
    }
}
