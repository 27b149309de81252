/*
 * Inflates the VOD controls layout, binds its views and turns their clicks and seek bar drags into
 * ControlsEvents for the listener given to setControlsClickListener. Visibility hinges on
 * isExpanded: full screen, forced controls or forced portrait show the full set, while the
 * embedded mode shows only the full-screen button. handleFullScreen recomputes each part from the
 * current flags, so it runs at the end of the constructor and whenever the mode changes.
 * mDuration, stored by setTimePosition, feeds the time shown while dragging.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.SeekBarIndicated;

import com.evvania.kaltura.kmsapplication.playkit.localplayer.BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent;

/**
 * Controls of an entry that is not live: play/pause, a seek bar with the time, full screen, back,
 * playback speed and the cue points list. Like the live controls, outside full screen they show
 * only the full-screen button, unless the controls are forced or portrait is forced.
 */
public class VodControlsView extends BaseControlsView {

    private final View mPlayerControls;
    private final View mPlayPauseContainer;
    private final ImageView mPlayPause;
    private final SeekBarIndicated mSeekBar;
    private final TextView mTimeText;
    private final View mBackIcon;
    private final View mOpenCuePoints;
    private final View mSettings;
    private final View mProgressBar;
    /**
     * Fixed at construction: portrait-forced controls stay expanded and never show the full-screen
     * button.
     */
    private final boolean mIsForcePortrait;
    private PlayerControlsEvents mControlsClickListener;
    private boolean mIsFullScreen;
    private boolean mIsForceShowControls;
    private boolean mHasCuePoints;
    /**
     * Last duration and position in milliseconds from setTimePosition. mDuration is 0 until the
     * first call, so the drag indicator reads 0:00 before then.
     */
    private long mDuration;
    private long mPosition;

