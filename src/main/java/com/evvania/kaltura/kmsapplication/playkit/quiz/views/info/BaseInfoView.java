/*
 * Builds one of the quiz's screens between questions from a Type and the quiz data the listener
 * supplies, filling a fixed layout of title, message, details and three buttons. show first makes
 * the primary button a continue that reports the type, then each case changes its text or action,
 * hides it, or adds a secondary action. The container makes a new view for each screen, so nothing
 * has to be reset between uses. After a submission, the score, per-question results and retake
 * offer each depend on the quiz's settings, and the thank-you screen moves on by itself through
 * the listener after a fixed delay.
 */
package com.evvania.kaltura.kmsapplication.playkit.quiz.views.info;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kaltura.client.enums.QuestionType;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.Quiz;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.playkit.quiz.controller.QuizListener;
import com.evvania.kaltura.kmssdk.Models.KMSQuizData;

import java.util.List;

/**
 * One of the quiz's screens between questions (Type): a title, a message, the results after a
 * submission, and the buttons that move the quiz on through its listener.
 */
public class BaseInfoView extends LinearLayout {

    public enum Type {
        WELCOME,
        HINT,
        ALMOST_DONE,
        COMPLETED,
        SUBMITTED,
        THANK_YOU
    }

    /**
     * Milliseconds the thank-you screen stays before onThankYouCompleted runs.
     */
    private static final long THANK_YOU_DURATION = 2000;

    private final TextView mTitle;
    private final TextView mMessage;
    private final TextView mDetails;
    private final Button mPrimary;
    private final Button mSecondary;
    private final Button mDownload;

    public BaseInfoView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.quiz_info_layout, this);
        mTitle = findViewById(R.id.info_title);
        mMessage = findViewById(R.id.info_message);
        mDetails = findViewById(R.id.info_details);
        mPrimary = findViewById(R.id.info_primary);
        mSecondary = findViewById(R.id.info_secondary);
        mDownload = findViewById(R.id.info_download);
    }

    /**
     * Shows the screen of type for the listener's quiz. downloadPdf downloads the questions, which
     * the welcome offers when the quiz allows it.
     */
    public void show(Type type, QuizListener listener, Runnable downloadPdf) {
        KMSQuizData data = listener.getQuizData();
        Context context = getContext();
        List<QuestionCuePoint> questions = data.getQuestionsList();
        // Number of stored answers, 0 while there is no mapping yet.
        int answered = data.getQuestionAnswerMapping() == null ? 0 : data.getQuestionAnswerMapping().size();
        mPrimary.setText(R.string.quiz_continue);
        // Default for every type: HINT and COMPLETED replace this action, SUBMITTED changes only
        // the text, and THANK_YOU hides the button.
        mPrimary.setOnClickListener(v -> listener.onContinueClicked(type));
        switch (type) {
            case WELCOME:
                // A welcome message set on the quiz takes precedence; otherwise the default text
                // is formatted with the question count.
                setTexts(R.string.quiz_welcome_title, data.getWelcomeMessage() != null ? data.getWelcomeMessage()
                        : context.getString(R.string.quiz_welcome_message, questions.size()));
                // The download button appears only when the quiz has a PDF URL.
                if (data.getPdfUrl() != null) {
                    mDownload.setVisibility(VISIBLE);
                    mDownload.setOnClickListener(v -> downloadPdf.run());
                }
                break;
            case HINT:
                int index = listener.getCurrentQuestionIndex();
                // With no current question the hint text is empty.
                setTexts(R.string.quiz_hint, index >= 0 ? questions.get(index).getHint() : "");
                mPrimary.setText(R.string.quiz_close);
                mPrimary.setOnClickListener(v -> listener.closeHint());
                break;
            case ALMOST_DONE:
                setTexts(R.string.quiz_almost_done_title, context.getString(R.string.quiz_almost_done_message, answered, questions.size()));
                break;
            case COMPLETED:
                setTexts(R.string.quiz_completed_title, context.getString(R.string.quiz_completed_message));
                mPrimary.setText(R.string.quiz_submit);
                mPrimary.setOnClickListener(v -> {
                    // Disabled at once so a second tap cannot submit again while the submission
                    // runs.
                    mPrimary.setEnabled(false);
                    listener.onSubmitClicked();
                });
                showSecondary(R.string.quiz_review, () -> listener.onReviewClicked());
                break;
            case SUBMITTED:
                Quiz quiz = data.getQuiz();
                // A score of 0.75 shows as 75%.
                setTexts(R.string.quiz_submitted_title, Boolean.TRUE.equals(quiz.getShowGradeAfterSubmission()) && data.getScore() != null
                        ? context.getString(R.string.quiz_score, Math.round(data.getScore() * 100))
                        : context.getString(R.string.quiz_submitted_message));
                if (Boolean.TRUE.equals(quiz.getShowCorrectAfterSubmission())) {
                    showResults(data);
                }
                mPrimary.setText(R.string.quiz_done);
                // A null list of user entries counts as one attempt; for example 3 attempts
                // allowed with 2 entries offers a retake, 2 allowed with 2 entries does not.
                int attempts = data.getUserEntries() == null ? 1 : data.getUserEntries().size();
                if (quiz.getAttemptsAllowed() != null && quiz.getAttemptsAllowed() > attempts) {
                    showSecondary(R.string.quiz_retake, () -> listener.onRetakeQuizClicked());
                }
                break;
            case THANK_YOU:
                setTexts(R.string.quiz_thank_you_title, context.getString(R.string.quiz_thank_you_message));
                mPrimary.setVisibility(GONE);
                // Posted to the main thread, so the listener is called there after the delay.
                new Handler(Looper.getMainLooper()).postDelayed(listener::onThankYouCompleted, THANK_YOU_DURATION);
                break;
        }
    }

    private void setTexts(int title, String message) {
        mTitle.setText(title);
        mMessage.setText(message);
    }

    private void showSecondary(int text, Runnable action) {
        mSecondary.setText(text);
        mSecondary.setVisibility(VISIBLE);
        mSecondary.setOnClickListener(v -> action.run());
    }

    /**
     * One line a question, reflection points aside: "2. What is shown? Correct". An open question
     * isn't graded: its line says it was answered.
     */
    private void showResults(KMSQuizData data) {
        StringBuilder results = new StringBuilder();
        List<QuestionCuePoint> questions = data.getQuestionsList();
        for (int i = 0; i < questions.size(); i++) {
            QuestionCuePoint question = questions.get(i);
            // Reflection points get no line, but numbering follows the full question list, so a
            // line can skip a number.
            if (question.getQuestionType() == QuestionType.REFLECTION_POINT) {
                continue;
            }
            AnswerCuePoint answer = data.getQuestionAnswerMapping() == null ? null : data.getQuestionAnswerMapping().get(question);
            // Unanswered comes first, then open questions as answered, then correct only when
            // isCorrect is TRUE; a null isCorrect shows as incorrect.
            int result = answer == null ? R.string.quiz_unanswered
                    : question.getQuestionType() == QuestionType.OPEN_QUESTION ? R.string.quiz_answered
                    : Boolean.TRUE.equals(answer.getIsCorrect()) ? R.string.quiz_correct : R.string.quiz_incorrect;
            results.append(i + 1).append(". ").append(question.getQuestion()).append(' ').append(getContext().getString(result)).append('\n');
        }
        // trim drops the newline after the last line.
        mDetails.setText(results.toString().trim());
        mDetails.setVisibility(VISIBLE);
    }
}
