/*
 * Turns playback events from a KalturaPlayer into xAPI events and passes them to the KMS events
 * controller. updateConfig must be called with a non-null entry before any listener is registered;
 * it stores the entry and category id, reloads the KMS config and clears the progress flags. Play,
 * pause, rate-change and seek events each send one event straight away. Playhead updates feed a
 * shared progress check that reports 25, 50 and 75 percent once per config, plus a completion
 * event when a custom end threshold is configured. onDestroy detaches the listeners.
 */
package com.evvania.kaltura.kmsapplication.player_plugins

import android.content.Context

import com.kaltura.playkit.PKLog
import com.kaltura.playkit.PlayerEvent
import com.kaltura.tvplayer.KalturaPlayer
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginLifecycle
import com.evvania.kaltura.kmsapplication.utils.XAPIManager
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSConfig
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSXAPIEvent

class PlayerXAPIPlugin(
    val context: Context,
    val player: KalturaPlayer
) : PluginLifecycle {

    private val log = PKLog.get("KavaAnalyticsPlugin")
    private var isPaused = true
    private var isEnded = false
    /**
     * Each milestone flag is set when its event is sent and cleared only by resetFlags, so a
     * milestone is reported at most once per updateConfig call.
     */
    private var playReached100 = false
    private var playReached75 = false
    private var playReached50 = false
    private var playReached25 = false
    /**
     * Latest playhead update; it stays null after a reset until the player reports again, and
     * progress counts as 0 while it is null.
     */
    private var playheadUpdated: PlayerEvent.PlayheadUpdated? = null
    private var mEntry: KMSEntry? = null
    private var mCategoryId: String? = null
    private var mConfig: KMSConfig? = null

    /**
     * With a null entry the earlier entry and listeners are kept, and only the config and flags
     * are refreshed.
     */
    fun updateConfig(entry: KMSEntry?, categoryId: String?) {
        if (entry != null) {
            mEntry = entry
            mCategoryId = categoryId
            addListeners()
        }
        // Read on every call, so the end thresholds follow whatever config KMS holds at that
        // moment.
        mConfig = KMS.getInstance(KMSApplication.get()).config
        resetFlags()
    }

    private fun addListeners() {
        // Drops the listeners of an earlier config, so each event is sent once.
        player?.removeListeners(this)
        player?.addListener(this, PlayerEvent.play) { event ->
            if (mEntry != null) {
                val playEvent = KMSXAPIEvent()
                playEvent.eventType = "play"
                playEvent.entryId = mEntry?.id
                // Playback position at the moment play fires, sent as text.
                playEvent.playStartingPoint = player?.currentPosition.toString()
                if (XAPIManager.isValidCategoryId(mCategoryId)) {
                    playEvent.categoryId = mCategoryId
                }
                playEvent.currentTime = getCurrentTime()
                sendAnalyticsEvent(playEvent)
            }
        }
        player?.addListener(this, PlayerEvent.pause) { event ->
            if (mEntry != null) {
                val position = (player?.currentPosition)
                val pauseEvent = KMSXAPIEvent()
                pauseEvent.eventType = "pause"
                pauseEvent.entryId = mEntry?.id
                pauseEvent.playEndingPoint = position.toString()
                pauseEvent.currentTime = getCurrentTime()
                if (XAPIManager.isValidCategoryId(mCategoryId)) {
                    pauseEvent.categoryId = mCategoryId
                }
                sendAnalyticsEvent(pauseEvent)
            }
        }

        player?.addListener(this, PlayerEvent.playbackRateChanged) { event ->
            if (mEntry != null) {
                val playbackEvent = KMSXAPIEvent()
                playbackEvent.eventType = "playbackRateChange"
                playbackEvent.entryId = mEntry?.id
                // No category id is attached to this event, unlike play, pause, seek and progress.
                playbackEvent.playbackRate = event?.rate.toString()
                playbackEvent.currentTime = getCurrentTime()
                sendAnalyticsEvent(playbackEvent)
            }
        }

        player?.addListener(this, PlayerEvent.seeking) { event ->
            if (mEntry != null && player!!.currentPosition > 0) {
                val seekEvent = KMSXAPIEvent()
                seekEvent.eventType = "seek"
                seekEvent.entryId = mEntry?.getId()
                seekEvent.playStartingPoint = player!!.currentPosition.toString()
                seekEvent.playEndingPoint = event.targetPosition.toString()
                seekEvent.currentTime = getCurrentTime()
                if (XAPIManager.isValidCategoryId(mCategoryId)) {
                    seekEvent.categoryId = mCategoryId
                }
                sendAnalyticsEvent(seekEvent)
            }
        }

        player?.addListener(this, PlayerEvent.ended) { event ->
            maybeSentPlayerReachedEvent()
            if (!playReached100 && !isCustomEndEventConfigured) {
                playReached100 = true
                sendAnalyticsPlayProgress("playReached100Percent")
            }
            isEnded = true
            isPaused = true
        }

        player?.addListener(this, PlayerEvent.error) { event ->
            val error = event.error
            // Only non-fatal errors are logged, and no xAPI event is sent for errors.
            if (error?.isFatal == false) {
                log.v("Error eventType = ${error.errorType} severity = ${error.severity} errorMessage = ${error?.message}")
            }
        }
        player?.addListener(this, PlayerEvent.playheadUpdated) { event ->
            playheadUpdated = event
            maybeSentPlayerReachedEvent()
        }
    }

    override fun onApplicationPaused() {
    }

    override fun onApplicationResumed() {
    }

    override fun onDestroy() {
        player?.removeListeners(this)
    }

    private fun maybeSentPlayerReachedEvent() {
        val progress =
            if (playheadUpdated != null && playheadUpdated!!.position >= 0 && playheadUpdated!!.duration > 0) {
                playheadUpdated!!.position.toFloat() / playheadUpdated!!.duration
            } else 0f
        // Below a quarter nothing is sent, and the custom end check is skipped too. With an end
        // percent of 20, completion therefore fires only once progress reaches 0.25.
        if (progress < 0.25) return
        when {
            // A jump straight to 0.8 sends 25, 50 and 75 in this one call, in that order.
            !playReached25 -> {
                playReached25 = true
                sendAnalyticsPlayProgress("playReached25Percent")
            }
        }
        when {
            !playReached50 && progress >= 0.50 -> {
                playReached50 = true
                sendAnalyticsPlayProgress("playReached50Percent")
            }
        }
        when {
            !playReached75 && progress >= 0.75 -> {
                playReached75 = true
                sendAnalyticsPlayProgress("playReached75Percent")
            }
        }
        if (isCustomEndEventConfigured) {
            sendCustomEndEvent(progress, playheadUpdated!!)
        }
    }

    private val isCustomEndEventConfigured: Boolean
        get() {
            // True for a percent from 1 to 99, or otherwise for any positive seconds value.
            if (mConfig?.xAPIVideoEndPercent != null && mConfig!!.xAPIVideoEndPercent > 0 && mConfig!!.xAPIVideoEndPercent < 100) return true
            return if (mConfig?.xAPIVideoEndSeconds != null && mConfig!!.xAPIVideoEndSeconds > 0) true else false
        }

    // Reports completion once the configured end percentage or the last configured seconds are reached
    private fun sendCustomEndEvent(
        progress: Float,
        playheadUpdated: PlayerEvent.PlayheadUpdated
    ) {
        // isEnded is set by this method or by the ended event, so completion is sent at most once
        // until resetFlags.
        if (isEnded) return
        // A percent between 0 and 100 takes precedence over seconds. For 90, progress must exceed 0.9.
        if ((mConfig?.xAPIVideoEndPercent ?: 0) in 1..99) {
            if (progress > mConfig?.xAPIVideoEndPercent?.toFloat()!! / 100) {
                sendAnalyticsPlayProgress("playReached100Percent")
                isEnded = true
            }
        } else if (mConfig?.xAPIVideoEndSeconds!! > 0) {
            // Seconds are scaled by 1000 to match the playhead values. With a duration of 600000
            // and 30 end seconds, the threshold is 570000, and completion fires once the position
            // passes it.
            val time = playheadUpdated.duration - mConfig?.xAPIVideoEndSeconds!! * 1000
            if (playheadUpdated.position > time) {
                sendAnalyticsPlayProgress("playReached100Percent")
                isEnded = true
            }
        }
    }

    private fun setIsPaused(isPaused: Boolean) {
        this.isPaused = isPaused
    }

    /**
     * Returns every playback flag to its starting state, so a new config starts reporting progress
     * from zero.
     */
    private fun resetFlags() {
        setIsPaused(true)
        isEnded = false
        playReached100 = false
        playReached75 = false
        playReached50 = false
        playReached25 = false
        playheadUpdated = null
    }

    private fun getCurrentTime(): String {
        return System.currentTimeMillis().toString()
    }

    private fun sendAnalyticsEvent(event: KMSXAPIEvent) {
        // The KMS instance is looked up again for each event.
        KMS.getInstance(KMSApplication.get()).eventsController.sendXAPIEvent(event)
    }


    private fun sendAnalyticsPlayProgress(playPercentage: String) {
        // Without an entry, progress events are dropped silently.
        if (mEntry != null) {
            val event = KMSXAPIEvent()
            event.eventType = "playProgress"
            event.playPercentage = playPercentage
            event.entryId = mEntry?.id
            event.currentTime = getCurrentTime()
            if (XAPIManager.isValidCategoryId(mCategoryId)) {
                event.categoryId = mCategoryId
            }
            sendAnalyticsEvent(event)
        }
    }
}
