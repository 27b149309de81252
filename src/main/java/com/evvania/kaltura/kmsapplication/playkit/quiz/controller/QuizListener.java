/*
 * Callbacks the quiz views use to reach their controller: answering, skipping, moving within a
 * cluster, submit, retake, review, hints and info-view continue actions. It also gives access to
 * the quiz data and the current question index. QuizController implements it and hands itself to
 * its container.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz.controller;

import com.kaltura.client.types.OptionalAnswer;
import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.kaltura.kmsapplication.playkit.quiz.views.info.BaseInfoView;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;

public interface QuizListener {

    void onQuestionAnswered(QuestionCuePoint question, boolean isFromServer, boolean changeState);

    void onMinimizeClicked();

    void onThankYouCompleted();

    void continuePlayingQuiz();

    void onSubmitClicked();

    void onReviewClicked();

    void showHint();

    void closeHint();

    void onContinueClicked(BaseInfoView.Type type);

    void makeQuestionAsAnswered(QuestionCuePoint questionCuePoint, OptionalAnswer optionalAnswer, String answer);

    void onSkipClicked();

    int getCurrentQuestionIndex();

    void showNextQuestionInCluster();

    void showPrevQuestionInCluster();

    KMSQuizData getQuizData();

    void onRetakeQuizClicked();
}
