/*
 * Connects a KalturaPlayer to a quiz controller and to its attachment downloads. updateConfig
 * stores the config, takes the entry, and builds a new QuizController or reuses the current one.
 * On a reload it re-registers an orientation receiver, a download-complete receiver and a set of
 * player and ad listeners that forward each event to the controller. The controller calls back
 * through the IPlayerController methods to drive playback, read full-screen state and place its
 * views. Receivers are dropped on pause and re-registered on resume, and onDestroy releases
 * receivers, controller and listeners.
 */
package com.evvania.kaltura.kmsapplication.player_plugins

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.FileProvider

import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.plugins.ads.AdEvent
import com.kaltura.tvplayer.KalturaPlayer
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData
import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginLifecycle
import com.evvania.kaltura.kmsapplication.playkit.localplayer.LocalPlayerPresenterController
import com.evvania.kaltura.kmsapplication.playkit.localplayer.OnSwitchSourceListener
import com.evvania.kaltura.kmsapplication.playkit.localplayer.SwitchSourceController
import com.evvania.kaltura.kmsapplication.playkit.quiz.controller.IPlayerController
import com.evvania.kaltura.kmsapplication.playkit.quiz.controller.IQuizController
import com.evvania.kaltura.kmsapplication.playkit.quiz.controller.QuizController
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSQuizData

import java.io.File

/**
 * Both constructor values are nullable and every use goes through a safe call, so with no player
 * the playback methods do nothing and the query methods return false or 0.
 */
