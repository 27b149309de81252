/*
 * Renders the quiz inside the player as a full-size dark overlay whose content area holds either
 * one question screen or one BaseInfoView, and each switch replaces whatever was there. Every user
 * action goes to the QuizListener set in init, which also supplies the quiz data each screen is
 * built from, so init has to run before any show call or click. The container remembers the index
 * of the question on screen and its cluster navigation numbers, so closing a hint, a failed answer
 * or a repeated show redraws the same question with the same next and previous buttons. A PDF
 * download the system refuses is remembered and tried again when onPermissionChanged is called.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz.views;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kaltura.client.enums.QuestionType;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.OptionalAnswer;
import com.kaltura.client.types.QuestionCuePoint;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.kaltura.kmsapplication.playkit.quiz.views.info.BaseInfoView;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;

/**
 * The quiz's view: a question with its answers, or one of the info screens, over a dark shade,
 * with a minimize button and a loading indicator. What the user does goes to the QuizListener.
 */
public class QuizViewContainer extends FrameLayout {

    private final ViewGroup mContent;
    private final View mLoading;
    private final View mMinimize;
    private QuizListener mListener;
    /**
     * Index into the quiz's question list of the question last shown, -1 until one is; closeHint
     * and unmarkedAnswer depend on it.
     */
    private int mQuestionIndex = -1;
    /**
     * Cluster navigation numbers kept across redraws of the same question and cleared when another
     * question is shown; -1 hides the matching button.
     */
    private int mNextQuestion = -1;
    private int mPrevQuestion = -1;
    /**
     * Set when the last download attempt threw, so onPermissionChanged knows whether to try again.
     */
    private boolean mPendingDownload;

