/*
 * Owns one KalturaPlayer at a time and ties it to the controls. The constructor picks and mounts
 * the controls, and set attaches the player's view, moves the controls container inside it and
 * subscribes to player events. Player events flow into onPosition and showControls, which update
 * the controls, the rich media controller and the listener. Control events come back through
 * onControlsEvent, which acts on the player and then forwards the event to the listener. A
 * main-thread handler runs the auto-hide, and the portrait receiver is registered only between
 * activate (or a resume while active) and inactivate, pause or destroy.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.tvplayer.KalturaPlayer;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData;
import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData;
import com.evvania.kaltura.kmsapplication.data.ThumbExpandedCuePointData;
import com.evvania.kaltura.kmsapplication.player_plugins.lifecycle.PluginMessageBus;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.BaseControlsView.PlayerControlsEvents.ControlsEvent;
import com.evvania.kaltura.kmsapplication.playkit.presenter.PresenterController;
import com.evvania.kaltura.kmsapplication.utils.FileUtils;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;

/**
 * Plays the entry on this device. It shows the player's view with the controls over it: the live
 * controls for a live entry (type 7), the VOD controls otherwise, with the rich media controls
 * (slides, chapters, other sources) beneath them when the entry has rich media. It keeps
 * the controls in step with the player and carries out their commands; full screen and drags are
 * also passed on to the listener. Positions handed in and out are in seconds, like the history's.
 */
