/*
 * Runs an in-video quiz on top of the player. Playback position updates are turned into whole
 * seconds and looked up in the base class's cluster map. When a cluster is found, the player
 * pauses and the container view steps through that cluster's questions. Answers go to the KMS quiz
 * controller and are stored in the quiz data's question-to-answer mapping, then either advance the
 * cluster or resume playback after a delay. Submit and retake call the same controller, and view
 * work from their callbacks is posted to a main-looper handler. Every show or hide of the
 * container goes through toggleQuizViewVisibility, which remembers the last fullscreen visibility
 * so layout changes and phone calls can restore it.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.kaltura.client.enums.QuestionType;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.OptionalAnswer;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.UserEntry;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.LocalPlayerPresenterController;
import com.evvania.kaltura.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.kaltura.kmsapplication.playkit.quiz.views.QuizViewContainer;
import com.evvania.kaltura.kmsapplication.playkit.quiz.views.info.BaseInfoView;
import com.evvania.kaltura.kmsapplication.utils.XAPIManager;
import com.evvania.kaltura.kmssdk.Controllers.KMSQuizController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds at most one QuizViewContainer at a time. It is null before onInit and after onDestroy, and
 * most methods here do nothing while it is null.
 */
public class QuizController extends BaseQuizController implements QuizListener {

    /**
     * Questions that share the cue-point second now being shown, or null when the last lookup
     * found none.
     */
    private ArrayList<QuestionCuePoint> mCurrentQuizCluster;
    /**
     * Last second handled by onPlaybackPositionChanged, so each second triggers at most one
     * lookup; -1 means no second has been handled yet.
     */
    private long mLastPlaybackPosition = -1;
    /**
     * Position inside mCurrentQuizCluster of the question on screen; callers set it before calling
     * questionReached.
     */
    private int mCurrentQuestionIndexInCluster = -1;
    private int mCurrentPlaybackPosition;
    /**
     * Position in mQuestionCuePoints of the question on screen, returned by
     * getCurrentQuestionIndex; set to -1 when review starts.
     */
    private int mCurrentQuestionIndex = -1;
    /**
     * Recorded only while fullscreen or on the first quiz play, and read by onHandleLayoutChanges
     * to decide whether the quiz comes back.
     */
    private int mLastFullscreenQuizVisibility = View.GONE;

    /**
     * Main-thread handler used for view changes made from quiz-controller callbacks and for the
     * delayed resume after an answer.
     */
    private Handler mUiHandler;

    private QuizViewContainer mQuizViewContainer;
    /**
     * Both telephony fields are kept so the same listener can be unregistered in reset and
     * onDestroy.
     */
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;
    /**
     * True while a call has hidden a quiz that was visible; cleared when the call state returns to
     * idle.
     */
    private boolean mIncomingCall;
    /**
     * Set once a submission succeeds, so Done on the SUBMITTED view leads to THANK_YOU instead of
     * resuming playback.
     */
    private boolean mIsShowThanksView;

