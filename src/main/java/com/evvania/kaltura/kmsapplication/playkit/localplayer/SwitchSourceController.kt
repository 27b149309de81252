/*
 * Switches a KalturaPlayer to another entry. switchToSource resolves the entry, playSource fetches
 * its media through PlayKitUtils, and setupPlayer stops the current playback. setupPlayer then
 * sets the start position, video visibility and VR options before preparing and playing. Listener
 * callbacks and toasts are posted to the main thread through one coroutine scope. The
 * playerCanPlay flag is shared across calls and cleared after the first successful setup, so later
 * fetches report failure until something sets it to true again.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer

import android.content.Context
import android.widget.Toast

import com.kaltura.playkit.PKMediaConfig
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.player.PlayerController
import com.kaltura.playkit.player.vr.VRInteractionMode
import com.kaltura.playkit.player.vr.VRSettings
import com.kaltura.playkitvr.VRUtil
import com.kaltura.tvplayer.KalturaPlayer
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.PlayKitUtils
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSConfig
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSFilter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SwitchSourceController(private val context: Context?, private val entry: KMSEntry?, private val player: KalturaPlayer?) {

    /**
     * Uses the Main dispatcher so that listener callbacks and the Toast run on the UI thread,
     * whatever thread the fetch callbacks arrive on.
     */
    private val mUiScope = CoroutineScope(Dispatchers.Main)

    /**
     * playSource checks this gate before setting up; setupPlayer sets it to false, and nothing in
     * this class sets it back to true.
     */
    var playerCanPlay = true

    fun switchToSource(entryId: String, startFrom: Long, listener: OnSwitchSourceListener?) {

        context?.let { ctx ->

            val instance = KMS.getInstance(ctx)

            val config = instance.config

            // A missing config, missing playlist data or null entry ends the call without invoking
            // the listener.
            if (config == null) return

            val data = KMSApplication.get().playlistData

            data?.let {

                // Local playlists fetch a fresh entry for entryId; otherwise the entry passed to
                // the constructor is reused as is.
                val isLocal = data.isLocal

                entry?.let { entry ->

                    if (isLocal) {

                        instance.entriesController?.getEntry(entryId, KMSFilter(), object : KMSEntriesController.OnGetEntryListener {

                            override fun onGetEntryCompleted(entry: KMSEntry) {
                                // The fetched entry replaces the constructor's entry for this
                                // playback only.
                                playSource(entry, entryId, startFrom, config, listener)
                            }

                            override fun onGetEntryFailed(needsLogin: Boolean) {
                                mUiScope.launch {
                                    listener?.onSwitchSourceFailure()
                                    Toast.makeText(ctx, ctx.getString(R.string.failed_to_load_entry), Toast.LENGTH_SHORT).show()
                                }
                            }

                        })

                    } else
                        playSource(entry, entryId, startFrom, config, listener)


                }
            }
        }

    }

    private fun playSource(entry: KMSEntry, entryId: String, startFrom: Long, config: KMSConfig, listener: OnSwitchSourceListener?) {

        PlayKitUtils.getPKMediaResponse(context, entryId, entry.entryPlayerKs, config) {

            val result = it

            // A successful response while playerCanPlay is false also takes the failure branch.
            if (result.isSuccess && playerCanPlay) {

                if (entry.isRaptEntry) {

                    // Rapt entries first resolve their orientation and store it on the entry, so
                    // setup starts only inside that callback.
                    PlayKitUtils.isPortrait(entry, entryId, context) {

                        entry.setIsPortrait(it)

                        setupPlayer(entry, result.response as PKMediaEntry, startFrom, listener)

                    }

                } else {

                    setupPlayer(entry, result.response as PKMediaEntry, startFrom, listener)

                }

            } else {
                mUiScope.launch {
                    listener?.onSwitchSourceFailure()
                }
            }
        }
    }

    private fun setupPlayer(entry: KMSEntry, mediaEntry: PKMediaEntry, startFrom: Long, listener: OnSwitchSourceListener?) {

        var currentPosition: Long? = null

        // The position is read before stop() and divided by 1000 with truncation, so 90500 becomes
        // 90.
        player?.let { player ->

            currentPosition = player.currentPosition / 1000

            player.stop()

        }

        val pkMediaConfig = PKMediaConfig()

        pkMediaConfig.setMediaEntry(mediaEntry)

        // A positive startFrom takes priority, and zero or a negative value resumes the previous
        // position. With a null player, neither applies.
        if (startFrom > 0) {

            pkMediaConfig.setStartPosition(startFrom)

            player?.setStartPosition(startFrom)

        } else if (currentPosition != null) {

            // no explicit start time: continue from where the previous source was
            player?.setStartPosition(currentPosition!!)

        }


        player?.setMedia(mediaEntry)

        // Visibility is set in both branches so a hidden view left by a previous source does not
        // carry over.
        if (entry.mediaType == 5) {

            player?.initOptions?.setIsVideoViewHidden(true)

        } else {

            player?.initOptions?.setIsVideoViewHidden(false)

        }

        // VR settings apply only when the media is VR and the device supports MotionWithTouch;
        // otherwise earlier VR settings stay unchanged.
        if (mediaEntry.isVRMediaType && VRUtil.isModeSupported(
                context,
                VRInteractionMode.MotionWithTouch
            )
        ) {
            val vrSettings = VRSettings()
            vrSettings.setFlingEnabled(true)
            vrSettings.setVrModeEnabled(false)
            vrSettings.setInteractionMode(VRInteractionMode.MotionWithTouch)
            vrSettings.setZoomWithPinchEnabled(true)
            player?.initOptions?.setVRSettings(vrSettings)
        }

        (player as? PlayerController)?.setMedia(pkMediaConfig)

        // prepare runs before play, and success is reported only after both calls have been
        // issued.
        player?.prepare()

        playerCanPlay = false

        player?.play()

        mUiScope.launch {

            listener?.onSwitchSourceSuccess(entry)

        }

    }

}
