/*
 * Defines the contract between a controls view and the presenter that drives it. The presenter
 * pushes visibility, seek bar progress, time and full-screen state in through the abstract
 * setters. The view reports user actions back through the single PlayerControlsEvents listener
 * given to setControlsClickListener. ControlsEvent pairs each action with an int value, which the
 * one-argument constructor leaves at 0.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The player's controls as the local presenter drives them: visibility of each part, the seek bar
 * (0-100), the time, and full screen. Clicks and drags come back as ControlsEvents.
 */
public abstract class BaseControlsView extends FrameLayout {

    /**
     * Implemented by the presenter, which gets each click or drag on the controls as one call.
     */
    public interface PlayerControlsEvents {
        void onControlsEvent(ControlsEvent event);

        class ControlsEvent {
            public enum ButtonClickEvent {
                PLAY_PAUSE,
                SELECT_TRACKS_DIALOG,
                BACK_BUTTON,
                FULL_SCREEN_SIZE,
                MINIMIZE_SCREEN,
                OPEN_CUE_POINTS,
                /**
                 * The three drag events bracket one seek bar drag in this order: started, then any
                 * number of dragging, then ended. A listener can therefore hold back progress
                 * updates between the first and the last.
                 */
                DRAGG_STARTED,
                DRAGGING,
                DRAGG_ENDED
            }

            private final ButtonClickEvent mButtonClickEvent;
            // The seek bar progress for the drag events, 0 otherwise.
            private final int mValue;

            public ControlsEvent(ButtonClickEvent buttonClickEvent) {
                this(buttonClickEvent, 0);
            }

            public ControlsEvent(ButtonClickEvent buttonClickEvent, int value) {
                mButtonClickEvent = buttonClickEvent;
                mValue = value;
            }

            public ButtonClickEvent getButtonClickEvent() {
                return mButtonClickEvent;
            }

            public int getValue() {
                return mValue;
            }
        }
    }

    /**
     * Left for subclasses to bind to their full-screen toggle icon; it stays null until a subclass
     * assigns it.
     */
    protected ImageView mScreenSizeIcon;

    public BaseControlsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract boolean getControlsVisibility();

    public abstract void setControlsVisibility(boolean toShow);

    public abstract void setProgressBarVisibility(boolean toShow);

    public abstract void showRichMediaButtonIfNeeded(boolean toShow);

    public abstract void setBackButtonVisibility(boolean toShow);

    public abstract void setScreenSizeButtonVisibility(boolean toShow);

    public abstract void setSeekBarVisibility(boolean toShow);

    public abstract void setSeekBarProgress(int progress);

    public abstract void setSeekBarMode(boolean isEnabled);

    public abstract void showHideTimeIndicator(boolean toShow);

    public abstract void setSeekBarSecondaryProgress(int progress);

    /**
     * In VodControlsView, alwaysShowReplay wins over playbackEndedOrNotStarted, which picks play
     * over pause. The two-argument overload passes false for it.
     */
    public abstract void setPlayPauseVisibility(boolean toShow, boolean playbackEndedOrNotStarted, boolean alwaysShowReplay);

    public abstract void forceShowControls(boolean force);

    public abstract void setPlayPauseVisibility(boolean toShow, boolean playbackEndedOrNotStarted);

    public abstract void setControlsClickListener(PlayerControlsEvents event);

    /**
     * The presenter passes times in milliseconds and always passes true for isAuthorizedLive.
     */
    public abstract void setTimePosition(long duration, long position, boolean isAuthorizedLive);

    public abstract long getTimePosition();

    public abstract void toggleControlsVisibility(boolean show);

    public abstract void handleFullScreen(boolean isFullScreen, boolean isPlaying);
}
