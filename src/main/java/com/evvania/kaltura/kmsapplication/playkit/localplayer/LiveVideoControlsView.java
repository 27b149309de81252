/*
 * Builds the control overlay for a live-stream player. It inflates a layout, connects its buttons
 * and seek bar to a PlayerControlsEvents listener, and shows an off-air panel when the entry's
 * live status says nothing is being broadcast. The host then drives state through the overridden
 * setters. handleFullScreen records mIsFullScreen, which later decides whether
 * setControlsVisibility, setSeekBarVisibility and setPlayPauseVisibility have any effect.
 * setTimePosition compares duration with position to switch between live and catch-up styling, and
 * mPausePressed also holds catch-up styling on. The click listener must be set before the user can
 * tap any control other than the cue-points button.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.kaltura.playkit.PKLog;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.data.LiveStatusData;
import com.evvania.kaltura.kmsapplication.utils.ImageUtils;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.SeekBarIndicated;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;

/**
 * Class for handling live video player controls
 */
public class LiveVideoControlsView extends BaseControlsView {
  private static final PKLog log = PKLog.get("PlayerControlsView");
  /**
   * Threshold in milliseconds: a position more than 15000 ms behind the live edge is shown in
   * catch-up style.
   */
  private static final int FIFTEEN_SEC = 15000;

  private ImageView mOpenCuePoints;
  private ImageView mSettings;
  private ImageView mBackIcon;
  private TextView mLiveIndicator;
  private SeekBarIndicated mSeekBar;
  private ImageView mPlayPause;
  private View mPlayPauseContainer;
  private ConstraintLayout mPlayerControls;
  private PlayerControlsEvents mControlsClickListener;
  private ProgressBar mProgressBar;
  // holds an indication if screen is on full screen
  private boolean mIsFullScreen;
  // holds an indication if player controls visibility is on continuous toggle
  private boolean mIsForceShowControls;
  // holds an indication that the player must force into portrait mode
  private boolean mIsForcePortrait;
  // holds the video position
  private long mPosition = 0;
  // holds an indication if the pause button has been pressed
  private boolean mPausePressed = false;
  // holds an indication if the player is currently playing
  private boolean mPlaying = false;
  // holds an indication if the current media has cue points
  private boolean mIsMediaWithCuePoints;
  // holds the KMS entry data
  private final KMSEntry mEntry;
  // buffer used for formatting the timer
  private final StringBuilder formatBuilder;
  // formatter writing into the timer buffer
  private final Formatter formatter;
  // holds the live off-air container
  private FrameLayout mLiveOffAirContainer;

  /**
   * The layout must be inflated before initPlayerControls, because that method finds every view by
   * id. mEntry and mIsForcePortrait are assigned first because initialization reads both.
   * mIsFullScreen is still false here, so every full-screen-only control starts in its portrait
   * state.
   */
  public  LiveVideoControlsView(@NonNull Context context, KMSEntry entry, AttributeSet attrs, int defStyleAttr, boolean isForcePortrait, boolean isWifiOnly, boolean isMediaWithCuePoints) {
    super(context, attrs, defStyleAttr);

    LayoutInflater.from(context).inflate(R.layout.live_video_controls_layout, this);
    mEntry = entry;
    mIsForcePortrait = isForcePortrait;
    mIsMediaWithCuePoints = isMediaWithCuePoints;
    // init all player control buttons
    initPlayerControls();
    // set listeners for all player control buttons
    setPlayerControlsListeners();

    // prepare the time formatter
    formatBuilder = new StringBuilder();
    // The formatter writes into formatBuilder, and stringForTime empties that builder before each
    // use, so both are shared by every timer string.
    formatter = new Formatter(formatBuilder, Locale.getDefault());
  }

  /**
   * Passes null attributes, and the next overload then supplies a default style attribute of 0.
   */
  public LiveVideoControlsView(@NonNull Context context, KMSEntry entry, boolean isForcePortrait, boolean isWifiOnly, boolean isMediaWithCuePoints) {
    this(context, entry,null, isForcePortrait, isWifiOnly, isMediaWithCuePoints);
  }

  public LiveVideoControlsView(@NonNull Context context, KMSEntry entry, AttributeSet attrs, boolean isForcePortrait, boolean isWifiOnly, boolean isMediaWithCuePoints) {
    this(context, entry, attrs, 0, isForcePortrait, isWifiOnly, isMediaWithCuePoints);
  }

