/*
 * Sends Flurry events the first time playback of the current entry reaches 25, 50, 75 and 100
 * percent. updateConfig must run first: it stores the entry, clears the milestone flags and
 * registers PLAYHEAD_UPDATED and ENDED listeners on the player. The flags are shared by both
 * listeners, so each milestone is logged once per configured entry. The event name depends on
 * whether DownloadManager reports the entry as downloaded. onDestroy clears the flags and removes
 * the listeners.
 */
package com.evvania.kaltura.kmsapplication.player_plugins

import android.content.Context
import com.flurry.android.FlurryAgent
import com.kaltura.playkit.PlayerEvent
import com.kaltura.tvplayer.KalturaPlayer
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginLifecycle
import com.evvania.kaltura.kmsapplication.utils.DownloadManager
import com.evvania.kaltura.kmssdk.Models.KMSEntry

class PlayerFlurryAnalyticsPlugin(val mContext: Context?, val mPlayer: KalturaPlayer?) : PluginLifecycle {

    //Analytics trackings
    private var playReached25 = false
    private var playReached50 = false
    private var playReached75 = false
    private var playReached100 = false

    /**
     * Null until updateConfig runs. While it is null, sendAnalyticsEvent logs nothing.
     */
    private var mEntry: KMSEntry? = null
    fun updateConfig(entry: KMSEntry) {
        this.mEntry = entry
        resetFlags()
        subscribePlayerEvents()
    }

    private fun subscribePlayerEvents() {
        // Drops the listeners of an earlier config, so each update is handled once.
        mPlayer?.removeListeners(this)
        mPlayer?.addListener(this, PlayerEvent.Type.PLAYHEAD_UPDATED) { event -> maybeSentPlayerReachedEvent(event as PlayerEvent.PlayheadUpdated) }

        // 100 percent is sent only on ENDED, never from playhead progress.
        mPlayer?.addListener(this, PlayerEvent.Type.ENDED) {
            if (!playReached100) {
                playReached100 = true
                sendAnalyticsEvent(100)
            }
        }
    }

    private fun maybeSentPlayerReachedEvent(playheadEvent: PlayerEvent.PlayheadUpdated) {
        val current = playheadEvent.position
        val duration = playheadEvent.duration

        // If the duration is not positive, the progress is 0 and nothing is sent. For example,
        // position 30000 with duration 120000 gives 0.25, which sends the 25 event.
        val progress = when {
            current >= 0 && duration > 0 -> {
                current.toFloat() / duration
            }
            else -> {
                0F
            }
        }

        if (progress < 0.25f) {
            return
        }

        // A single update past 0.75, such as after a seek to 0.8, sends 25, 50 and 75 in that
        // order.
        if (!playReached25) {
            playReached25 = true
            sendAnalyticsEvent(25)
        }

        if (!playReached50 && progress >= 0.5f) {
            playReached50 = true
            sendAnalyticsEvent(50)
        }

        if (!playReached75 && progress >= 0.75f) {
            playReached75 = true
            sendAnalyticsEvent(75)
        }
    }

    private fun sendAnalyticsEvent(percent: Int) {
        val map: MutableMap<String?, String?> = HashMap()
        mEntry?.let {
            map["entryId"] = it.id
            map["percentReached"] = "" + percent
            // Downloaded entries are logged under a separate event name, so local and streamed
            // viewing are counted apart.
            FlurryAgent.logEvent(if (!DownloadManager.getInstance().isDownloaded(it.id)) "MEDIA_PERCENTS_WATCHED" else "DOWNLOADED_MEDIA_PERCENTS_WATCHED", map)
        }
    }

    private fun resetFlags() {
        playReached25 = false
        playReached50 = false
        playReached75 = false
        playReached100 = false
    }

    override fun onDestroy() {
        resetFlags()
        mPlayer?.removeListeners(this)
    }

    override fun onApplicationPaused() {

    }

    override fun onApplicationResumed() {

    }
}