class PlayerQuizPlugin(val mContext: Context?, val mPlayer: KalturaPlayer?)
    : IPlayerController, PluginLifecycle {

    /**
     * Holds the last config given to updateConfig; it is stored even when that config carries no
     * entry.
     */
    private var mConfig: Config? = null

    // switch source
    private var mSwitchSourceController: SwitchSourceController? = null
    /**
     * Registered by initQuizDownloadReceiver and unregistered by unregisterReceivers; the field
     * keeps its value after unregistering.
     */
    private var mQuizDownloadReceiver: BroadcastReceiver? = null
    private var mOrientationReceiver: BroadcastReceiver? = null
    /**
     * The entry of the latest config that had one, compared with mPrevEntry through equals.
     */
    private var mEntry: KMSEntry? = null
    /**
     * The entry the current controller was built for; it is set only when a new controller is
     * created.
     */
    private var mPrevEntry: KMSEntry? = null
    /**
     * The last full-screen state sent to the controller; it is reset to false on pause, so the
     * first broadcast after resume reports full screen again.
     */
    private var mLastOrientation: Boolean = false
    private var mPlayerState: PlayerState = PlayerState.IDLE
    /**
     * The id of the last download that was opened; a repeated broadcast for that id is ignored.
     */
    private var mLastDownloadId: Long? = null
    /**
     * When false, initQuizController only refreshes view states and updateConfig keeps the
     * existing subscriptions.
     */
    private var mNeedReload: Boolean = true
    /**
     * Assigned only in initQuizController; callers outside updateConfig check isInitialized before
     * using it.
     */
    private lateinit var mQuizController: IQuizController
    // ======================================

    private fun subscribeToOrientationChanges() {
        // Forwards only actual changes. If the last state was false and a broadcast arrives while
        // the window has FLAG_FULLSCREEN, true is sent once, and a second broadcast in the same
        // state is ignored.
        mOrientationReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val screenSizeMode = isFullScreen()
                if (mLastOrientation != screenSizeMode) {
                    mLastOrientation = screenSizeMode
                    if (::mQuizController.isInitialized) mQuizController.onHandleLayoutChanges(mLastOrientation)
                }
            }
        }
        // Listens for the system configuration change and also the app's own ORIENTATION_CHANGED
        // action.
        mContext?.registerReceiver(mOrientationReceiver, IntentFilter("android.intent.action.CONFIGURATION_CHANGED").apply { addAction(LocalPlayerPresenterController.ORIENTATION_CHANGED) })
    }

    private fun subscribeToPlayerEvents() {
        // Every listener is registered with this plugin as owner, so a single
        // removeListeners(this) drops them all.
        mPlayer?.addListener(this, PlayerEvent.Type.TRACKS_AVAILABLE, PKEvent.Listener<PKEvent> { event ->
            val event = event as PlayerEvent.TracksAvailable
            mQuizController.onTracksAvailable(event)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.STATE_CHANGED, PKEvent.Listener<PKEvent> { event ->
            val event = event as PlayerEvent.StateChanged
            // The new state is stored before it is forwarded, so the controller reads the same
            // value.
            mPlayerState = event.newState
            mQuizController.onPlayerStateChanged(mPlayerState)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.CAN_PLAY, PKEvent.Listener<PKEvent> { event ->
            mSwitchSourceController?.playerCanPlay = true
            mQuizController.onPlaybackChanged(PlayerEvent.Type.CAN_PLAY)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.PLAY, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onPlaybackChanged(PlayerEvent.Type.PLAY)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.PLAYING, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onPlaybackChanged(PlayerEvent.Type.PLAYING)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.PAUSE, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onPlaybackChanged(PlayerEvent.Type.PAUSE)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.ENDED, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onPlaybackChanged(PlayerEvent.Type.ENDED)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.SEEKED, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onPlaybackChanged(PlayerEvent.Type.SEEKED)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.ERROR, PKEvent.Listener<PKEvent> { event ->
            val event = event as PlayerEvent.Error
            mQuizController.onPlayerError(event)
        })
        mPlayer?.addListener(this, AdEvent.Type.STARTED, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onAdEvent(AdEvent.Type.STARTED)
        })
        mPlayer?.addListener(this, AdEvent.Type.RESUMED, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onAdEvent(AdEvent.Type.RESUMED)
        })
        mPlayer?.addListener(this, AdEvent.Type.COMPLETED, PKEvent.Listener<PKEvent> { event ->
            mQuizController.onAdEvent(AdEvent.Type.COMPLETED)
        })
        mPlayer?.addListener(this, PlayerEvent.Type.PLAYHEAD_UPDATED, PKEvent.Listener<PKEvent> { event ->
            val event = event as PlayerEvent.PlayheadUpdated
            // The buffered position falls back to 0 when there is no player.
            if (::mQuizController.isInitialized) mQuizController.onPlaybackPositionChanged(event.position, getDuration(),
                    mPlayer?.bufferedPosition ?: 0L)
        })
    }

    private fun initQuizController(quizData: KMSQuizData?, richData: RichMediaContentData?) {
        // A controller is reused only when it exists, the entry is unchanged and no reload is
        // required, which updateConfig allows only when config.needReload is false.
        when {
            ::mQuizController.isInitialized && mPrevEntry == mEntry && !mNeedReload -> {
                mQuizController.updateViewStates(isFullScreen())
                return
            }
            else -> {
                mPrevEntry = mEntry
                // Passes this plugin as the IPlayerController, so the controller drives playback
                // and view placement through the overrides below.
                mQuizController = QuizController(mContext, quizData, richData, this, "")
                mQuizController.init(mPlayer)
                if (richData != null)
                    // Created only when rich-media data is present; switchToSource does nothing
                    // while this field is null.
                    mSwitchSourceController = SwitchSourceController(mContext, mEntry, mPlayer)
            }
        }
    }

    private fun initQuizDownloadReceiver() {
        mQuizDownloadReceiver = object : BroadcastReceiver() {
            override
            fun onReceive(ctxt: Context?, intent: Intent?) {
                if (intent == null) return
                // Falls back to 0 when the broadcast carries no download id.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L)
                if (mLastDownloadId != null && mLastDownloadId == downloadId) return
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                // The nullable cast yields null when there is no context, which ends the handling
                // at the cursor check.
                val manager = mContext?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
                var cursor: Cursor? = null
                if (manager != null) {
                    cursor = manager.query(query)
                }
                if (cursor == null) return
                // The cursor is closed on every path.
                val attachmentUri = cursor.use {
                    // Returns when there is no row or the download did not succeed; no id is
                    // recorded, so a later broadcast for the same id is handled again.
                    if (!it.moveToFirst()) return
                    if (DownloadManager.STATUS_SUCCESSFUL != it.getInt(it.getColumnIndex(DownloadManager.COLUMN_STATUS))) return
                    // The local URI string becomes the value of the use block, and the cursor is
                    // closed before it is opened.
                    it.getString(it.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                }
                // The id is recorded only after a successful download, just before the attachment
                // is opened.
                mLastDownloadId = downloadId
                if (ctxt != null) openDownloadedAttachment(ctxt, Uri.parse(attachmentUri))
            }
        }
        mContext?.registerReceiver(mQuizDownloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
    }

    private fun openDownloadedAttachment(context: Context, attachmentUri: Uri?) {
        if (attachmentUri != null) { // Get Content Uri.
            var attachmentUri = attachmentUri
            if (ContentResolver.SCHEME_FILE == attachmentUri.getScheme()) {
                val path = attachmentUri.path
                if (path != null) // file:// URIs are shared through the FileProvider
                    attachmentUri = FileProvider.getUriForFile(
                            context,
                            "com.evvania.kaltura.kmsapplication",
                            File(path))
            }
            val pdfOpenIntent = Intent(Intent.ACTION_VIEW)
            pdfOpenIntent.setDataAndType(attachmentUri, "application/pdf")
            // Assigning flags replaces any others and grants the viewer read access to the content
            // URI.
            pdfOpenIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            try {
                context.startActivity(pdfOpenIntent)
            } catch (t: Throwable) {
                Toast.makeText(context, context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
            }
        }
    }
    // ======================================

    fun updateConfig(config: Config) {
        mConfig = config

        // assign entry
        if (mConfig?.quizData?.entry == null) return
        mEntry = mConfig?.quizData?.entry
        // On the first call the controller is not yet initialized, so this is true. On a later
        // call with the same entry and needReload false it is false, and only updateViewStates
        // runs.
        mNeedReload = config.needReload || !::mQuizController.isInitialized || mPrevEntry != mEntry

        initQuizController(config.quizData, config.richData)
        // When the controller is reused, the receivers and listeners already registered stay in
        // place.
        if (!mNeedReload) return

        // The receivers and listeners of an earlier config go first, so each event is handled once.
        unregisterReceivers()
        mPlayer?.removeListeners(this)

        // subscribe to orientation changes
        subscribeToOrientationChanges()

        // subscribe to player events
        subscribeToPlayerEvents()


        // prepare download receiver
        initQuizDownloadReceiver()
    }

    /**
     * With attachToPlayerView the view moves into the player's view. Otherwise it goes into the
     * current activity's additional content view at index 0, which is made visible. In both cases
     * the view is first removed from any existing parent.
     */
    override fun onAttachView(view: View, attachToPlayerView: Boolean) {
        if (attachToPlayerView){
            mPlayer?.playerView?.run {
                if (view.parent != null)
                    (view.parent as ViewGroup).removeView(view)
                (this as ViewGroup).addView(view)
            }
        } else {
            val currentActivity = KMSApplication.get().getCurrentActivity()
            if (currentActivity != null) {
                val additionalContentView = currentActivity.additionalContentView
                additionalContentView?.run {
                    if (view.parent != null)
                        (view.parent as ViewGroup).removeView(view)
                    additionalContentView.setVisibility(View.VISIBLE)
                    additionalContentView.addView(view, 0)
                }
            }
        }
    }

    /**
     * Removes the view from both containers whatever it was attached to, and hides the additional
     * content view.
     */
    override fun onDetachView(view: View) {
        (mPlayer?.playerView as ViewGroup?)?.removeView(view)

        val currentActivity = KMSApplication.get().getCurrentActivity()
        if (currentActivity?.additionalContentView != null) {
            val additionalContentView = currentActivity.additionalContentView
            additionalContentView.visibility = View.GONE
            additionalContentView.removeView(view)
        }
    }

    override fun switchToSource(clickedSource: RichMediaSourceData, listener: OnSwitchSourceListener) {
        // The switch always starts the new source at position 0.
        mSwitchSourceController?.switchToSource(clickedSource.sourceId, 0L, listener)
    }

    override fun isPlaying(): Boolean {
        return mPlayer?.isPlaying ?: false
    }

    override fun isFullScreen(): Boolean {
        val currentActivity = KMSApplication.get().currentActivity
        return if (currentActivity != null) {
            // Tests the FLAG_FULLSCREEN bit of the current window, falling back to the
            // application's own flag when there is no current activity.
            currentActivity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
        } else {
            KMSApplication.get().isFullScreen()
        }
    }

    override fun isPlaybackEndedState(): Boolean {
        // Counts as ended only when the position is above 0 and at or past the duration, so a
        // position of 0 never counts.
        return mPlayer != null && mPlayer?.currentPosition!! > 0 && mPlayer.currentPosition >= mPlayer.duration
    }

    override fun replay() {
        mPlayer?.replay()
    }

    override fun play() {
        mPlayer?.play()
    }

    override fun pause() {
        mPlayer?.pause()
    }

    override fun seekTo(positionValue: Long) {
        mPlayer?.seekTo(positionValue)
    }

    override fun getCurrentPosition(): Long {
        return mPlayer?.currentPosition ?: 0
    }

    override fun getDuration(): Long {
        return mPlayer?.duration ?: 0
    }

    /**
     * Only the receivers are dropped here; the player listeners and the controller remain.
     */
    override fun onApplicationPaused() {
        mLastOrientation = false

        unregisterReceivers()
    }

    /**
     * After this, both receivers are registered again, whatever state the last config left them
     * in.
     */
    override fun onApplicationResumed() {
        // Receivers still registered by a config since the last pause go first.
        unregisterReceivers()

        // orientation receiver
        subscribeToOrientationChanges()

        // download receiver
        initQuizDownloadReceiver()
    }

    /**
     * Receivers go first, then the controller is destroyed, and the player listeners are removed
     * last.
     */
    override fun onDestroy() {
        unregisterReceivers()

        if (::mQuizController.isInitialized) mQuizController.onDestroy()

        mPlayer?.removeListeners(this@PlayerQuizPlugin)
    }

    /**
     * Each unregister call has its own catch, so a receiver that is not registered, for example on
     * a second call, neither throws nor stops the other from being unregistered.
     */
    private fun unregisterReceivers() {
        try {
            if (mQuizDownloadReceiver != null)
                mContext?.unregisterReceiver(mQuizDownloadReceiver)
        } catch (ignored: Exception) {
        }

        try {
            if (mOrientationReceiver != null)
                mContext?.unregisterReceiver(mOrientationReceiver)
        } catch (ignored: Exception) {

        }
    }

    /**
     * quizData supplies the entry, and a config without one is stored but otherwise ignored.
     * needReload forces a new controller and fresh subscriptions even for the same entry.
     */
    data class Config(
            val quizData: KMSQuizData?,
            val richData: RichMediaContentData?,
            val categoryId: String?,
            val needReload: Boolean,
            val permissions: Boolean
    )
}
