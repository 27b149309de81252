/*
 * Receives the quiz player's control events: play/pause, submit, screen size, settings, slides,
 * root taps, question-marker jumps, previous and next question buttons, and seek-bar changes with
 * drag end. It also exposes the quiz data.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz.controller;

import com.evvania.kaltura.kmsapplication.playkit.localplayer.BaseControlsView;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;

public interface QuizPlayerControlListener {

    void onPlayPauseControlClick();

    void onSubmitControlClick();

    void onScreenSizeControlClick();

    void onSettingsControlClick();

    void onRootClick();

    void onPrevQuestionControlClick();

    void onNextQuestionControlClick();

    void onSeekBarStateChanged(BaseControlsView.PlayerControlsEvents.ControlsEvent.ButtonClickEvent buttonClickEvent, int value);

    void onDraggingEnd();

    void onQuestionPointClicked(int position);

    KMSQuizData getQuizData();

    void onOpenSlidesClick();
}
