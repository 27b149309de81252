/*
 * A contract for driving one player. It covers play, pause, replay and seeking; queries for
 * position, duration and playing, ended and fullscreen state; attaching to or detaching from a
 * master view; and switching to another media source with a listener.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz.controller;

import android.view.View;

import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.OnSwitchSourceListener;

public interface IPlayerController {
    void onDetachView(View masterView);

    void onAttachView(View masterView, boolean isFullscreen);

    void play();

    void pause();

    void replay();

    void seekTo(long position);

    long getCurrentPosition();

    boolean isPlaying();

    boolean isPlaybackEndedState();

    boolean isFullScreen();

    void switchToSource(RichMediaSourceData mediaSourceData, OnSwitchSourceListener onSwitchListener);

    long getDuration();
}