    public VodControlsView(Context context, boolean isForcePortrait) {
        super(context, null, 0);
        LayoutInflater.from(context).inflate(R.layout.vod_controls_layout, this);
        mIsForcePortrait = isForcePortrait;
        mPlayerControls = findViewById(R.id.player_controls);
        mPlayPauseContainer = findViewById(R.id.play_pause_container);
        mPlayPause = findViewById(R.id.icon_play_pause);
        mSeekBar = findViewById(R.id.seek_bar);
        mTimeText = findViewById(R.id.time_text);
        mBackIcon = findViewById(R.id.icon_back);
        mOpenCuePoints = findViewById(R.id.open_cue_points);
        mSettings = findViewById(R.id.icon_settings);
        mProgressBar = findViewById(R.id.icon_progress_bar);
        mScreenSizeIcon = findViewById(R.id.icon_screen_size);
        // The bar's progress and its drag indicator both take the app color.
        mSeekBar.setProgressColor(Utils.getAppColor(context));
        mSeekBar.setImageViewIndicatorColor(Utils.getAppColor(context));

        // Clicks carry value 0. The listener is read at click time, so setting it after
        // construction still works.
        onClick(mPlayPause, ButtonClickEvent.PLAY_PAUSE);
        onClick(mBackIcon, ButtonClickEvent.BACK_BUTTON);
        onClick(mScreenSizeIcon, ButtonClickEvent.FULL_SCREEN_SIZE);
        onClick(mSettings, ButtonClickEvent.SELECT_TRACKS_DIALOG);
        onClick(mOpenCuePoints, ButtonClickEvent.OPEN_CUE_POINTS);
        // Each event carries the bar's current 0-100 progress, which the presenter turns into a
        // seek on release.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeekBar.setIndicatorVisibility(VISIBLE);
                send(ButtonClickEvent.DRAGG_STARTED, seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set by the presenter arrives with fromUser false and sends nothing.
                if (fromUser) {
                    // The time the thumb points at: 25 on a 10-minute media shows 2:30.
                    mSeekBar.setIndicatorText(Utils.secondsToFormattedTime((int) (mDuration * progress / 100 / 1000)));
                    send(ButtonClickEvent.DRAGGING, progress);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeekBar.setIndicatorVisibility(INVISIBLE);
                send(ButtonClickEvent.DRAGG_ENDED, seekBar.getProgress());
            }
        });
        // Starts in the embedded mode, not playing.
        handleFullScreen(false, false);
    }

    private void onClick(View view, ButtonClickEvent event) {
        view.setOnClickListener(v -> send(event, 0));
    }

    private void send(ButtonClickEvent event, int value) {
        // Events raised before a listener is set are dropped.
        if (mControlsClickListener != null) {
            mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(event, value));
        }
    }

    // Outside full screen only the full-screen button shows, unless the controls or portrait are forced.
    private boolean isExpanded() {
        return mIsFullScreen || mIsForceShowControls || mIsForcePortrait;
    }

    @Override
    public boolean getControlsVisibility() {
        return mPlayerControls.getVisibility() == VISIBLE;
    }

    @Override
    public void setControlsVisibility(boolean toShow) {
        // Only full screen or forced controls let this show or hide the bar. Forced portrait alone
        // leaves it as handleFullScreen set it, which is visible.
        if (mIsForceShowControls || mIsFullScreen) {
            mPlayerControls.setVisibility(toShow ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void setProgressBarVisibility(boolean toShow) {
        // Posted, so the change is made on the UI thread whichever thread calls.
        post(() -> mProgressBar.setVisibility(toShow ? VISIBLE : INVISIBLE));
    }

    @Override
    public void showRichMediaButtonIfNeeded(boolean toShow) {
        // Remembered so that handleFullScreen can apply the check again after a mode change.
        mHasCuePoints = toShow;
        mOpenCuePoints.setVisibility(mHasCuePoints && isExpanded() ? VISIBLE : GONE);
    }

    @Override
    public void setBackButtonVisibility(boolean toShow) {
        mBackIcon.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setScreenSizeButtonVisibility(boolean toShow) {
        mScreenSizeIcon.setVisibility(toShow ? VISIBLE : GONE);
    }

    @Override
    public void setSeekBarVisibility(boolean toShow) {
        // INVISIBLE, not GONE, so the bar keeps its space when hidden.
        mSeekBar.setVisibility(toShow && isExpanded() ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setSeekBarProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    @Override
    public void setSeekBarMode(boolean isEnabled) {
        mSeekBar.setEnabled(isEnabled);
    }

    @Override
    public void showHideTimeIndicator(boolean toShow) {
        mTimeText.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setSeekBarSecondaryProgress(int progress) {
        mSeekBar.setSecondaryProgress(progress);
    }

    @Override
    public void setPlayPauseVisibility(boolean toShow, boolean playbackEndedOrNotStarted, boolean alwaysShowReplay) {
        // Replay wins, then play when ended or not started, and pause otherwise. Outside the
        // expanded mode the button hides whatever the arguments.
        if (toShow && isExpanded()) {
            mPlayPause.setImageResource(alwaysShowReplay ? R.drawable.player_refresh_icon
                    : playbackEndedOrNotStarted ? R.drawable.player_play_icon : R.drawable.player_pause_icon);
            mPlayPauseContainer.setVisibility(VISIBLE);
        } else {
            mPlayPauseContainer.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void forceShowControls(boolean force) {
        mIsForceShowControls = force;
    }

    @Override
    public void setPlayPauseVisibility(boolean toShow, boolean playbackEndedOrNotStarted) {
        setPlayPauseVisibility(toShow, playbackEndedOrNotStarted, false);
    }

    @Override
    public void setControlsClickListener(PlayerControlsEvents event) {
        mControlsClickListener = event;
    }

    /**
     * Times in ms; shown as "1:05 / 10:00".
     */
    @Override
    public void setTimePosition(long duration, long position, boolean isAuthorizedLive) {
        mDuration = duration;
        mPosition = position;
        // Milliseconds are truncated to whole seconds before formatting.
        mTimeText.setText(Utils.secondsToFormattedTime((int) (position / 1000)) + " / " + Utils.secondsToFormattedTime((int) (duration / 1000)));
    }

    @Override
    public long getTimePosition() {
        return mPosition;
    }

    @Override
    public void toggleControlsVisibility(boolean show) {
        // Unlike setControlsVisibility, this ignores the mode and also covers the play/pause
        // button.
        mPlayerControls.setVisibility(show ? VISIBLE : INVISIBLE);
        mPlayPauseContainer.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    @Override
    public void handleFullScreen(boolean isFullScreen, boolean isPlaying) {
        mIsFullScreen = isFullScreen;
        // The bar itself is always made visible; which parts inside it show follows isExpanded.
        mPlayerControls.setVisibility(VISIBLE);
        setSeekBarVisibility(true);
        showHideTimeIndicator(isExpanded());
        mSettings.setVisibility(isExpanded() ? VISIBLE : GONE);
        showRichMediaButtonIfNeeded(mHasCuePoints);
        // The full-screen button shows only in the embedded mode without forced portrait, and back
        // shows only in full screen.
        setScreenSizeButtonVisibility(!isFullScreen && !mIsForcePortrait);
        setBackButtonVisibility(isFullScreen);
        // Not playing counts as ended or not started, so a paused player shows the play icon.
        setPlayPauseVisibility(true, !isPlaying);
    }
}