public class LocalPlayerPresenterController implements BaseControlsView.PlayerControlsEvents,
        RichMediaController.RichMediaControllerListener {

    /**
     * Compared with the entry's getType; only this value selects the live controls and starts the
     * live rich media fetcher.
     */
    static final int LIVE_TYPE = 7;
    /**
     * Milliseconds that shown controls stay up while playing before mHideControls hides them.
     */
    private static final long HIDE_CONTROLS_DELAY = 3000;
    /**
     * Rates offered by the speed dialog, in list order; the tapped index maps straight back into
     * this array.
     */
    private static final float[] SPEEDS = {0.5f, 1f, 1.5f, 2f};
    /** Sent when the player enters or leaves full screen, so overlays lay themselves out again. */
    public static final String ORIENTATION_CHANGED = "broadcast_orientation_mode_changed";
    /** Asks the player to leave full screen (sent by the quiz on a call or by its minimize button). */
    public static final String ORIENTATION_PORTRAIT = "broadcast_mediaview_orientation_portrait";

    private final LocalPlayerPresenterView mView;
    private final KMSEntry mEntry;
    private final PresenterController.OnPresenterControllerEventListener mListener;
    private final Context mContext;
    private final ViewGroup mControlsContainer;
    private final BaseControlsView mControlsView;
    private final RichMediaController mRichMediaController;
    /**
     * Bound to the main looper, so the auto-hide runs on the UI thread; stopWork clears everything
     * posted on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideControls = () -> showControls(false);
    /**
     * Turns an ORIENTATION_PORTRAIT broadcast into a back-button event, but only in full screen,
     * so the embedded player is left as is. The event then reaches the listener through
     * onControlsEvent like a real click.
     */
    private final BroadcastReceiver mPortraitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsFullScreen) {
                onControlsEvent(new ControlsEvent(ControlsEvent.ButtonClickEvent.BACK_BUTTON));
            }
        }
    };
    /**
     * Null until set and again after destroyPlayer; methods reachable at those times check for
     * null.
     */
    private KalturaPlayer mPlayer;
    private SwitchSourceController mSwitchSourceController;
    private boolean mAutoplay;
    private boolean mIsActive;
    private boolean mIsFullScreen;
    private boolean mForceShowControls;
    private boolean mControlsShown;
    /**
     * Guards onCanPlay's one-time work; set clears it so that a new player gets it again.
     */
    private boolean mCanPlay;
    /**
     * True between DRAGG_STARTED and DRAGG_ENDED. While it holds, playhead updates leave the seek
     * bar alone and no auto-hide is scheduled.
     */
    private boolean mDragging;
    /**
     * Set by onApplicationPaused and cleared by onApplicationResumed, so one pause leads to at
     * most one resumed play.
     */
    private boolean mWasPlaying;
    /**
     * Keeps registration paired: unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    /**
     * entry is null for a local file (the upload preview); isForcePortrait keeps the controls shown
     * in the embedded player. A quiz entry's (isQuizWithData) views are the quiz plugin's.
     */
    public LocalPlayerPresenterController(LocalPlayerPresenterView view, KMSEntry entry, RichMediaContentData richMediaData,
                                          boolean isForcePortrait, FileUtils.MediaType mediaType,
                                          PresenterController.OnPresenterControllerEventListener listener,
                                          Context context, boolean isQuizWithData) {
        mView = view;
        mEntry = entry;
        mListener = listener;
        mContext = context;
        // Cue points count only when the list is not empty, yet rich media data with no cue points
        // still builds the rich media controller below.
        boolean hasCuePoints = richMediaData != null && !richMediaData.getCuePoints().isEmpty();
        mControlsContainer = view.getControlsContainer();
        // An entry media type of 5 is handled like an AUDIO file. The image is added before the
        // controls, so it sits beneath them.
        if (mediaType == FileUtils.MediaType.AUDIO || (entry != null && entry.getMediaType() == 5)) {
            ImageView audioImage = new ImageView(context);
            audioImage.setImageResource(R.drawable.audio_full_icon);
            mControlsContainer.addView(audioImage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // isLive implies a non-null entry, so getDvrStatus is safe to reach; the DVR status
        // decides whether the live seek bar can be used.
        if (isLive()) {
            mControlsView = new LiveVideoControlsView(context, entry, isForcePortrait, KMSApplication.get().isPlayOnWifiOnly(), hasCuePoints);
            mControlsView.setSeekBarMode(entry.getDvrStatus());
        } else {
            mControlsView = new VodControlsView(context, isForcePortrait);
        }
        mControlsContainer.addView(mControlsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mControlsView.setControlsClickListener(this);
        // The cue points button also depends on the view's mode, so it can stay hidden even with
        // cue points.
        mControlsView.showRichMediaButtonIfNeeded(hasCuePoints);
        // Added at index 0 of the same container, so the rich media controls sit beneath the controls.
        mRichMediaController = richMediaData != null && entry != null ? new RichMediaController(mControlsContainer, richMediaData, entry, context, this) : null;
        // A tap on the player toggles the controls only in full screen or when they are forced; in
        // the embedded player it does nothing here.
        view.setOnClickListener(v -> {
            if (mIsFullScreen || mForceShowControls) {
                showControls(!mControlsView.getControlsVisibility());
            }
        });
    }

    private boolean isLive() {
        return mEntry != null && mEntry.getType() == LIVE_TYPE;
    }

    private boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Ended means not playing at or past a known duration. With a duration of 0 it never counts as
     * ended, so play/pause plays rather than replays.
     */
    private boolean isEnded() {
        return mPlayer != null && !mPlayer.isPlaying() && mPlayer.getDuration() > 0 && mPlayer.getCurrentPosition() >= mPlayer.getDuration();
    }

    /**
     * Both callers prepare the player before handing it here, so it can already play.
     * autoplay: whether activate starts playback.
     */
    public void set(KalturaPlayer player, PluginMessageBus eventProcessor, PKMediaEntry mediaEntry, boolean autoplay) {
        mPlayer = player;
        mAutoplay = autoplay;
        mCanPlay = false;
        View playerView = player.getPlayerView();
        // A view can have only one parent, so the player's view is detached from any earlier
        // container before it is added here.
        if (playerView.getParent() != null) {
            ((ViewGroup) playerView.getParent()).removeView(playerView);
        }
        mView.getPlayerViewContainer().removeAllViews();
        mView.getPlayerViewContainer().addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The controls go into the player's view, so what the plugins add to it later (the quiz,
        // hotspots) lies over them.
        ((ViewGroup) mControlsContainer.getParent()).removeView(mControlsContainer);
        ((ViewGroup) playerView).addView(mControlsContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Source switching needs rich media data. Without a rich media controller there is no
        // switch controller, and onSwitchSourceClick reports failure.
        if (mRichMediaController != null) {
            mSwitchSourceController = new SwitchSourceController(mContext, mEntry, player);
        }
        // Every listener is registered under this presenter as the key, so the
        // removeListeners(this) call in destroyPlayer drops them together.
        player.addListener(this, PlayerEvent.Type.CAN_PLAY, event -> onCanPlay());
        player.addListener(this, PlayerEvent.Type.PLAYHEAD_UPDATED, event -> onPosition(((PlayerEvent.PlayheadUpdated) event).position));
        player.addListener(this, PlayerEvent.Type.SEEKED, event -> onPosition(player.getCurrentPosition()));
        // Play and pause redraw the controls in their current state, so the play/pause icon
        // matches and the hide timer restarts or stops.
        player.addListener(this, PlayerEvent.Type.PLAY, event -> showControls(mControlsShown));
        player.addListener(this, PlayerEvent.Type.PAUSE, event -> showControls(mControlsShown));
        // On end the controls come back, so the replay icon can be reached.
        player.addListener(this, PlayerEvent.Type.ENDED, event -> showControls(true));
        player.addListener(this, PlayerEvent.Type.ERROR, event -> {
            mControlsView.setProgressBarVisibility(false);
            mListener.handleError(R.string.play_error);
        });
        // The player may have sent CAN_PLAY before these listeners existed, so the call is made
        // here as well; mCanPlay keeps a later CAN_PLAY event from repeating the one-time work.
        onCanPlay();
    }

    private void onCanPlay() {
        // The switch controller is told on every call, unlike the one-time work below.
        if (mSwitchSourceController != null) {
            mSwitchSourceController.setPlayerCanPlay(true);
        }
        if (!mCanPlay) {
            mCanPlay = true;
            mControlsView.setProgressBarVisibility(false);
            onPosition(mPlayer.getCurrentPosition());
            mListener.onPlayerCanPlay();
        }
    }

    /**
     * position in ms. The seek bar goes 0-100: 30 s of 120 s is 25.
     */
    private void onPosition(long position) {
        long duration = mPlayer.getDuration();
        mControlsView.setTimePosition(duration, position, true);
        // With a duration of 0 or less, the time text still updates, but the seek bar is left
        // alone, which also avoids dividing by zero.
        if (duration > 0 && !mDragging) {
            // The product is computed in long before the int cast, so long media does not overflow
            // here.
            mControlsView.setSeekBarProgress((int) (position * 100 / duration));
            mControlsView.setSeekBarSecondaryProgress((int) (mPlayer.getBufferedPosition() * 100 / duration));
        }
        if (mRichMediaController != null) {
            mRichMediaController.updatePlayerProgress(position);
        }
        mListener.updatePlayerProgress(position);
    }

    /**
     * Shows or hides the controls (the embedded player shows only its full-screen button either
     * way). Shown controls hide again after a while of playing, unless they are forced.
     */
    private void showControls(boolean show) {
        mControlsShown = show;
        mControlsView.setControlsVisibility(show);
        mControlsView.setPlayPauseVisibility(show, !isPlaying(), isEnded());
        if (mRichMediaController != null) {
            mRichMediaController.showSwitchSourceIconIfNeeded(show);
        }
        mListener.showSwitchSourceIconIfNeeded(show);
        // Any pending hide is dropped first, so repeated calls leave at most one timer. A new
        // timer starts only while playing, not forced and not dragging.
        mHandler.removeCallbacks(mHideControls);
        if (show && isPlaying() && !mForceShowControls && !mDragging) {
            mHandler.postDelayed(mHideControls, HIDE_CONTROLS_DELAY);
        }
    }

    public void showUI(boolean shouldShowUI) {
        showControls(shouldShowUI);
    }

    public void setForceShowControls(boolean force) {
        mForceShowControls = force;
        mControlsView.forceShowControls(force);
        // Forcing on redraws the controls for the current mode and shows them; forcing off changes
        // nothing on screen until the next showControls.
        if (force) {
            mControlsView.handleFullScreen(mIsFullScreen, isPlaying());
            showControls(true);
        }
    }

    public void handlePortraitEntryFullScreen(Boolean isFullScreen) {
        if (mRichMediaController != null) {
            mRichMediaController.handlePortraitEntryFullScreen(isFullScreen);
        }
    }

    /**
     * onAir true hides the live controls' off-air view.
     */
    public void updateLiveOffAirView(Boolean onAir) {
        if (mControlsView instanceof LiveVideoControlsView) {
            ((LiveVideoControlsView) mControlsView).updateLiveOffAirView(onAir);
        }
    }

    /**
     * Starts from startPosition (seconds), and plays when set was told to autoplay.
     */
    public void activate(long startPosition) {
        mIsActive = true;
        mView.setVisibility(View.VISIBLE);
        if (mPlayer != null) {
            // startPosition is in seconds and the player works in milliseconds: 90 seeks to 90000,
            // and the seek is skipped when the player is already there.
            if (mPlayer.getCurrentPosition() != startPosition * 1000) {
                mPlayer.seekTo(startPosition * 1000);
            }
            if (mAutoplay) {
                mPlayer.play();
            }
        }
        // Live rich media is fetched on a timer only while active; stopWork stops it.
        if (mRichMediaController != null && isLive()) {
            mRichMediaController.startLiveRichMediaFetcherTimer();
        }
        mControlsView.handleFullScreen(mIsFullScreen, isPlaying());
        // The receiver listens only while this presenter is active; the flag makes a repeated
        // activate harmless.
        registerReceiver();
    }

    public void inactivate() {
        mIsActive = false;
        if (mPlayer != null) {
            mPlayer.pause();
        }
        // INVISIBLE keeps the view's space in the layout, unlike GONE.
        mView.setVisibility(View.INVISIBLE);
        stopWork();
    }

    private void stopWork() {
        // A null token removes every callback and message, including the pending auto-hide.
        mHandler.removeCallbacksAndMessages(null);
        if (mRichMediaController != null) {
            mRichMediaController.stopAndInvalidateFetcherTimerIfNeeded();
        }
        if (mReceiverRegistered) {
            // Registered and unregistered on the same application context, as the platform
            // requires.
            mContext.getApplicationContext().unregisterReceiver(mPortraitReceiver);
            mReceiverRegistered = false;
        }
    }

    private void registerReceiver() {
        if (!mReceiverRegistered) {
            mContext.getApplicationContext().registerReceiver(mPortraitReceiver, new IntentFilter(ORIENTATION_PORTRAIT));
            mReceiverRegistered = true;
        }
    }

    /**
     * Playback that was on when the application paused goes on when it resumes.
     */
    public void onApplicationResumed(boolean isPlayInSideBySideMode) {
        // An inactive presenter neither re-registers nor resumes; mWasPlaying is cleared either
        // way, so an old state is never replayed later.
        if (mIsActive) {
            registerReceiver();
            if (mWasPlaying && mPlayer != null) {
                mPlayer.play();
            }
        }
        mWasPlaying = false;
    }

    public void onApplicationPaused() {
        // Read before the pause below, since isPlaying turns false after it.
        mWasPlaying = isPlaying();
        if (mPlayer != null) {
            mPlayer.pause();
        }
        stopWork();
    }

    public void destroyPlayer() {
        stopWork();
        if (mPlayer != null) {
            // Listeners go before destroy, so a player being torn down sends no more events here.
            // With mPlayer null afterwards, getCurrentPlaybackPosition returns 0.
            mPlayer.removeListeners(this);
            mPlayer.destroy();
            mView.getPlayerViewContainer().removeAllViews();
            mPlayer = null;
        }
    }

    public void handleScreenOrientationChange(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
        mControlsView.handleFullScreen(isFullScreen, isPlaying());
        // Entering full screen shows the controls; leaving hides them unless they are forced, and
        // also hides the multi-source view.
        showControls(isFullScreen || mForceShowControls);
        if (!isFullScreen && mRichMediaController != null) {
            mRichMediaController.hideMultiSourceView();
        }
        mContext.sendBroadcast(new Intent(ORIENTATION_CHANGED));
    }

    /**
     * In seconds, as activate takes it.
     */
    public long getCurrentPlaybackPosition() {
        // Integer division truncates: 90999 ms gives 90.
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition() / 1000;
    }

    //------ Controls
    @Override
    public void onControlsEvent(ControlsEvent event) {
        // Each case acts here first; after the switch, the listener gets every event, including
        // the ones handled here.
        switch (event.getButtonClickEvent()) {
            case PLAY_PAUSE:
                if (mPlayer != null) {
                    // A playing player pauses, an ended one replays, and anything else plays.
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                    } else if (isEnded()) {
                        mPlayer.replay();
                    } else {
                        mPlayer.play();
                    }
                }
                break;
            case DRAGG_STARTED:
                mDragging = true;
                // The auto-hide is cancelled so the controls stay up while the thumb moves.
                mHandler.removeCallbacks(mHideControls);
                break;
            case DRAGG_ENDED:
                // The value is the seek bar's 0-100: 25 of a 120 s media seeks to 30 s.
                mDragging = false;
                if (mPlayer != null) {
                    // duration times value is computed in long before dividing by 100.
                    mPlayer.seekTo(mPlayer.getDuration() * event.getValue() / 100);
                }
                // Runs after mDragging is cleared, so the auto-hide can start again if the player
                // is playing.
                showControls(true);
                break;
            case OPEN_CUE_POINTS:
                if (mRichMediaController != null) {
                    mRichMediaController.showRichMediaBottomSheet(true);
                }
                mListener.onCuePointsViewEvent(true);
                break;
            case SELECT_TRACKS_DIALOG:
                showSpeedDialog();
                break;
            default:
                break;
        }
        mListener.onPlayerControlsEvent(event);
    }

    private void showSpeedDialog() {
        Activity activity = KMSApplication.get().getCurrentActivity();
        if (activity == null || mPlayer == null) {
            return;
        }
        String[] labels = new String[SPEEDS.length];
        // Labels come from the float's string form, so 0.5f reads 0.5x and 1f reads 1.0x.
        for (int i = 0; i < SPEEDS.length; i++) {
            labels[i] = SPEEDS[i] + "x";
        }
        // The dialog needs an Activity, so the current one is fetched; without it, or without a
        // player, no dialog shows.
        new AlertDialog.Builder(activity).setTitle(R.string.player_speed)
                .setItems(labels, (dialog, which) -> mPlayer.setPlaybackRate(SPEEDS[which])).show();
    }

    //------ Rich media
    @Override
    public void onCuePointItemClick(ThumbExpandedCuePointData thumbExpandedCuePointData) {
        Integer startTime = thumbExpandedCuePointData.getThumbCuePoint().getStartTime();
        // The start time goes to seekTo unchanged; a null start time or a missing player does
        // nothing.
        if (startTime != null && mPlayer != null) {
            mPlayer.seekTo(startTime);
        }
    }

    /**
     * Another source of the entry plays on from the current position.
     */
    @Override
    public void onSwitchSourceClick(RichMediaSourceData clickedSource, OnSwitchSourceListener listener) {
        // The listener hears back either through the switch controller or at once with a failure
        // when there is none.
        if (mSwitchSourceController != null) {
            mSwitchSourceController.switchToSource(clickedSource.getSourceId(), 0L, listener);
        } else {
            listener.onSwitchSourceFailure();
        }
    }
}
