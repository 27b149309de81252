package com.evvania.kaltura.kmsapplication.playkit.quiz.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.plugins.ads.AdEvent;
import com.kaltura.tvplayer.KalturaPlayer;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData;
import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData;
import com.evvania.kaltura.kmsapplication.data.ThumbExpandedCuePointData;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.LocalPlayerPresenterController;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.OnSwitchSourceListener;
import com.evvania.kaltura.kmsapplication.playkit.localplayer.RichMediaController;
import com.evvania.kaltura.kmsapplication.playkit.quiz.QuizConstants;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;

import java.util.ArrayList;
import java.util.List;

/**
 * The quiz's part that does not depend on its views: the questions grouped in clusters (questions
 * within CLUSTERING_PERCENTAGE_THRESHOLD % of the media's length of the cluster's first one are
 * asked together, keyed by that one's second), the player commands, the quiz's start (the welcome,
 * or the result of a submitted quiz) and its result at the end, the submit button over the player once every question has an
 * answer, and the entry's rich media (slides, other sources) while the quiz plays.
 */
public abstract class BaseQuizController implements IQuizController {

    protected final Context mContext;
    protected boolean mIsFullscreen;
    /** True from the start of a quiz not yet submitted until its welcome is continued. */
    protected boolean mIsFirstPlayQuiz;
    protected boolean mIsDragging;
    /** When set, the next new second is not checked for a question (the quiz has just moved there). */
    protected boolean mAllowReachQuestion;
    protected final SparseArray<ArrayList<QuestionCuePoint>> mClusterCuePointsMap = new SparseArray<>();
    protected final List<QuestionCuePoint> mQuestionCuePoints;

    private final KMSQuizData mQuizData;
    private final RichMediaContentData mRichMediaContentData;
    private final IPlayerController mPlayerController;
    private final String mCategoryId;
    private View mContentView;
    private Button mSubmitButton;
    private FrameLayout mRichMediaLayer;
    private RichMediaController mRichMediaController;
    private Integer mOrientationBeforeLock;

    public BaseQuizController(Context context, KMSQuizData quizData, RichMediaContentData richMediaContentData,
                              IPlayerController playerController, String categoryId) {
        mContext = context;
        mQuizData = quizData;
        mRichMediaContentData = richMediaContentData;
        mPlayerController = playerController;
        mCategoryId = categoryId;
        mIsFullscreen = playerController.isFullScreen();
        mQuestionCuePoints = quizData.getQuestionsList();
        // Start times are seconds, in order: with a 600 s media the threshold is 30 s, so
        // questions at 40, 55 and 90 make the clusters 40 (40, 55) and 90 (90).
        int threshold = quizData.getEntry().getDuration() * QuizConstants.CLUSTERING_PERCENTAGE_THRESHOLD / 100;
        int clusterStart = -1;
        for (QuestionCuePoint question : mQuestionCuePoints) {
            int start = question.getStartTime();
            if (clusterStart < 0 || start - clusterStart > threshold) {
                clusterStart = start;
                mClusterCuePointsMap.put(start, new ArrayList<>());
            }
            mClusterCuePointsMap.get(clusterStart).add(question);
        }
    }

    protected abstract void onInit();

    protected abstract void showWelcome();

    protected abstract void showSubmitResult();

    protected abstract void onNextQuestionClicked(int questionCuePointID);

    protected abstract void onPrevQuestionClicked(int questionCuePointID);

    @Override
    public void init(KalturaPlayer player) {
        if (mRichMediaContentData != null) {
            mRichMediaLayer = new FrameLayout(mContext);
            mPlayerController.onAttachView(mRichMediaLayer, true);
            mRichMediaController = new RichMediaController(mRichMediaLayer, mRichMediaContentData, mQuizData.getEntry(), mContext,
                    new RichMediaController.RichMediaControllerListener() {
                        @Override
                        public void onCuePointItemClick(ThumbExpandedCuePointData cuePoint) {
                            Integer startTime = cuePoint.getThumbCuePoint().getStartTime();
                            if (startTime != null) {
                                mPlayerController.seekTo(startTime);
                            }
                        }

                        @Override
                        public void onSwitchSourceClick(RichMediaSourceData clickedSource, OnSwitchSourceListener listener) {
                            mPlayerController.switchToSource(clickedSource, listener);
                        }
                    });
            handleRichMediaControlsVisibility();
        }
        mSubmitButton = new Button(mContext);
        mSubmitButton.setText(R.string.quiz_submit);
        mSubmitButton.setOnClickListener(v -> {
            pausePlayer();
            showSubmitResult();
        });
        mSubmitButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        mPlayerController.onAttachView(mSubmitButton, true);
        onInit();
        handleSubmitButtonVisibility();
        // The quiz starts from its view: the embedded player shows only the entry's thumbnail.
        if (mQuizData.isIsQuizSubmitted()) {
            showSubmitResult();
        } else {
            mIsFirstPlayQuiz = true;
            showWelcome();
        }
    }

    public KMSQuizData getQuizData() {
        return mQuizData;
    }

    protected String getCategoryId() {
        return mCategoryId;
    }

