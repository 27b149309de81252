/*
 * A contract for a component bound to a KalturaPlayer through init and released through onDestroy.
 * In between it receives position and buffer updates, track, ad, state, playback-event and error
 * callbacks, and layout, permission and ad-visibility changes.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz.controller;

import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.plugins.ads.AdEvent;
import com.kaltura.tvplayer.KalturaPlayer;

public interface IQuizController {
    void init(KalturaPlayer mPlayer);

    void onDestroy();

    void onHandleLayoutChanges(boolean isFullScreen);

    void onPermissionChanged();

    void onPlaybackPositionChanged(long position, long duration, long bufferPosition);

    void onTracksAvailable(PlayerEvent.TracksAvailable tracksAvailable);

    void onAdEvent(AdEvent.Type adType);

    void onPlayerStateChanged(PlayerState playerState);

    void onPlaybackChanged(PlayerEvent.Type playbackType);

    void onPlayerError(PlayerEvent.Error error);

    void updateViewStates(boolean isAdDisplayed);
}
