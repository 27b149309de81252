/*
 * Passes player events to a HistoryApiHelper that samples viewing of one entry. updateConfig must
 * run before anything else. It stops any earlier helper, then builds a new one from the config,
 * the player's current duration and a lambda that returns the live position. Only after that does
 * it register listeners. Every listener dereferences the helper with !!, so they depend on that
 * order. Pausing the app stops sampling, and onDestroy removes the listeners.
 */
package com.evvania.kaltura.kmsapplication.player_plugins

import android.app.Activity
import android.content.Context
import android.util.Log
import com.kaltura.playkit.PlayerEvent
import com.kaltura.tvplayer.KalturaPlayer
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginLifecycle
import com.evvania.kaltura.kmsapplication.utils.HistoryApiHelper

class PlayerHistoryPlugin(val context: Context?, val player: KalturaPlayer?) : PluginLifecycle {

    /**
     * Values passed as they are to the HistoryApiHelper constructor. Any of them may be null.
     */
    data class Config(val userId: String?, val entryId: String?, val categoryId: String?, val playerKs: String?, val serviceUrl: String?)

    companion object {
        private const val TAG = "PlayerHistoryPlugin"
    }

    private var mHistoryApiHelper: HistoryApiHelper? = null

    private fun subscribeToPlayerEvents() {

        player?.addListener(this, PlayerEvent.Type.SEEKED) {
            mHistoryApiHelper!!.onPlayerSeeked()
        }

        player?.addListener(this, PlayerEvent.Type.TRACKS_AVAILABLE) {
            // The duration is narrowed to Int when the tracks become available.
            mHistoryApiHelper!!.onPlayerReady(player.duration.toInt())
        }

        player?.addListener(this, PlayerEvent.Type.ENDED) {
            mHistoryApiHelper!!.onPlayerEnded()
        }

        player?.addListener(this, PlayerEvent.Type.PAUSE) {
            mHistoryApiHelper!!.onPlayerPause(player.currentPosition)
        }

        player?.addListener(this, PlayerEvent.Type.PLAY) {
            mHistoryApiHelper!!.onPlayerPlay()
        }

        player?.addListener(this, PlayerEvent.Type.STOPPED) {
            mHistoryApiHelper!!.stopEntrySampling()
        }
    }

    fun updateConfig(config: Config) {
        // The helper and listeners of an earlier config stop first, so each event is handled once.
        mHistoryApiHelper?.stopEntrySampling()
        player?.removeListeners(this)
        // The player must be non-null here, or this throws. The duration is read at config time
        // and may not yet be known.
        val mediaLengthInSec = player!!.duration
        mHistoryApiHelper = HistoryApiHelper(config.userId, config.playerKs, config.entryId,
                config.categoryId, config.serviceUrl, mediaLengthInSec, context as Activity?) { player.currentPosition }
        subscribeToPlayerEvents()
    }

    override fun onApplicationPaused() {
        // This guard avoids the !! in stopHistorySampling when no config has been set.
        if (mHistoryApiHelper != null) {
            stopHistorySampling()
        }
    }

    /**
     * Throws if updateConfig has not run yet.
     */
    fun stopHistorySampling() {
        mHistoryApiHelper!!.stopEntrySampling()
    }

    override fun onApplicationResumed() {
        Log.d(TAG, "onApplicationResumed")
    }

    /**
     * Only removes the listeners and does not stop the helper's sampling.
     */
    override fun onDestroy() {
        player?.removeListeners(this)
    }
}