    protected boolean isFullscreen() {
        return mIsFullscreen;
    }

    protected boolean isPlaying() {
        return mPlayerController.isPlaying();
    }

    protected void onAttachContentView(View view) {
        mContentView = view;
        mPlayerController.onAttachView(view, mIsFullscreen);
    }

    protected void onDetachContentView(View view) {
        mPlayerController.onDetachView(view);
        if (view == mContentView) {
            mContentView = null;
        }
    }

    protected void pausePlayer() {
        mPlayerController.pause();
    }

    /**
     * Back to the start, paused (a retake).
     */
    protected void resetPlayer() {
        mPlayerController.seekTo(0);
    }

    protected void replayPlayer() {
        mPlayerController.replay();
    }

    /**
     * Goes on playing after the quiz view, unless the media has ended.
     */
    protected void updatePlayingState() {
        if (!mPlayerController.isPlaybackEndedState()) {
            mPlayerController.play();
        }
    }

    /**
     * A retake starts with no answers: the submit button goes.
     */
    protected void resetSeekBar() {
        handleSubmitButtonVisibility();
    }

    protected void markAnsweredCuePoint(QuestionCuePoint questionCuePoint) {
        handleSubmitButtonVisibility();
    }

    /**
     * The submit button shows once every question has an answer and the quiz is not submitted.
     */
    protected void handleSubmitButtonVisibility() {
        if (mSubmitButton != null) {
            boolean allAnswered = mQuizData.getQuestionAnswerMapping() != null
                    && mQuizData.getQuestionAnswerMapping().size() >= mQuestionCuePoints.size();
            mSubmitButton.setVisibility(allAnswered && !mQuizData.isIsQuizSubmitted() ? View.VISIBLE : View.GONE);
        }
    }

    protected void hideRichMediaComponents() {
        if (mRichMediaLayer != null) {
            mRichMediaController.hideMultiSourceView();
            mRichMediaLayer.setVisibility(View.GONE);
        }
    }

    protected void handleRichMediaControlsVisibility() {
        if (mRichMediaLayer != null) {
            mRichMediaLayer.setVisibility(View.VISIBLE);
            mRichMediaController.showSwitchSourceIconIfNeeded(true);
        }
    }

    /**
     * While the quiz view shows, the screen keeps its orientation; after it, the orientation asked
     * before comes back, unless the player asked for another meanwhile.
     */
    protected void enableRotation(boolean enable) {
        Activity activity = KMSApplication.get().getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (!enable && mOrientationBeforeLock == null) {
            mOrientationBeforeLock = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        } else if (enable && mOrientationBeforeLock != null) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                activity.setRequestedOrientation(mOrientationBeforeLock);
            }
            mOrientationBeforeLock = null;
        }
    }

    @Override
    public void onHandleLayoutChanges(boolean isFullScreen) {
        mIsFullscreen = isFullScreen;
        if (mContentView != null) {
            mPlayerController.onAttachView(mContentView, isFullScreen);
        }
    }

    @Override
    public void onPlaybackPositionChanged(long position, long duration, long bufferPosition) {
        if (mRichMediaController != null) {
            mRichMediaController.updatePlayerProgress(position);
        }
    }

    /**
     * The end shows where the quiz stands.
     */
    @Override
    public void onPlaybackChanged(PlayerEvent.Type playbackType) {
        if (playbackType == PlayerEvent.Type.ENDED) {
            showSubmitResult();
        }
    }

    @Override
    public void onTracksAvailable(PlayerEvent.TracksAvailable tracksAvailable) {
    }

    @Override
    public void onAdEvent(AdEvent.Type adType) {
    }

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
    }

    @Override
    public void onPlayerError(PlayerEvent.Error error) {
    }

    public void onThankYouCompleted() {
        updatePlayingState();
    }

    public void onContinueWelcome() {
        mIsFirstPlayQuiz = false;
        mPlayerController.play();
    }

    /**
     * Plays on from the cluster of the first question still unanswered, which is asked as playback
     * reaches it.
     */
    public void onContinueAlmostDone() {
        for (int i = 0; i < mClusterCuePointsMap.size(); i++) {
            for (QuestionCuePoint question : mClusterCuePointsMap.valueAt(i)) {
                if (mQuizData.getQuestionAnswerMapping() == null || !mQuizData.getQuestionAnswerMapping().containsKey(question)) {
                    mPlayerController.seekTo(mClusterCuePointsMap.keyAt(i) * 1000L);
                    mPlayerController.play();
                    return;
                }
            }
        }
    }

    /**
     * Leaves full screen.
     */
    public void onScreenSizeControlClick() {
        if (mIsFullscreen) {
            mContext.sendBroadcast(new Intent(LocalPlayerPresenterController.ORIENTATION_PORTRAIT));
        }
    }

    @Override
    public void onDestroy() {
        enableRotation(true);
        if (mSubmitButton != null) {
            mPlayerController.onDetachView(mSubmitButton);
        }
        if (mRichMediaLayer != null) {
            mRichMediaController.stopAndInvalidateFetcherTimerIfNeeded();
            mPlayerController.onDetachView(mRichMediaLayer);
        }
    }
}