    public QuizController(Context context, KMSQuizData quizData, RichMediaContentData richMediaContentData,
                          IPlayerController playerController, String categoryId) {
        super(context, quizData, richMediaContentData, playerController, categoryId);
        // Created here, not in onInit, so the same handler outlives the container rebuild that
        // reset performs.
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onInit() {
        // Builds a fresh container, attaches it hidden and starts listening for call state; reset
        // calls this again after dropping the old container.
        mQuizViewContainer = new QuizViewContainer(mContext);
        mQuizViewContainer.init(this);
        onAttachContentView(mQuizViewContainer);
        toggleQuizViewVisibility(false);

        callStateListener();
    }

    private void callStateListener() {
        mTelephonyManager = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Only a call that hid a showing quiz restores it, so an idle state after a
                    // call that found no quiz showing leaves visibility alone.
                    if (mIncomingCall) {
                        mIncomingCall = false;
                        toggleQuizViewVisibility(isFullscreen());
                    }
                } else if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    // The or-assignment keeps the flag set across ringing followed by off-hook,
                    // even though the first event already hid the quiz.
                    mIncomingCall |= mQuizViewContainer != null && mQuizViewContainer.getVisibility() == View.VISIBLE;
                    toggleQuizViewVisibility(false);
                    Intent intent = new Intent();
                    // Broadcasts the portrait-orientation action so the player leaves fullscreen
                    // during the call.
                    intent.setAction(LocalPlayerPresenterController.ORIENTATION_PORTRAIT);
                    mContext.sendBroadcast(intent);
                }
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void reset() {
        if (mQuizViewContainer != null) {
            // Runs on the main thread because reset is reached from the retake callback; the
            // loading indicator shown by onRetakeQuizClicked is hidden here.
            mUiHandler.post(() -> {
                mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
                pausePlayer();
                resetSeekBar();
                onDetachContentView(mQuizViewContainer);
                // Cleared before onInit, which creates, attaches and hides a fresh container and
                // listens for calls again.
                mQuizViewContainer = null;
                // The old listener is dropped before onInit registers a new one; otherwise both
                // would stay registered and react to each call.
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                onInit();
                resetPlayer();
                handleSubmitButtonVisibility();
            });
        }
    }

    private void toggleQuizViewVisibility(boolean visible) {
        if (mQuizViewContainer != null) {
            if (visible) {
                // Showing hides the rich-media parts, blocks rotation and makes the activity's
                // additional content view visible, since the quiz appears in that area.
                hideRichMediaComponents();
                mQuizViewContainer.setVisibility(View.VISIBLE);
                enableRotation(false);

                KMSActivity activity = KMSApplication.get().getCurrentActivity();

                if (activity != null) {
                    View additionalContentView = activity.getAdditionalContentView();

                    if (additionalContentView != null &&
                            additionalContentView.getVisibility() != View.VISIBLE) {
                        additionalContentView.setVisibility(View.VISIBLE);
                    }
                }

            } else {
                // Hiding restores the rich-media controls and allows rotation again.
                handleRichMediaControlsVisibility();
                mQuizViewContainer.setVisibility(View.GONE);
                enableRotation(true);
            }
            // Only fullscreen or first-play changes are recorded, so hiding the quiz in the inline
            // layout does not erase a visibility remembered from fullscreen.
            if (mIsFullscreen || mIsFirstPlayQuiz) {
                mLastFullscreenQuizVisibility = mQuizViewContainer.getVisibility();
            }
        }
    }

    @Override
    public void updateViewStates(boolean isFullScreen) {
        // Re-attaches the container to the current content area before the layout pass.
        onAttachContentView(mQuizViewContainer);
        onHandleLayoutChanges(isFullScreen);
    }

    @Override
    protected void showWelcome() {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.showInfoView(BaseInfoView.Type.WELCOME);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void showHint() {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.showInfoView(BaseInfoView.Type.HINT);
        }
    }

