// Stand-in for the player SDK's player (a renderer): keeps the media, state, position, duration and speed, fires the
// events the app listens for, and while playing advances the position on the main looper's clock.
package com.kaltura.tvplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kaltura.playkit.PKController;
import com.kaltura.playkit.PKError;
import com.kaltura.playkit.PKEvent;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PKMediaSource;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.VideoTrack;
import com.kaltura.playkit.player.vr.VRSettings;
import com.kaltura.playkitvr.VRController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KalturaPlayer {
    public enum Type { ovp }

    /** How often (ms) a playing media's position advances and is reported. */
    private static final long TICK_MS = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mTick = this::tick;
    private final List<Registration> mListeners = new ArrayList<>();
    private final PlayerInitOptions mInitOptions;
    private final FrameLayout mPlayerView;
    private final View mVideoView;
    private PKMediaEntry mMediaEntry;
    private PKTracks mTracks;
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mWasPlaying;
    private long mStartPosition;
    private long mPosition;
    private long mDuration;
    private float mSpeed = 1;
    /** The clock's time (ms) up to which the position has advanced. */
    private long mClock;

    protected KalturaPlayer(Context context, PlayerInitOptions initOptions) {
        mInitOptions = initOptions;
        mPlayerView = new FrameLayout(context);
        mVideoView = new View(context);
        mVideoView.setBackgroundColor(Color.BLACK);
        mPlayerView.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class Registration {
        final Object mGroupId;
        final Object mType;
        final PKEvent.Listener mListener;

        Registration(Object groupId, Object type, PKEvent.Listener listener) {
            mGroupId = groupId;
            mType = type;
            mListener = listener;
        }
    }

    public void addListener(Object groupId, Enum type, PKEvent.Listener listener) {
        mListeners.add(new Registration(groupId, type, listener));
    }

    public <E extends PKEvent> void addListener(Object groupId, Class<E> type, PKEvent.Listener<E> listener) {
        mListeners.add(new Registration(groupId, type, listener));
    }

    public void removeListeners(Object groupId) {
        mListeners.removeIf(registration -> registration.mGroupId == groupId);
    }

    @SuppressWarnings("unchecked")
    private void fire(PKEvent event) {
        for (Registration registration : new ArrayList<>(mListeners)) {
            boolean matches = registration.mType == event.eventType() || registration.mType == event.getClass();
            if (matches && mListeners.contains(registration)) {
                registration.mListener.onEvent(event);
            }
        }
    }

    public void setPlayerView(int width, int height) {
        mPlayerView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    /** A plain view: a black video surface, under whatever the app adds. */
    public View getPlayerView() {
        return mPlayerView;
    }

    public PlayerInitOptions getInitOptions() {
        return mInitOptions;
    }

    public void setMedia(PKMediaEntry mediaEntry) {
        halt();
        mPrepared = false;
        mMediaEntry = mediaEntry;
    }

    /** Where the next prepared media starts, in seconds. */
    public void setStartPosition(long startPosition) {
        mStartPosition = startPosition;
    }

    public void prepare() {
        if (mMediaEntry == null) {
            return;
        }
        List<PKMediaSource> sources = mMediaEntry.getSources();
        String url = sources == null || sources.isEmpty() ? null : sources.get(0).getUrl();
        if (url == null || url.startsWith("/") && !new File(url).exists()) {
            fire(new PlayerEvent.Error(new PKError(PKError.Type.SOURCE_ERROR, PKError.Severity.Fatal, "No playable source: " + url)));
            return;
        }
        mPrepared = true;
        mDuration = mMediaEntry.getDuration();
        mPosition = clamp(mStartPosition * 1000);
        mStartPosition = 0;
        mVideoView.setVisibility(mInitOptions.mIsVideoViewHidden ? View.GONE : View.VISIBLE);
        // The source is rendered as one video track of unknown bitrate, with no audio or text tracks to choose.
        PKTracks tracks = new PKTracks(Collections.singletonList(new VideoTrack(url, 0)), Collections.emptyList(), Collections.emptyList());
        mTracks = tracks;
        // As with a real renderer, the media is ready a moment after prepare returns (unless it was stopped or changed meanwhile)
        mHandler.post(() -> {
            if (mPrepared && mTracks == tracks) {
                fire(new PlayerEvent.TracksAvailable(tracks));
                fire(new PlayerEvent.StateChanged(PlayerState.READY));
                fire(new PlayerEvent(PlayerEvent.Type.CAN_PLAY));
            }
        });
    }

    public void play() {
        if (!mPrepared || mPlaying) {
            return;
        }
        mPlaying = true;
        fire(new PlayerEvent(PlayerEvent.Type.PLAY));
        fire(new PlayerEvent(PlayerEvent.Type.PLAYING));
        mClock = SystemClock.uptimeMillis();
        schedule();
    }

    public void pause() {
        if (mPlaying) {
            halt();
            fire(new PlayerEvent(PlayerEvent.Type.PAUSE));
        }
    }

    public void stop() {
        halt();
        mPosition = 0;
        if (mPrepared) {
            mPrepared = false;
            fire(new PlayerEvent(PlayerEvent.Type.STOPPED));
            fire(new PlayerEvent.StateChanged(PlayerState.IDLE));
        }
    }

    public void replay() {
        seekTo(0L);
        play();
    }

    /** Position in ms. */
    public void seekTo(long position) {
        if (mPrepared) {
            fire(new PlayerEvent.Seeking(mPosition, clamp(position)));
            mPosition = clamp(position);
            fire(new PlayerEvent(PlayerEvent.Type.SEEKED));
        }
    }

    public long getCurrentPosition() {
        return mPosition;
    }

    public long getDuration() {
        return mDuration;
    }

    /** The stand-in has the whole media at hand once prepared. */
    public long getBufferedPosition() {
        return mPrepared ? mDuration : 0;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** The stand-in has no audio output. */
    public void setVolume(float volume) {
    }

    public void setPlaybackRate(float rate) {
        mSpeed = rate;
        fire(new PlayerEvent.PlaybackRateChanged(rate));
    }

    /** Plugin configs go to analytics services, which the stand-in does not rebuild. */
    public void updatePluginConfig(String pluginName, Object config) {
    }

    public void changeTrack(String uniqueId) {
        if (mTracks != null) {
            for (VideoTrack track : mTracks.getVideoTracks()) {
                if (track.getUniqueId().equals(uniqueId)) {
                    fire(new PlayerEvent.VideoTrackChanged(track));
                }
            }
        }
    }

    /** A 360 media prepared with VR settings has a VR controller; nothing else has one. */
    public <T extends PKController> T getController(Class<T> type) {
        VRSettings settings = mInitOptions.mVRSettings;
        if (type == VRController.class && mPrepared && mMediaEntry.isVRMediaType() && settings != null) {
            return type.cast((VRController) settings::isVrModeEnabled);
        }
        return null;
    }

    public void onApplicationPaused() {
        mWasPlaying = mPlaying;
        pause();
    }

    public void onApplicationResumed() {
        if (mWasPlaying) {
            play();
        }
        mWasPlaying = false;
    }

    public void destroy() {
        stop();
        mListeners.clear();
        mMediaEntry = null;
    }

    private void halt() {
        mPlaying = false;
        mHandler.removeCallbacks(mTick);
    }

    private void schedule() {
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MS);
    }

    private long clamp(long position) {
        return Math.max(0, mDuration > 0 ? Math.min(position, mDuration) : position);
    }

    private void tick() {
        // The position follows the clock, however late the tick runs
        long elapsed = SystemClock.uptimeMillis() - mClock;
        mClock += elapsed;
        // A live stream's end (its live edge) moves on while it plays, so it never ends
        boolean live = mMediaEntry.getMediaType() == PKMediaEntry.MediaEntryType.Live;
        if (live) {
            mDuration += elapsed;
        }
        mPosition = clamp(mPosition + (long) (elapsed * mSpeed));
        fire(new PlayerEvent.PlayheadUpdated(mPosition, mDuration));
        if (!mPlaying) {
            return;
        }
        if (mDuration > 0 && mPosition >= mDuration && !live) {
            mPlaying = false;
            fire(new PlayerEvent(PlayerEvent.Type.ENDED));
        } else {
            schedule();
        }
    }
}