  private void initPlayerControls() {
    // init the custom color red
    int indicatorColor = Color.parseColor("#e20f24");

    mProgressBar = findViewById(R.id.icon_progress_bar);
    // Tints the indeterminate spinner with the app color, drawn over the spinner's own pixels.
    Drawable drawable = mProgressBar.getIndeterminateDrawable();
    drawable.setColorFilter(Utils.getAppColor(getContext()), android.graphics.PorterDuff.Mode.SRC_ATOP);

    // set live indicator
    mLiveIndicator = findViewById(R.id.live_indicator_portrait);
    // There is one live indicator per orientation. mLiveIndicator points at the portrait one until
    // handleFullScreen swaps it.
    TextView liveIndicatorLandscape = findViewById(R.id.live_indicator_landscape);
    String liveMessage = getContext().getString(R.string.live);
    // set listeners for both portrait and landscape views
    View.OnClickListener onClickListener = v -> {
      // Tapping "live" clears the pause flag, moves the seek bar to 100 and reports a drag that
      // ended there, so the host treats it as a jump to the live edge. mSeekBar is assigned
      // further down, but always before any tap can run this lambda.
      mPausePressed = false;
      // set seekbar to 100%
      mSeekBar.setProgress(100);
      mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.DRAGG_ENDED, mSeekBar.getProgress()));
    };
    mLiveIndicator.setText(liveMessage);
    liveIndicatorLandscape.setText(liveMessage);
    mLiveIndicator.setOnClickListener(onClickListener);
    liveIndicatorLandscape.setOnClickListener(onClickListener);

    // set seek-bar
    mSeekBar = findViewById(R.id.seek_bar);
    // The seek bar uses a translucent form of the same red as the indicator color, with a white
    // secondary color.
    mSeekBar.setSeekBarColor(Color.parseColor("#cce20f24"), Color.parseColor("#ffffff"));
    mSeekBar.setImageViewIndicatorColor(Color.parseColor("#cce20f24"));

    ImageView playPauseBg = findViewById(R.id.play_pause_bg);
    playPauseBg.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_ATOP);

    mPlayPause = findViewById(R.id.icon_play_pause);
    mPlayPauseContainer = findViewById(R.id.play_pause_container);

    mSettings = findViewById(R.id.icon_settings);
    mOpenCuePoints = findViewById(R.id.open_cue_points);
    mBackIcon = findViewById(R.id.icon_back);
    mScreenSizeIcon = findViewById(R.id.icon_screen_size);
    mPlayerControls = findViewById(R.id.player_controls);
    mPlayerControls.setVisibility(View.VISIBLE);
    mLiveOffAirContainer = findViewById(R.id.live_off_air_container);
    mLiveOffAirContainer.setVisibility(View.GONE);
    // Must run after mScreenSizeIcon, mBackIcon and mLiveOffAirContainer are looked up, because
    // the off-air state disables and shows them.
    setOffAirViewIfNeeded();

    // In forced portrait the seek bar is shown right away and the screen-size toggle is hidden,
    // because no switch to full screen is offered.
    if (mIsForcePortrait) {
      mSeekBar.setVisibility(VISIBLE);
      mScreenSizeIcon.setVisibility(INVISIBLE);
    } else {
      mSeekBar.setVisibility(INVISIBLE);
    }

    mOpenCuePoints.setOnClickListener(view -> {
      if (mControlsClickListener != null) {
        mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.OPEN_CUE_POINTS));
      }
    });
    // Because mIsFullScreen is false during construction, the cue-points button starts invisible
    // until handleFullScreen reveals it.
    mOpenCuePoints.setVisibility(mIsMediaWithCuePoints && mIsFullScreen ? VISIBLE : INVISIBLE);
  }

  /**
   * A null live status shows generic "not broadcasting" texts and leaves the buttons enabled.
   * Otherwise the panel appears only for the ended, starting-soon, starts-in and upcoming
   * statuses, with the buttons disabled. Any other status leaves the panel gone, as
   * initPlayerControls set it.
   */
  private void setOffAirViewIfNeeded() {
    HashMap<String, String> liveStatus = mEntry.getLiveStatus();
    TextView liveOffAirDateTextView = findViewById(R.id.live_off_air_date_text_view);
    TextView liveOffAirStatusTextView = findViewById(R.id.live_off_air_status_text_view);

    if (liveStatus == null) {
      mLiveOffAirContainer.setVisibility(View.VISIBLE);
      liveOffAirDateTextView.setText(getContext().getString(R.string.not_broadcasting_title));
      liveOffAirStatusTextView.setText(getContext().getString(R.string.not_broadcasting_description));

    } else {
      LiveStatusData liveStatusData = new LiveStatusData(KMSApplication.get().getCurrentActivity(),
              liveStatus, mEntry.getDuration(), mEntry.getEntryType());

      if (liveStatusData.getEventStatus() == LiveStatusData.Status.WEBCAST_ENDED ||
              liveStatusData.getEventStatus() == LiveStatusData.Status.WEBCAST_STARTING_SOON ||
              liveStatusData.getEventStatus() == LiveStatusData.Status.WEBCAST_STARTS_IN ||
              liveStatusData.getEventStatus() == LiveStatusData.Status.LIVE_ENTRY_UPCOMING_EVENT) {
        mLiveOffAirContainer.setVisibility(View.VISIBLE);
        mScreenSizeIcon.setEnabled(false);
        mBackIcon.setEnabled(false);

        ImageView liveOffAirBackgroundImageView = findViewById(R.id.live_off_air_background_image_view);
        ImageView liveOffAirImageView = findViewById(R.id.live_off_air_thumbnail_image_view);
        liveOffAirDateTextView.setText(liveStatusData.getEventDate());
        liveOffAirStatusTextView.setText(liveStatusData.getEventStatusString());
        // The thumbnail is loaded twice: into the background view, where it is blurred with radius
        // 25 once loading succeeds, and unblurred into the thumbnail view. A failed load leaves
        // the background as it is.
        Picasso.with(KMSApplication.get().getCurrentActivity())
                .load(mEntry.getThumbnailUrl())
                .into(liveOffAirBackgroundImageView, new Callback() {
                  @Override
                  public void onSuccess() {
                    Bitmap bkgImage = ((BitmapDrawable) liveOffAirBackgroundImageView.getDrawable()).getBitmap();
                    Bitmap bitmap = ImageUtils.blurRenderScript(KMSApplication.get().getCurrentActivity(), bkgImage, 25);

                    liveOffAirBackgroundImageView.setImageBitmap(bitmap);
                  }

                  @Override
                  public void onError() {}
                });
        Picasso.with(KMSApplication.get().getCurrentActivity())
                .load(mEntry.getThumbnailUrl())
                .into(liveOffAirImageView);
      }
    }
  }

  /**
   * Unboxes onAir, so a null argument throws. Unlike the initial setup, a null live status here
   * shows the panel and disables the back and screen-size buttons.
   */
  public void updateLiveOffAirView(Boolean onAir) {
    // Going on air hides the overlay and enables the buttons the off-air state disabled.
    if (onAir) {
      mLiveOffAirContainer.setVisibility(View.GONE);
      mScreenSizeIcon.setEnabled(true);
      mBackIcon.setEnabled(true);
    } else {
      LiveStatusData liveStatusData = null;
      if (mEntry.getLiveStatus() != null) {
        // Rebuilds the status from the entry's current data, so it reflects whatever the entry
        // holds at call time rather than at construction.
        liveStatusData = new LiveStatusData(getContext(),
                mEntry.getLiveStatus(), mEntry.getDuration(), mEntry.getEntryType());
      }

      if (liveStatusData == null || liveStatusData.getEventStatus() == LiveStatusData.Status.WEBCAST_ENDED ||
              liveStatusData.getEventStatus() == LiveStatusData.Status.WEBCAST_STARTING_SOON ||
              liveStatusData.getEventStatus() == LiveStatusData.Status.WEBCAST_STARTS_IN ||
              liveStatusData.getEventStatus() == LiveStatusData.Status.LIVE_ENTRY_UPCOMING_EVENT) {
        mLiveOffAirContainer.setVisibility(View.VISIBLE);
        mScreenSizeIcon.setEnabled(false);
        mBackIcon.setEnabled(false);
      } else {
        mLiveOffAirContainer.setVisibility(View.GONE);
        mScreenSizeIcon.setEnabled(true);
        mBackIcon.setEnabled(true);
      }
    }
  }

  @Override
  public boolean getControlsVisibility() {
    return mPlayerControls.getVisibility() == View.VISIBLE;
  }

  @Override
  public void setControlsVisibility(boolean toShow) {
    // Ignored in plain portrait unless controls are forced, so the host's hide and show requests
    // only apply in full screen or forced mode.
    if (mIsForceShowControls || mIsFullScreen) {
      mPlayerControls.setVisibility(toShow ? View.VISIBLE : View.INVISIBLE);
    }
  }

  @Override
  public void setProgressBarVisibility(final boolean toShow) {
    ((Activity) getContext()).runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mProgressBar.setVisibility(toShow ? VISIBLE : INVISIBLE);
      }
    });
  }

  @Override
  public void showRichMediaButtonIfNeeded(boolean toShow) {

  }

  @Override
  public void setBackButtonVisibility(boolean toShow) {
    // INVISIBLE keeps the back button's layout space, while the screen-size button below uses GONE
    // and gives its space up.
    mBackIcon.setVisibility(toShow ? VISIBLE : INVISIBLE);
  }

  @Override
  public void setScreenSizeButtonVisibility(boolean toShow) {
    mScreenSizeIcon.setVisibility(toShow ? VISIBLE : GONE);
  }

  @Override
  public void setSeekBarVisibility(boolean toShow) {
    log.d("setSeekBarVisibility  toShow = " + toShow);
    // Outside full screen the request is ignored, and the seek bar keeps the state set by
    // initialization or handleFullScreen.
    if (mIsFullScreen) {
      mSeekBar.setVisibility(toShow ? VISIBLE : INVISIBLE);
    }
  }

  @Override
  public void setSeekBarProgress(int progress) {
    mSeekBar.setProgress(progress);
  }

  @Override
  public void setSeekBarMode(boolean isEnabled) {
    log.d("setSeekBarMode  isEnabled = " + isEnabled);
    mSeekBar.setEnabled(isEnabled);
  }

  @Override
  public void showHideTimeIndicator(boolean toShow) {
    // Returns early when the indicator is already visible and should show, or is GONE and should
    // hide. Hiding sets INVISIBLE rather than GONE, so a GONE indicator is never changed by a hide
    // request.
    if ((mLiveIndicator.getVisibility() == VISIBLE && toShow) ||
            (mLiveIndicator.getVisibility() == GONE && !toShow)) {
      return;
    }
    mLiveIndicator.setVisibility(toShow ? VISIBLE : INVISIBLE);
  }

  @Override
  public void setSeekBarSecondaryProgress(int progress) {
    mSeekBar.setSecondaryProgress(progress);
  }

  @Override
  public void setPlayPauseVisibility(boolean toShow, boolean playbackEndedOrNotStarted, boolean alwaysShowReplay) {
    // Forced portrait shows the button even when toShow is false. The icon priority is replay,
    // then play, then pause. mPlaying is true only for the pause icon, which the click handler
    // uses to tell a pause from a play.
    if ((toShow && (mIsForceShowControls || mIsFullScreen)) || mIsForcePortrait) {
      if (alwaysShowReplay) {
        mPlaying = false;
        mPlayPause.setImageResource(R.drawable.player_refresh_icon);
      } else if (playbackEndedOrNotStarted) {
        mPlaying = false;
        mPlayPause.setImageResource(R.drawable.player_play_icon);
      } else {
        mPlaying = true;
        mPlayPause.setImageResource(R.drawable.player_pause_icon);
      }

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
    // Delegates with alwaysShowReplay false, so only the play or pause icon can result.
    setPlayPauseVisibility(toShow, playbackEndedOrNotStarted, false);
  }

  @Override
  public void setControlsClickListener(PlayerControlsEvents event) {
    mControlsClickListener = event;
  }

  @Override
  public void setTimePosition(long duration, long currentPosition, boolean isAuthorizedLive) {
    // For example, a duration of 120000 and a position of 100000 give 20000 ms behind, which is
    // over the threshold. The indicator then reads " -00:20" with a non-live background and a
    // translucent white progress. At 10000 ms behind, live styling returns unless pause was
    // pressed. The indicator text is only rewritten in the catch-up branch.
    long timeBehindMs = duration - currentPosition;
    mPosition = currentPosition;

    // check if we should be in catch-up mode
    if (timeBehindMs > FIFTEEN_SEC || mPausePressed) {
      mSeekBar.setIndicatorText(" -" + stringForTime(timeBehindMs));
      mLiveIndicator.setBackgroundResource(R.drawable.player_nolive_icon_background);
      mSeekBar.setProgressColor(Color.parseColor("#ccffffff"));
    } else {
      mLiveIndicator.setBackgroundResource(R.drawable.player_live_icon_background);
      mSeekBar.setProgressColor(Color.parseColor("#e20f24"));
    }
  }

  @Override
  public long getTimePosition() {
    return mPosition;
  }

  // add all control button listeners
  private void setPlayerControlsListeners() {
      // set play/pause button click event
    mPlayPause.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mPlaying) {
          // The flag is only set when pausing. Pressing play does not clear it; only a seek-bar
          // touch or a tap on the live indicator does.
          mPausePressed = true;
        }
        mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.PLAY_PAUSE));
      }
    });

    // set settings button click event
    mSettings.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.SELECT_TRACKS_DIALOG));
      }
    });

    // set back button click event
    mBackIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.BACK_BUTTON));
      }
    });

    // set screen size button click event
    mScreenSizeIcon.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.FULL_SCREEN_SIZE));
      }
    });

    // set seek-bar track change event
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Starting a drag clears the pause flag, so afterwards catch-up styling depends only on
        // the distance behind live.
        mPausePressed = false;
        mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.DRAGG_STARTED));
        mSeekBar.setIndicatorVisibility(VISIBLE);
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are reported, so progress the host sets through setSeekBarProgress does
        // not echo back as DRAGGING events.
        if (fromUser) {
          mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.DRAGGING, progress));
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the final progress so the host can seek, then hides the floating time indicator
        // shown when the drag started.
        mControlsClickListener.onControlsEvent(new PlayerControlsEvents.ControlsEvent(PlayerControlsEvents.ControlsEvent.ButtonClickEvent.DRAGG_ENDED, seekBar.getProgress()));
        mSeekBar.setIndicatorVisibility(INVISIBLE);
      }
    });
  }

  @Override
  public void toggleControlsVisibility(boolean show) {
    // Unlike setControlsVisibility, this applies regardless of full-screen or forced state and
    // also moves the play/pause container.
    if (show) {
      mPlayerControls.setVisibility(VISIBLE);
      mPlayPauseContainer.setVisibility(VISIBLE);

    } else {
      mPlayerControls.setVisibility(INVISIBLE);
      mPlayPauseContainer.setVisibility(INVISIBLE);
    }
  }

  @Override
  public void handleFullScreen(boolean isFullScreen, boolean isPlaying) {
    // mIsFullScreen is stored first because setPlayPauseVisibility and the checks below read it.
    mIsFullScreen = isFullScreen;
    if (isFullScreen) {
      // Clears any animation on the screen-size icon, which is hidden in full screen.
      mScreenSizeIcon.clearAnimation();
    }
    mOpenCuePoints.setVisibility(mIsFullScreen && mIsMediaWithCuePoints ? VISIBLE : INVISIBLE);
    mPlayPauseContainer.setVisibility(mIsFullScreen ? VISIBLE : INVISIBLE);
    mSeekBar.setVisibility(mIsFullScreen ? VISIBLE : INVISIBLE);

    // Hides the indicator for the orientation being left before the reference switches. The new
    // indicator keeps its current visibility until showHideTimeIndicator changes it.
    mLiveIndicator.setVisibility(View.GONE);
    mLiveIndicator = findViewById(mIsFullScreen ? R.id.live_indicator_landscape : R.id.live_indicator_portrait);

    setScreenSizeButtonVisibility(!isFullScreen);
    setBackButtonVisibility(isFullScreen);
    // Overrides the container visibility set above: in full screen it shows pause while playing
    // and play otherwise. Leaving full screen hides the container unless controls are forced or
    // portrait is forced.
    setPlayPauseVisibility(true, !isPlaying);
  }

  /**
   * Function that formats the timer given milliseconds,
   * @param timeMs the time in milliseconds
   * @return a formatted String representation of the timer.
   */
  private String stringForTime(long timeMs) {

    // Adding 500 rounds to the nearest second. For example, 3725400 ms becomes 3725 s and formats
    // as "1:02:05", and 20000 ms formats as "00:20".
    long totalSeconds = (timeMs + 500) / 1000;
    long seconds = totalSeconds % 60;
    long minutes = (totalSeconds / 60) % 60;
    long hours = totalSeconds / 3600;
    // Without this reset, the formatter would append to the previous timer text in the shared
    // builder.
    formatBuilder.setLength(0);
    return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
            : formatter.format("%02d:%02d", minutes, seconds).toString();
  }
}