    public QuizViewContainer(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // An alpha of 230 out of 255 leaves the player faintly visible under the quiz.
        setBackgroundColor(Color.argb(230, 0, 0, 0));
        // The quiz takes every touch over the player.
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.quiz_view_container, this);
        mContent = findViewById(R.id.quiz_content);
        mLoading = findViewById(R.id.quiz_loading);
        mMinimize = findViewById(R.id.quiz_minimize);
        // The listener is looked up at click time, so the click reaches whichever listener init
        // last set.
        mMinimize.setOnClickListener(v -> mListener.onMinimizeClicked());
    }

    /**
     * Minimizing leaves full screen, so it is offered over the player, not under it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        KMSActivity activity = KMSApplication.get().getCurrentActivity();
        // Hidden only when this view's direct parent is the current activity's additional content
        // view; with no current activity it shows.
        mMinimize.setVisibility(activity != null && getParent() == activity.getAdditionalContentView() ? GONE : VISIBLE);
    }

    public void init(QuizListener listener) {
        mListener = listener;
    }

    public void setLoadingProgressVisibility(int visibility) {
        mLoading.setVisibility(visibility);
    }

    public void showInfoView(BaseInfoView.Type type) {
        BaseInfoView infoView = new BaseInfoView(getContext());
        // The info screen replaces any question or earlier info screen, while mQuestionIndex is
        // kept so a hint can lead back to its question.
        mContent.removeAllViews();
        mContent.addView(infoView);
        // The download is handed over as a Runnable, so the info screen can start it without
        // knowing about DownloadManager.
        infoView.show(type, mListener, this::downloadPdf);
    }

    /**
     * Back from the hint to its question.
     */
    public void closeHint() {
        // With no question shown yet there is nothing to go back to.
        if (mQuestionIndex >= 0) {
            showQuestionView(mQuestionIndex);
        }
    }

    /**
     * Shows the question at index of the quiz's questions, with its answer when it has one. An
     * answer can change until the quiz is submitted, where the quiz allows updates.
     */
    public void showQuestionView(int index) {
        KMSQuizData data = mListener.getQuizData();
        QuestionCuePoint question = data.getQuestionsList().get(index);
        // Moving to another question drops the old cluster buttons; redrawing the same one keeps
        // them, so the handleClusterNavigation call at the end restores them.
        if (index != mQuestionIndex) {
            mNextQuestion = -1;
            mPrevQuestion = -1;
        }
        mQuestionIndex = index;
        mContent.removeAllViews();
        // With attachToRoot true, inflate returns mContent itself, so the lookups below search the
        // whole content area.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.quiz_question_layout, mContent, true);
        ((TextView) view.findViewById(R.id.question_number)).setText(getContext().getString(R.string.quiz_question_number, index + 1, data.getQuestionsList().size()));
        ((TextView) view.findViewById(R.id.question_text)).setText(question.getQuestion());
        AnswerCuePoint answer = data.getQuestionAnswerMapping() == null ? null : data.getQuestionAnswerMapping().get(question);
        // A question is read-only once the quiz is submitted, or once it has an answer and the
        // quiz does not allow updates; a null allowAnswerUpdate counts as not allowed.
        boolean locked = data.isIsQuizSubmitted() || (answer != null && !Boolean.TRUE.equals(data.getQuiz().getAllowAnswerUpdate()));
        QuestionType type = question.getQuestionType();
        Button save = view.findViewById(R.id.question_save);
        // Save stays hidden for multiple-choice questions, whose answer buttons send the answer
        // directly.
        save.setVisibility(GONE);
        if (type == QuestionType.OPEN_QUESTION || type == QuestionType.FILL_IN_BLANK) {
            EditText openAnswer = view.findViewById(R.id.open_answer);
            openAnswer.setVisibility(VISIBLE);
            openAnswer.setEnabled(!locked);
            openAnswer.setText(answer == null ? "" : answer.getOpenAnswer());
            save.setVisibility(locked ? GONE : VISIBLE);
            save.setOnClickListener(v -> {
                // An empty field sends nothing.
                if (openAnswer.getText().length() > 0) {
                    // The typed text travels as the third argument, alongside an empty
                    // OptionalAnswer.
                    mListener.makeQuestionAsAnswered(question, new OptionalAnswer(), openAnswer.getText().toString());
                }
            });
        } else if (type == QuestionType.REFLECTION_POINT) {
            // A reflection point only needs acknowledging once: save shows until it has an answer,
            // and the acknowledgement carries neither an option nor text.
            save.setVisibility(answer == null ? VISIBLE : GONE);
            save.setOnClickListener(v -> mListener.makeQuestionAsAnswered(question, new OptionalAnswer(), null));
        } else if (question.getOptionalAnswers() != null) {
            LinearLayout answers = view.findViewById(R.id.answers_container);
            for (OptionalAnswer option : question.getOptionalAnswers()) {
                Button button = new Button(getContext());
                button.setAllCaps(false);
                button.setText(option.getText());
                button.setEnabled(!locked);
                // The chosen option is found by matching its key with the stored answer's key; an
                // option with no key is never highlighted.
                if (answer != null && option.getKey() != null && option.getKey().equals(answer.getAnswerKey())) {
                    button.setBackgroundColor(Utils.getAppColor(getContext()));
                }
                button.setOnClickListener(v -> mListener.makeQuestionAsAnswered(question, option, null));
                answers.addView(button);
            }
        }
        View hint = view.findViewById(R.id.question_hint);
        hint.setVisibility(question.getHint() == null || question.getHint().isEmpty() ? GONE : VISIBLE);
        hint.setOnClickListener(v -> mListener.showHint());
        View skip = view.findViewById(R.id.question_skip);
        // Skip shows when the quiz allows skipping, or when the question is already answered or
        // locked, since then nothing is left to do on it.
        skip.setVisibility(data.isCanSkip() || answer != null || locked ? VISIBLE : GONE);
        skip.setOnClickListener(v -> mListener.onSkipClicked());
        view.findViewById(R.id.question_prev).setOnClickListener(v -> mListener.showPrevQuestionInCluster());
        view.findViewById(R.id.question_next).setOnClickListener(v -> mListener.showNextQuestionInCluster());
        // Applies the stored cluster numbers to the freshly inflated buttons; after a change of
        // question both are -1 and both buttons are hidden.
        handleClusterNavigation(mNextQuestion, mPrevQuestion);
    }

    /**
     * The numbers (from one) of the cluster's next and previous questions; -1 hides the button.
     */
    public void handleClusterNavigation(int nextQuestion, int prevQuestion) {
        mNextQuestion = nextQuestion;
        mPrevQuestion = prevQuestion;
        Button next = mContent.findViewById(R.id.question_next);
        Button prev = mContent.findViewById(R.id.question_prev);
        // The buttons exist only while a question screen shows; over an info screen the numbers
        // are only stored for the next redraw.
        if (next != null && prev != null) {
            next.setVisibility(nextQuestion < 0 ? GONE : VISIBLE);
            // The label is set even when hidden; for example nextQuestion 3 puts 3 into the next
            // button's text.
            next.setText(getContext().getString(R.string.quiz_next_question, nextQuestion));
            prev.setVisibility(prevQuestion < 0 ? GONE : VISIBLE);
            prev.setText(getContext().getString(R.string.quiz_prev_question, prevQuestion));
        }
    }

    /**
     * After a failed answer the question shows again as it stands.
     */
    public void unmarkedAnswer(QuestionCuePoint questionCuePoint) {
        // Identity comparison: the question is redrawn only when the failed one is the very
        // question on screen.
        if (mQuestionIndex >= 0 && mListener.getQuizData().getQuestionsList().get(mQuestionIndex) == questionCuePoint) {
            showQuestionView(mQuestionIndex);
        }
    }

    public void submitCompleted(Runnable onCompleted) {
        mLoading.setVisibility(GONE);
        // The caller decides what follows a successful submission, and it runs after the loading
        // indicator is hidden.
        onCompleted.run();
    }

    public void submitFailed() {
        mLoading.setVisibility(GONE);
        Toast.makeText(getContext(), R.string.quiz_submit_failed, Toast.LENGTH_SHORT).show();
        // Back to the completed screen, whose submit button is enabled again, so the user can
        // retry.
        showInfoView(BaseInfoView.Type.COMPLETED);
    }

    /**
     * A download that storage refused is tried again.
     */
    public void onPermissionChanged() {
        if (mPendingDownload) {
            downloadPdf();
        }
    }

    /**
     * The system download manager saves the questions' PDF in Downloads; when it is done, the quiz
     * plugin opens it.
     */
    private void downloadPdf() {
        KMSQuizData data = mListener.getQuizData();
        try {
            // Saved in the public Downloads folder under the entry id plus .pdf, with the entry
            // name as the notification title.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(data.getPdfUrl()))
                    .setTitle(data.getEntry().getName())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, data.getEntry().getId() + ".pdf");
            ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            // Cleared only once the request has been queued.
            mPendingDownload = false;
            Toast.makeText(getContext(), R.string.quiz_downloading, Toast.LENGTH_SHORT).show();
        } catch (SecurityException | IllegalStateException e) {
            // Either exception from building or queueing the request leaves the download pending
            // for onPermissionChanged.
            mPendingDownload = true;
            Toast.makeText(getContext(), R.string.quiz_download_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