    @Override
    public void closeHint() {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.closeHint();
        }
    }

    @Override
    public void onHandleLayoutChanges(boolean isFullScreen) {
        super.onHandleLayoutChanges(isFullScreen);
        if (mQuizViewContainer != null) {
            // With isFullScreen false the quiz is always hidden; with true it comes back only if
            // it was visible the last time it was recorded.
            toggleQuizViewVisibility(isFullScreen && mLastFullscreenQuizVisibility == View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackPositionChanged(long position, long duration, long bufferingPosition) {
        super.onPlaybackPositionChanged(position, duration, bufferingPosition);
        // position is in milliseconds, cue point clusters are keyed by seconds
        mCurrentPlaybackPosition = (int) position / 1000;

        // Skips while the seek bar is dragged, while paused, or when the second has not changed
        // since the last handled one.
        if (mIsDragging || mLastPlaybackPosition == mCurrentPlaybackPosition || !isPlaying()) {
            return;
        }

        // mAllowReachQuestion comes from the base class: when set, one new second passes with no
        // lookup, and the flag clears itself.
        if (!mAllowReachQuestion) {
            mCurrentQuestionIndexInCluster = 0;
            questionReached();
        } else {
            mAllowReachQuestion = false;
        }

        // Recorded even when the lookup was skipped, so that second is not checked again.
        mLastPlaybackPosition = mCurrentPlaybackPosition;
    }

    private void questionReached() {
        // Re-reads the cluster at mCurrentPlaybackPosition, so in-cluster navigation depends on
        // that value not moving after the cluster was reached.
        mCurrentQuizCluster = mClusterCuePointsMap.get(mCurrentPlaybackPosition, null);
        if (mCurrentQuizCluster != null && mQuizViewContainer != null) {
            pausePlayer();
            // mCurrentQuestionIndexInCluster must be inside the cluster; indexOf turns the
            // question into its position in the full list.
            mCurrentQuestionIndex = mQuestionCuePoints.indexOf(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster));
            mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            calcNavigationQuestionInCluster();
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void onSkipClicked() {
        // Skipping moves to the next question in the cluster, or hides the quiz and resumes
        // playback once the cluster is finished.
        boolean hasNextQuestionInCluster = hasNextQuestionInCluster();
        if (hasNextQuestionInCluster) {
            mCurrentQuestionIndexInCluster++;
            questionReached();
        } else {
            continuePlayingQuiz();
        }
    }

    private boolean hasNextQuestionInCluster() {
        // For example, a cluster of 3 at position 1 has a next question (2 < 3), but at position 2
        // it has none.
        return mCurrentQuizCluster != null && mCurrentQuestionIndexInCluster + 1 < mCurrentQuizCluster.size();
    }

    @Override
    public void onQuestionAnswered(QuestionCuePoint question, boolean isFromServer, boolean changeState) {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
            if (changeState) {
                // changeState is true only when a first answer was added, not when an existing
                // answer was updated.
                markAnsweredCuePoint(question);
            }
            if (question.getQuestionType().equals(QuestionType.OPEN_QUESTION)) {
                // An open question is shown again instead of moving on.
                mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            } else {
                boolean hasNextQuestionInCluster = hasNextQuestionInCluster();
                if (hasNextQuestionInCluster) {
                    mCurrentQuestionIndexInCluster++;
                    questionReached();
                } else {
                    // After the last question of a cluster, playback resumes only after
                    // ANSWER_QUIZ_DELAY, leaving the answered state on screen for that time.
                    mUiHandler.postDelayed(this::continuePlayingQuiz, QuizConstants.ANSWER_QUIZ_DELAY);
                }
            }
        }
    }

    @Override
    public void continuePlayingQuiz() {
        toggleQuizViewVisibility(false);
        // The base class decides from the current state whether playback resumes.
        updatePlayingState();
    }

    @Override
    public void onThankYouCompleted() {
        super.onThankYouCompleted();
        mIsShowThanksView = false;
        toggleQuizViewVisibility(false);
    }

    @Override
    public void onReviewClicked() {
        // Clearing the index makes getCurrentQuestionIndex report no current question while the
        // video replays.
        mCurrentQuestionIndex = -1;
        toggleQuizViewVisibility(false);
        replayPlayer();
    }

    @Override
    public void onSubmitClicked() {
        KMSQuizController quizController = KMS.getInstance(mContext).getQuizController();
        // Submits the current user entry by its id, and all results arrive through the listener
        // below.
        quizController.submitQuiz(getQuizData().getUserEntry().getId(), new KMSQuizController.SubmitQuizListener() {
            @Override
            public void onQuizSubmission(final UserEntry entry) {
                if (mQuizViewContainer != null) {
                    // The bookkeeping runs inside submitCompleted's callback, after the container
                    // has handled the submit result.
                    mUiHandler.post(() -> mQuizViewContainer.submitCompleted(() -> {
                        // The returned entry is cast to QuizUserEntry, and its score and the entry
                        // itself replace the stored ones.
                        QuizUserEntry quizUserEntry = (QuizUserEntry) entry;
                        Double score = quizUserEntry.getScore();
                        getQuizData().setScore(score);
                        getQuizData().setUserEntry(quizUserEntry);
                        List<UserEntry> updatedList = getQuizData().getUserEntries();
                        if (updatedList != null) {
                            // Replaces the first stored entry with the same id; if none matches,
                            // the list is left unchanged, and a missing list is replaced by a new
                            // one-entry list.
                            for (int i = 0; i < updatedList.size(); i++) {
                                if (updatedList.get(i).getId().equals(quizUserEntry.getId())) {
                                    updatedList.set(i, quizUserEntry);
                                    break;
                                }
                            }
                        } else {
                            updatedList = new ArrayList<>();
                            updatedList.add(quizUserEntry);
                        }
                        getQuizData().setUserEntries(updatedList);

                        Quiz quiz = getQuizData().getQuiz();

                        // When the quiz hides the grade or the correct answers after submission,
                        // no answers are fetched and SUBMITTED is shown at once.
                        if (!quiz.getShowGradeAfterSubmission() || !quiz.getShowCorrectAfterSubmission()) {
                            mUiHandler.post(() -> {
                                mIsShowThanksView = true;
                                getQuizData().setIsQuizSubmitted(true);
                                mQuizViewContainer.showInfoView(BaseInfoView.Type.SUBMITTED);
                                handleSubmitButtonVisibility();
                                toggleQuizViewVisibility(true);
                            });
                            return;
                        }

                        // Otherwise the answer cue points for this user entry are fetched, so the
                        // question-to-answer mapping can be rebuilt before SUBMITTED is shown.
                        quizController.getQuizAnswersCuePoint(getQuizData().getEntry().getId(),
                                String.valueOf(getQuizData().getUserEntry().getId()),
                                new KMSQuizController.GetQuizAnswerListener() {
                                    @Override
                                    public void onGetQuizAnswersCuePoints(List<CuePoint> quizAnswerCuePoints) {

                                        // Rebuilds the mapping from the server's answer cue
                                        // points, matched against mQuestionCuePoints.
                                        getQuizData().createUserQuestionAnswersMapping(mQuestionCuePoints, quizAnswerCuePoints);

                                        getQuizData().setIsQuizSubmitted(true);
                                        mUiHandler.post(() -> {
                                            mIsShowThanksView = true;
                                            mQuizViewContainer.showInfoView(BaseInfoView.Type.SUBMITTED);
                                            handleSubmitButtonVisibility();
                                            toggleQuizViewVisibility(true);
                                        });
                                    }

                                    @Override
                                    public void onGetQuizAnswersCuePointsFailed() {
                                        // On this path only a toast is shown; the submitted flag
                                        // and the thanks-view flag are left unchanged.
                                        mUiHandler.post(() -> Toast.makeText(mContext,
                                                R.string.failed_to_load_data, Toast.LENGTH_SHORT).show());
                                    }
                                });
                    }));
                }

                // The xAPI submit event is sent right after success, whether or not the container
                // exists, and only when the entry id and user entry are present.
                if (getQuizData() != null && getQuizData().getEntry() != null && getQuizData().getEntry().getId() != null &&
                        getQuizData().getUserEntry() != null) {
                    XAPIManager.INSTANCE.sendQuizSubmitEvent(getQuizData().getEntry().getId(),
                            getQuizData().getUserEntry().getId().toString(), getCategoryId());
                }
            }

            @Override
            public void onQuizSubmissionFailed() {
                if (mQuizViewContainer != null) {
                    // The container reports the failure; the quiz data is not changed.
                    mUiHandler.post(() -> mQuizViewContainer.submitFailed());
                }
            }
        });
    }

    @Override
    public void onRetakeQuizClicked() {
        if (mQuizViewContainer != null) {
            // The loading indicator stays up until reset or the failure callback hides it.
            mQuizViewContainer.setLoadingProgressVisibility(View.VISIBLE);
        }
        KMSQuizController quizController = KMS.getInstance(mContext).getQuizController();
        // Creates a new quiz user entry for the same media entry and user.
        quizController.createQuizUserEntry(getQuizData().getEntry().getId(),
                getQuizData().getUserEntry().getUserId(), new KMSQuizController.CreateQuizUserEntryListener() {
                    @Override
                    public void onCreateQuizUserEntry(UserEntry userEntry) {
                        KMSQuizData quizData = getQuizData();
                        quizData.setIsQuizSubmitted(false);
                        List<UserEntry> userQuizEntries = quizData.getUserEntries();
                        if (userQuizEntries == null) {
                            userQuizEntries = new ArrayList<>();
                        }
                        // The new entry is appended, becomes the current one, and answers and the
                        // submitted flag are cleared before reset rebuilds the views.
                        userQuizEntries.add(userEntry);
                        quizData.setUserEntries(userQuizEntries);
                        quizData.setUserEntry((QuizUserEntry) userEntry);
                        quizData.clearAnswersMap();
                        reset();
                    }

                    @Override
                    public void onCreateQuizUserEntryFailed() {
                        mUiHandler.post(() -> {
                            if (mQuizViewContainer != null) {
                                mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
                            }
                            Toast.makeText(mContext, R.string.failed_to_load_data, Toast.LENGTH_SHORT).show();
                        });
                    }
                });
    }

    @Override
    protected void showSubmitResult() {
        Map<QuestionCuePoint, AnswerCuePoint> answeredQuestions = getQuizData().getQuestionAnswerMapping();

        BaseInfoView.Type submitStatus;
        // Only the counts are compared: with 5 questions and 4 answers the result is ALMOST_DONE;
        // with all 5 answered, it is SUBMITTED if the quiz was submitted, else COMPLETED.
        if (mQuestionCuePoints.size() != answeredQuestions.size()) {
            submitStatus = BaseInfoView.Type.ALMOST_DONE;
        } else if (getQuizData().isIsQuizSubmitted()) {
            submitStatus = BaseInfoView.Type.SUBMITTED;
        } else {
            submitStatus = BaseInfoView.Type.COMPLETED;
        }
        if (mQuizViewContainer != null) {
            mQuizViewContainer.showInfoView(submitStatus);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void onContinueClicked(BaseInfoView.Type type) {
        // Only WELCOME, ALMOST_DONE and SUBMITTED are handled; any other type does nothing.
        switch (type) {
            case WELCOME:
                onContinueWelcome();
                break;
            case ALMOST_DONE:
                onContinueAlmostDone();
                break;
            case SUBMITTED:
                onSubmittedDoneClicked();
                break;
        }
    }

    @Override
    public void onMinimizeClicked() {
        onScreenSizeControlClick();
    }

    @Override
    protected void onNextQuestionClicked(int questionCuePointID) {
        // The question cue point id is used as the key into the cluster map; a key with no cluster
        // does nothing.
        mCurrentQuizCluster = mClusterCuePointsMap.get(questionCuePointID, null);
        if (mCurrentQuizCluster != null && mQuizViewContainer != null) {
            // Moving forward starts at the first question of the target cluster.
            mCurrentQuestionIndexInCluster = 0;
            mCurrentQuestionIndex = mQuestionCuePoints.indexOf(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster));
            calcNavigationQuestionInCluster();
            mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    protected void onPrevQuestionClicked(int questionCuePointID) {
        mCurrentQuizCluster = mClusterCuePointsMap.get(questionCuePointID, null);
        if (mCurrentQuizCluster != null && mQuizViewContainer != null) {
            // Moving backward starts at the last question of the target cluster, so stepping back
            // goes through it in reverse.
            mCurrentQuestionIndexInCluster = mCurrentQuizCluster.size() - 1;
            mCurrentQuestionIndex = mQuestionCuePoints.indexOf(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster));
            calcNavigationQuestionInCluster();
            mQuizViewContainer.showQuestionView(mCurrentQuestionIndex);
            toggleQuizViewVisibility(true);
        }
    }

    @Override
    public void showNextQuestionInCluster() {
        // No bounds check happens here; the new position must exist in the cluster before
        // questionReached reads it.
        mCurrentQuestionIndexInCluster++;
        questionReached();
    }

    @Override
    public void showPrevQuestionInCluster() {
        // As with moving forward, the position must stay at or above 0.
        mCurrentQuestionIndexInCluster--;
        questionReached();
    }

    @Override
    public void onContinueWelcome() {
        super.onContinueWelcome();
        toggleQuizViewVisibility(false);
    }

    @Override
    public void onContinueAlmostDone() {
        super.onContinueAlmostDone();
        toggleQuizViewVisibility(false);
    }

    private void onSubmittedDoneClicked() {
        // After a successful submission, Done shows THANK_YOU, and onThankYouCompleted later hides
        // the quiz; otherwise playback resumes.
        if (mIsShowThanksView && mQuizViewContainer != null) {
            mQuizViewContainer.showInfoView(BaseInfoView.Type.THANK_YOU);
        } else {
            continuePlayingQuiz();
        }
    }

    @Override
    public int getCurrentQuestionIndex() {
        return mCurrentQuestionIndex;
    }

    @Override
    public void makeQuestionAsAnswered(QuestionCuePoint questionCuePoint, OptionalAnswer optionalAnswer, String answer) {
        // Shows the loading indicator, which onQuestionAnswered or answerFailed hides when the
        // request ends.
        if (mQuizViewContainer != null) {
            mQuizViewContainer.setLoadingProgressVisibility(View.VISIBLE);
            sendAnswer(questionCuePoint, optionalAnswer, answer);
        }
    }

    private void sendAnswer(QuestionCuePoint questionCuePoint, OptionalAnswer optionalAnswer, String answer) {
        KMSQuizController quizController = KMS.getInstance(mContext).getQuizController();
        QuizUserEntry userEntry = getQuizData().getUserEntry();
        // optionalAnswer is dereferenced here, so it must not be null.
        String optionalAnswerKey = optionalAnswer.getKey();
        Map<QuestionCuePoint, AnswerCuePoint> questionAnswerMap = getQuizData().getQuestionAnswerMapping();
        // A question's first answer adds a new answer cue point; later answers update the stored
        // one by its id.
        if (!questionAnswerMap.containsKey(questionCuePoint)) {
            quizController.addQuizAnswerCuePoint(getQuizData().getEntry().getId(),
                    userEntry.getUserId(), optionalAnswerKey, answer,
                    questionCuePoint.getId(), userEntry.getId(),
                    questionCuePoint.getQuestionType() == QuestionType.REFLECTION_POINT,
                    new KMSQuizController.AddAnswerListener() {

                        @Override
                        public void onAnswerAddComplete(AnswerCuePoint answerCuePoint, boolean isFromServer) {
                            onAnswerComplete(answerCuePoint, isFromServer, questionCuePoint, true);
                        }

                        @Override
                        public void onAnswerAddFailed() {
                            answerFailed(questionCuePoint);
                        }
                    });
        } else {
            AnswerCuePoint answerCuePoint = questionAnswerMap.get(questionCuePoint);
            quizController.updateQuizAnswerCuePoint(answerCuePoint.getId(),
                    getQuizData().getEntry().getId(), userEntry.getUserId(), optionalAnswerKey, answer,
                    questionCuePoint.getId(), userEntry.getId(),
                    questionCuePoint.getQuestionType() == QuestionType.REFLECTION_POINT,
                    new KMSQuizController.UpdateAnswerListener() {

                        @Override
                        public void onAnswerUpdateComplete(AnswerCuePoint answerCuePoint, boolean isFromServer) {
                            onAnswerComplete(answerCuePoint, isFromServer, questionCuePoint, false);
                        }

                        @Override
                        public void onAnswerUpdateFailed() {
                            answerFailed(questionCuePoint);
                        }
                    });
        }
    }

    private void onAnswerComplete(AnswerCuePoint answerCuePoint, boolean isFromServer, QuestionCuePoint questionCuePoint, boolean changeState) {
        // The mapping is updated on the callback's thread before the UI step is posted, so
        // navigation computed afterwards counts this question as answered.
        getQuizData().getQuestionAnswerMapping().put(questionCuePoint, answerCuePoint);
        mUiHandler.post(() -> onQuestionAnswered(questionCuePoint, isFromServer, changeState));
    }

    private void answerFailed(QuestionCuePoint questionCuePoint) {
        if (mQuizViewContainer != null) {
            mUiHandler.post(() -> {
                mQuizViewContainer.setLoadingProgressVisibility(View.GONE);
                // Clears the answer mark in the view and refreshes the submit button; a reflection
                // point also resumes playback, since it has nothing to retry on screen.
                mQuizViewContainer.unmarkedAnswer(questionCuePoint);
                handleSubmitButtonVisibility();
                if (questionCuePoint.getQuestionType() == QuestionType.REFLECTION_POINT) {
                    continuePlayingQuiz();
                }
                Toast.makeText(mContext, R.string.ivq_failed_applying_answer, Toast.LENGTH_SHORT).show();
            });
        }
    }

    private void calcNavigationQuestionInCluster() {
        if (mQuizViewContainer != null) {
            // -1 means no button for that direction, which is what single-question clusters and
            // the cluster ends get.
            int nextQuestionIndex = -1;
            int prevQuestionIndex = -1;
            if (mCurrentQuizCluster != null && mCurrentQuizCluster.size() > 1) {

                // the next question is reachable when skipping is allowed or the current one is answered
                if ((mCurrentQuestionIndexInCluster + 1 < mCurrentQuizCluster.size()) &&
                        (getQuizData().isCanSkip() ||
                                (getQuizData().getQuestionAnswerMapping() != null &&
                                        getQuizData().getQuestionAnswerMapping().containsKey(mCurrentQuizCluster.get(mCurrentQuestionIndexInCluster))))) {
                    // Both results are one above the neighbours' list positions: with
                    // mCurrentQuestionIndex 3, next is 5 (position 4 plus one) and prev is 3
                    // (position 2 plus one).
                    nextQuestionIndex = mCurrentQuestionIndex + 2;
                }

                if (mCurrentQuestionIndexInCluster - 1 >= 0) {
                    prevQuestionIndex = mCurrentQuestionIndex;
                }
            }
            mQuizViewContainer.handleClusterNavigation(nextQuestionIndex, prevQuestionIndex);
        }
    }

    @Override
    public void onPermissionChanged() {
        if (mQuizViewContainer != null) {
            mQuizViewContainer.onPermissionChanged();
        }
    }

    @Override
    public void onScreenSizeControlClick() {
        // Hiding first records GONE if fullscreen is still set, so returning to fullscreen later
        // does not bring the quiz back.
        toggleQuizViewVisibility(false);
        super.onScreenSizeControlClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches and drops the container; the telephony manager is checked because it is only
        // set once onInit has run.
        if (mQuizViewContainer != null) {
            onDetachContentView(mQuizViewContainer);
            mQuizViewContainer = null;
        }
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

}
