/*
 * Reads and writes an entry's quiz through the media API client's services. Each method builds one
 * request, passes it with a session argument to the base class's queue, and turns the response
 * into a success or a failure callback. The quiz, its question cue points and its PDF address are
 * read with the entry's player session, while attempt and answer calls pass null instead. An
 * attempt (the quiz user entry) is listed with getQuizUserEntry or started with
 * createQuizUserEntry. Its id then ties each answer cue point to that attempt, and submitQuiz
 * hands the attempt in for scoring.
 */
package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.kaltura.client.enums.QuizOutputType;
import com.kaltura.client.services.CuePointService;
import com.kaltura.client.services.QuizService;
import com.kaltura.client.services.UserEntryService;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.AnswerCuePointFilter;
import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.QuestionCuePointFilter;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.QuizUserEntryFilter;
import com.kaltura.client.types.UserEntry;

import java.util.List;

/**
 * Quiz data of an entry through the media API: the quiz, its questions, the user's attempts (quiz
 * user entries) and answers. Listeners are called on the API client's threads.
 */
public class KMSQuizController extends KMSBaseController {

    public KMSQuizController(Context context, String kmsInstanceURL, String sessionCookie) {
        super(context, kmsInstanceURL, sessionCookie);
    }

    /**
     * response.results is the quiz itself, and a failed response passes no error details to the
     * listener.
     */
    public void getQuiz(KMSEntry entry, final GetQuizListener listener) {
        queue(QuizService.get(entry.getId()), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                listener.onGetQuizCompleted(response.results);
            } else {
                listener.onGetQuizFailed();
            }
        });
    }

    //The user's attempts at the entry's quiz
    public void getQuizUserEntry(String entryId, String userId, final GetQuizUserEntryListener listener) {
        // Both conditions apply together, so only this user's attempts at this entry are listed;
        // there can be several or none.
        QuizUserEntryFilter filter = new QuizUserEntryFilter();
        filter.setEntryIdEqual(entryId);
        filter.setUserIdEqual(userId);
        queue(UserEntryService.list(filter), null, response -> {
            if (response.isSuccess()) {
                listener.onGetQuizUserEntry(response.results.getObjects());
            } else {
                listener.onGetQuizUserEntryFailed();
            }
        });
    }

    //Starts a new attempt
    public void createQuizUserEntry(String entryId, String userId, final CreateQuizUserEntryListener listener) {
        // Only the entry id and user id are set on the new attempt. The UserEntry passed to the
        // listener is the server's reply, and its id is what the answer methods and submitQuiz
        // take.
        QuizUserEntry userEntry = new QuizUserEntry();
        userEntry.setEntryId(entryId);
        userEntry.setUserId(userId);
        queue(UserEntryService.add(userEntry), null, response -> {
            if (response.isSuccess()) {
                listener.onCreateQuizUserEntry(response.results);
            } else {
                listener.onCreateQuizUserEntryFailed();
            }
        });
    }

    //The answers given in one attempt
    public void getQuizAnswersCuePoint(String entryId, String userEntryId, final GetQuizAnswerListener listener) {
        AnswerCuePointFilter filter = new AnswerCuePointFilter();
        // Filters by both the entry and the attempt's id, so answers from the user's other
        // attempts are left out.
        filter.setEntryIdIn(entryId);
        filter.setQuizUserEntryIdIn(userEntryId);
        queue(CuePointService.list(filter), null, response -> {
            if (response.isSuccess()) {
                listener.onGetQuizAnswersCuePoints(response.results.getObjects());
            } else {
                listener.onGetQuizAnswersCuePointsFailed();
            }
        });
    }

    public void getQuizQuestionCuePoints(KMSEntry entry, final GetQuizQuestionsListener listener) {
        QuestionCuePointFilter filter = new QuestionCuePointFilter();
        // Lists the question cue points of this one entry; setEntryIdIn is given a single id here.
        filter.setEntryIdIn(entry.getId());
        queue(CuePointService.list(filter), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                listener.onGetQuizQuestionsQuePoints(response.results.getObjects());
            } else {
                listener.onGetQuestionsQuePointsFailed();
            }
        });
    }

    public void getQuizPdfUrl(KMSEntry entry, final GetQuizPdfListener listener) {
        // Asks for the quiz output as PDF, and the listener receives the address as a String.
        queue(QuizService.getUrl(entry.getId(), QuizOutputType.PDF), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                listener.onPdfUrlComplete(response.results);
            } else {
                listener.onGetPdfFailed();
            }
        });
    }

    //The server scores the attempt and answers with it
    public void submitQuiz(Integer userEntryId, final SubmitQuizListener listener) {
        // userEntryId is the id of an attempt from createQuizUserEntry or getQuizUserEntry.
        queue(UserEntryService.submitQuiz(userEntryId), null, response -> {
            if (response.isSuccess()) {
                listener.onQuizSubmission(response.results);
            } else {
                listener.onQuizSubmissionFailed();
            }
        });
    }

    public void addQuizAnswerCuePoint(String entryId, String userId, String optionalAnswerKey, String answer,
                                      String questionCuePointId, Integer userEntryId, boolean isReflectionPoint,
                                      final AddAnswerListener listener) {
        // Built by the same helper as in updates, so add and update send the same fields.
        AnswerCuePoint cuePoint = answerCuePoint(entryId, optionalAnswerKey, answer, questionCuePointId, userEntryId, isReflectionPoint);
        queue(CuePointService.add(cuePoint), null, response -> {
            if (response.isSuccess()) {
                // The reply is cast to AnswerCuePoint because the listener takes that type, and
                // isFromServer is passed as true on this path.
                listener.onAnswerAddComplete((AnswerCuePoint) response.results, true);
            } else {
                listener.onAnswerAddFailed();
            }
        });
    }

    public void updateQuizAnswerCuePoint(String answerCuePointId, String entryId, String userId, String optionalAnswerKey,
                                         String answer, String questionCuePointId, Integer userEntryId,
                                         boolean isReflectionPoint, final UpdateAnswerListener listener) {
        AnswerCuePoint cuePoint = answerCuePoint(entryId, optionalAnswerKey, answer, questionCuePointId, userEntryId, isReflectionPoint);
        // Sends the rebuilt fields as an update of the answer cue point whose id is
        // answerCuePointId.
        queue(CuePointService.update(answerCuePointId, cuePoint), null, response -> {
            if (response.isSuccess()) {
                listener.onAnswerUpdateComplete((AnswerCuePoint) response.results, true);
            } else {
                listener.onAnswerUpdateFailed();
            }
        });
    }

    //The answer to a question in one attempt; a reflection point is only seen, so it has no answer key
    private AnswerCuePoint answerCuePoint(String entryId, String optionalAnswerKey, String answer,
                                          String questionCuePointId, Integer userEntryId, boolean isReflectionPoint) {
        AnswerCuePoint cuePoint = new AnswerCuePoint();
        cuePoint.setEntryId(entryId);
        // The question cue point is set as the parent, which links the answer to its question.
        cuePoint.setParentId(questionCuePointId);
        // The attempt id is stored as text, so attempt 42 is sent as "42".
        cuePoint.setQuizUserEntryId(String.valueOf(userEntryId));
        if (!isReflectionPoint) {
            cuePoint.setAnswerKey(optionalAnswerKey);
        }
        // The free-text answer is set in both cases, including reflection points.
        cuePoint.setOpenAnswer(answer);
        return cuePoint;
    }

    //Listeners
    public interface GetQuizListener {
        void onGetQuizCompleted(Quiz quiz);

        void onGetQuizFailed();
    }

    public interface GetQuizUserEntryListener {
        void onGetQuizUserEntry(List<UserEntry> userEntryList);

        void onGetQuizUserEntryFailed();
    }

    public interface CreateQuizUserEntryListener {
        void onCreateQuizUserEntry(UserEntry userEntry);

        void onCreateQuizUserEntryFailed();
    }

    public interface GetQuizAnswerListener {
        void onGetQuizAnswersCuePoints(List<CuePoint> answers);

        void onGetQuizAnswersCuePointsFailed();
    }

    public interface GetQuizQuestionsListener {
        void onGetQuizQuestionsQuePoints(List<CuePoint> questions);

        void onGetQuestionsQuePointsFailed();
    }

    public interface GetQuizPdfListener {
        void onPdfUrlComplete(String quizPdfUrl);

        void onGetPdfFailed();
    }

    public interface SubmitQuizListener {
        /**
         * Receives the attempt as the server answered it after submission.
         */
        void onQuizSubmission(UserEntry userEntry);

        void onQuizSubmissionFailed();
    }

    public interface AddAnswerListener {
        /**
         * isFromServer marks a cue point taken from a server reply; the calls in this class pass
         * true.
         */
        void onAnswerAddComplete(AnswerCuePoint answerCuePoint, boolean isFromServer);

        void onAnswerAddFailed();
    }

    public interface UpdateAnswerListener {
        void onAnswerUpdateComplete(AnswerCuePoint answerCuePoint, boolean isFromServer);

        void onAnswerUpdateFailed();
    }
}
