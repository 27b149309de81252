// Stand-in for the YouTube player API's (8.x) player view (a renderer): a plain FrameLayout whose player keeps the
// cued video, state and second, advances the second on the main looper's clock while playing, and tells its listeners.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pierfrancescosoffritti.androidyoutubeplayer.player.PlayerConstants.PlayerState;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.ui.PlayerUIController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class YouTubePlayerView extends FrameLayout {
    /** The stand-in has no video to measure: every video plays as a clip of this many seconds. */
    private static final float CLIP_SECONDS = 60;
    private static final long TICK_MS = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerFullScreenListener> mFullScreenListeners = new ArrayList<>();
    private boolean mFullScreen;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Network events need no handling: the stand-in loads nothing. */
    public void initialize(YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        // No web page is loaded: the player is built and readied on the next main-loop turn,
        // whereas the library calls onReady only once its web player has loaded.
        mHandler.post(() -> {
            Player player = new Player();
            initListener.onInitSuccess(player);
            for (YouTubePlayerListener listener : new ArrayList<>(player.mListeners)) {
                listener.onReady();
            }
        });
    }

    public boolean addFullScreenListener(YouTubePlayerFullScreenListener listener) {
        return mFullScreenListeners.add(listener);
    }

    /**
     * This only sets the flag and tells the listeners, whereas the library's view also stretches
     * its layout params to fill the parent on entering full screen and restores them on exit.
     */
    public void enterFullScreen() {
        if (!mFullScreen) {
            mFullScreen = true;
            for (YouTubePlayerFullScreenListener listener : new ArrayList<>(mFullScreenListeners)) {
                listener.onYouTubePlayerEnterFullScreen();
            }
        }
    }

    public void exitFullScreen() {
        if (mFullScreen) {
            mFullScreen = false;
            for (YouTubePlayerFullScreenListener listener : new ArrayList<>(mFullScreenListeners)) {
                listener.onYouTubePlayerExitFullScreen();
            }
        }
    }

    /** The stand-in draws no controls of its own, so there is nothing to show or hide. */
    public PlayerUIController getPlayerUIController() {
        return new PlayerUIController() {
            public void showBufferingProgress(boolean show) { }
            public void showPlayPauseButton(boolean show) { }
            public void showVideoTitle(boolean show) { }
            public void showDuration(boolean show) { }
            public void showYouTubeButton(boolean show) { }
            public void showSeekBar(boolean show) { }
            public void showCurrentTime(boolean show) { }
            public void showFullscreenButton(boolean show) { }
        };
    }

    private class Player implements YouTubePlayer {
        final List<YouTubePlayerListener> mListeners = new ArrayList<>();
        private final Runnable mTick = this::tick;
        private String mVideoId;
        private PlayerState mState = PlayerState.UNSTARTED;
        private float mSecond;

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return mListeners.add(listener);
        }

        /** Like a web player, it reports back later: to the listeners it has by then. */
        private void tell(Consumer<YouTubePlayerListener> call) {
            mHandler.post(() -> {
                for (YouTubePlayerListener listener : new ArrayList<>(mListeners)) {
                    call.accept(listener);
                }
            });
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            if (videoId == null || videoId.isEmpty()) {
                tell(listener -> listener.onError(PlayerConstants.PlayerError.INVALID_PARAMETER_IN_REQUEST));
                return;
            }
            mHandler.removeCallbacks(mTick);
            mVideoId = videoId;
            mSecond = Math.max(0, Math.min(startSeconds, CLIP_SECONDS));
            float second = mSecond;
            tell(listener -> {
                listener.onVideoDuration(CLIP_SECONDS);
                listener.onCurrentSecond(second);
            });
            setState(PlayerState.VIDEO_CUED);
        }

        @Override
        public void play() {
            if (mVideoId != null && mState != PlayerState.PLAYING) {
                setState(PlayerState.PLAYING);
                schedule();
            }
        }

        @Override
        public void pause() {
            if (mState == PlayerState.PLAYING) {
                mHandler.removeCallbacks(mTick);
                setState(PlayerState.PAUSED);
            }
        }

        /** The stand-in has no audio output. */
        @Override
        public void setVolume(int volumePercent) {
        }

        @Override
        public void seekTo(float seconds) {
            if (mVideoId != null) {
                mSecond = Math.max(0, Math.min(seconds, CLIP_SECONDS));
                float second = mSecond;
                tell(listener -> listener.onCurrentSecond(second));
            }
        }

        private void setState(PlayerState state) {
            mState = state;
            tell(listener -> listener.onStateChange(state));
        }

        private void schedule() {
            mHandler.removeCallbacks(mTick);
            mHandler.postDelayed(mTick, TICK_MS);
        }

        private void tick() {
            mSecond = Math.min(mSecond + TICK_MS / 1000f, CLIP_SECONDS);
            float second = mSecond;
            tell(listener -> listener.onCurrentSecond(second));
            if (mSecond >= CLIP_SECONDS) {
                setState(PlayerState.ENDED);
            } else {
                schedule();
            }
        }
    }
}
