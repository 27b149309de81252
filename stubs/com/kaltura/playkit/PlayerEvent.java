// Stand-in for the player SDK's player events: the types the app listens for and the events the player stand-in fires.
package com.kaltura.playkit;

import com.kaltura.playkit.player.AudioTrack;
import com.kaltura.playkit.player.PKTracks;
import com.kaltura.playkit.player.TextTrack;
import com.kaltura.playkit.player.VideoTrack;

public class PlayerEvent implements PKEvent {
    /**
     * The SDK's enum has many more event types; this stub lists only the ones its player stub
     * fires.
     */
    public enum Type {
        STATE_CHANGED, CAN_PLAY, PLAY, PLAYING, PAUSE, ENDED, STOPPED, SEEKING, SEEKED, PLAYHEAD_UPDATED,
        TRACKS_AVAILABLE, ERROR, PLAYBACK_RATE_CHANGED, TEXT_TRACK_CHANGED, AUDIO_TRACK_CHANGED, VIDEO_TRACK_CHANGED
    }

    public static final Type play = Type.PLAY;
    public static final Type pause = Type.PAUSE;
    public static final Type canPlay = Type.CAN_PLAY;
    public static final Type ended = Type.ENDED;
    public static final Class<PlaybackRateChanged> playbackRateChanged = PlaybackRateChanged.class;
    public static final Class<Seeking> seeking = Seeking.class;
    public static final Class<Error> error = Error.class;
    public static final Class<PlayheadUpdated> playheadUpdated = PlayheadUpdated.class;

    public final Type type;

    public PlayerEvent(Type type) {
        this.type = type;
    }

    @Override
    public Enum eventType() {
        return type;
    }

    /**
     * Carries only the new state here; the SDK's event also reports the old one.
     */
    public static class StateChanged extends PlayerEvent {
        public final PlayerState newState;

        public StateChanged(PlayerState newState) {
            super(Type.STATE_CHANGED);
            this.newState = newState;
        }
    }

    public static class PlayheadUpdated extends PlayerEvent {
        public final long position;
        public final long duration;

        public PlayheadUpdated(long position, long duration) {
            super(Type.PLAYHEAD_UPDATED);
            this.position = position;
            this.duration = duration;
        }
    }

    public static class Seeking extends PlayerEvent {
        public final long currentPosition;
        public final long targetPosition;

        public Seeking(long currentPosition, long targetPosition) {
            super(Type.SEEKING);
            this.currentPosition = currentPosition;
            this.targetPosition = targetPosition;
        }
    }

    public static class PlaybackRateChanged extends PlayerEvent {
        public final float rate;

        public PlaybackRateChanged(float rate) {
            super(Type.PLAYBACK_RATE_CHANGED);
            this.rate = rate;
        }
    }

    public static class TracksAvailable extends PlayerEvent {
        public final PKTracks tracksInfo;

        public TracksAvailable(PKTracks tracksInfo) {
            super(Type.TRACKS_AVAILABLE);
            this.tracksInfo = tracksInfo;
        }
    }

    public static class Error extends PlayerEvent {
        public final PKError error;

        public Error(PKError error) {
            super(Type.ERROR);
            this.error = error;
        }
    }

    public static class TextTrackChanged extends PlayerEvent {
        public final TextTrack newTrack;

        public TextTrackChanged(TextTrack newTrack) {
            super(Type.TEXT_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }

    public static class AudioTrackChanged extends PlayerEvent {
        public final AudioTrack newTrack;

        public AudioTrackChanged(AudioTrack newTrack) {
            super(Type.AUDIO_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }

    public static class VideoTrackChanged extends PlayerEvent {
        public final VideoTrack newTrack;

        public VideoTrackChanged(VideoTrack newTrack) {
            super(Type.VIDEO_TRACK_CHANGED);
            this.newTrack = newTrack;
        }
    }
}
