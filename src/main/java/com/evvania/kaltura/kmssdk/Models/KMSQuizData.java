/*
 * Holds one entry's quiz for a viewer: its question cue points, the quiz settings, the user's quiz
 * entry and the pairing of user answers to questions. The constructor converts question start
 * times in place and reads the quiz UI attributes into flags and texts once.
 * createUserQuestionAnswersMapping builds the question-to-answer map that
 * getCorrectQuestionAnswerMapping later reads, and clearAnswersMap empties it. That map stays null
 * until one of those two methods runs. QuestionsComparator orders question cue points by start
 * time.
 */
package com.evvania.kaltura.kmssdk.Models;

import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.CuePoint;
import com.kaltura.client.types.KeyValue;
import com.kaltura.client.types.OptionalAnswer;
import com.kaltura.client.types.QuestionCuePoint;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.StringHolder;
import com.kaltura.client.types.UserEntry;
import com.kaltura.client.types.ViewHistoryUserEntry;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KMSQuizData {
    /**
     * Null until createUserQuestionAnswersMapping or clearAnswersMap runs;
     * getCorrectQuestionAnswerMapping iterates it without a null check, so one of those must run
     * first.
     */
    private Map<QuestionCuePoint, AnswerCuePoint> mUserQuestionAnswerMapping;
    private List<QuestionCuePoint> mQuestionsList = null;
    private List<UserEntry> mUserEntries;
    private KMSEntry mEntry;
    private QuizUserEntry mUserEntry;
    private ViewHistoryUserEntry mHistoryUserEntry = null;

    private Quiz mQuiz;



    private Double mScore = null;
    private boolean mIsQuizSubmitted;
    private String mWelcomeMessage;
    private boolean mInVideoTip;
    private String mNoSeekAlertText;
    private boolean mCanSkip = false;
    private boolean mBanSeek = false;
    private boolean mShowWelcomePage = false;

    private String mPdfUrl;

    public KMSQuizData(List<QuestionCuePoint> questions, KMSEntry entry, Quiz quiz,
                       QuizUserEntry quizUserEntry, boolean isQuizSubmitted, String pdfUrl) {

        mQuestionsList = questions;
        mEntry = entry;
        mQuiz = quiz;
        mUserEntry = quizUserEntry;
        mIsQuizSubmitted = isQuizSubmitted;
        mPdfUrl=pdfUrl;

        // start times arrive in milliseconds; stored in seconds
        for (QuestionCuePoint question : mQuestionsList) {

            // Integer division on the caller's objects: 65999 becomes 65, and building a second
            // KMSQuizData over the same list divides again.
            question.setStartTime(question.getStartTime()/1000);
        }


        if (mQuiz != null) {
            // Unknown keys are ignored. parseBoolean yields true only for "true" in any letter
            // case, so any other text such as "1" sets the flag false.
            for (KeyValue attribute : mQuiz.getUiAttributes()) {

                String key = attribute.getKey();
                String attributeValue = attribute.getValue();

                switch (key) {
                    case "welcomeMessage":
                        mWelcomeMessage = attributeValue;
                        break;
                    case "inVideoTip":
                        mInVideoTip = Boolean.parseBoolean(attributeValue);
                        break;
                    case "noSeekAlertText":
                        mNoSeekAlertText = attributeValue;
                        break;
                    case "banSeek":
                        mBanSeek = Boolean.parseBoolean(attributeValue);
                        break;
                    case "canSkip":
                        mCanSkip = Boolean.parseBoolean(attributeValue);
                        break;
                    case "showWelcomePage":
                        mShowWelcomePage = Boolean.parseBoolean(attributeValue);
                        break;
                }
            }
        }
    }

    public List<QuestionCuePoint> getQuestionsList() {
        return mQuestionsList;
    }

    public Map<QuestionCuePoint, AnswerCuePoint> getQuestionAnswerMapping() {
        return mUserQuestionAnswerMapping;
    }

    public KMSEntry getEntry() {
        return mEntry;
    }

    public void setEntry(KMSEntry entry) {
        mEntry = entry;
    }

    public QuizUserEntry getUserEntry() {
        return mUserEntry;
    }

    public void setUserEntry(QuizUserEntry userEntry) {
        mUserEntry = userEntry;
    }

    public Quiz getQuiz() {
        return mQuiz;
    }

    public ViewHistoryUserEntry getViewHistoryUserEntry() {
        return mHistoryUserEntry;
    }

    public void setViewHistoryUserEntry(ViewHistoryUserEntry historyUserEntry) {
        mHistoryUserEntry = historyUserEntry;
    }

    public Map<QuestionCuePoint, OptionalAnswer> getCorrectQuestionAnswerMapping() {
        Map<QuestionCuePoint, OptionalAnswer> correctQuestionAnswerMapping = new HashMap<>();
        // For each answered question, the first correct key stored on the answer decides when
        // present; otherwise the first option flagged correct is used. Example: keys ["2"] with
        // options keyed "1" and "2" maps the question to option "2". Questions with no matching
        // option are left out of the result.
        for (Map.Entry<QuestionCuePoint, AnswerCuePoint> entry : mUserQuestionAnswerMapping.entrySet()) {
            AnswerCuePoint answerCuePoint = entry.getValue();
            List<StringHolder> correctAnswerKeys = answerCuePoint.getCorrectAnswerKeys();

            if (correctAnswerKeys != null && !correctAnswerKeys.isEmpty() && correctAnswerKeys.get(0) != null) {
                String corrAnswKey = correctAnswerKeys.get(0).getValue();

                for (OptionalAnswer optionalAnswer : entry.getKey().getOptionalAnswers()) {
                    if (optionalAnswer.getKey().equals(corrAnswKey)) {
                        correctQuestionAnswerMapping.put(entry.getKey(), optionalAnswer);
                        break;
                    }
                }

            } else {

                for (OptionalAnswer optionalAnswer : entry.getKey().getOptionalAnswers()) {
                    if (optionalAnswer.getIsCorrect()) {
                        correctQuestionAnswerMapping.put(entry.getKey(), optionalAnswer);
                        break;
                    }
                }
            }

        }
        return correctQuestionAnswerMapping;
    }

    public List<UserEntry> getUserEntries() {
        return mUserEntries;
    }

    public void setUserEntries(List<UserEntry> userEntries) {
        mUserEntries = userEntries;
    }

    public Double getScore() {
        return mScore;
    }

    public void setScore(Double score) {
        mScore = score;
    }

    public boolean isIsQuizSubmitted() {
        return mIsQuizSubmitted;
    }

    public void setIsQuizSubmitted(boolean isQuizSubmitted) {
        mIsQuizSubmitted = isQuizSubmitted;
    }

    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    public boolean isInVideoTip() {
        return mInVideoTip;
    }

    public String getNoSeekAlertText() {
        return mNoSeekAlertText;
    }

    public boolean isCanSkip() {
        return mCanSkip;
    }

    public boolean isBanSeek() {
        return mBanSeek;
    }

    public boolean isShowWelcomePage() {
        return mShowWelcomePage;
    }

    public String getPdfUrl() {
        return mPdfUrl;
    }


    public void clearAnswersMap() {
        // Creates the map on first use, so later reads find an empty map rather than null.
        if (mUserQuestionAnswerMapping == null) {
            mUserQuestionAnswerMapping = new HashMap<>();
        }
        mUserQuestionAnswerMapping.clear();
    }


    public void createUserQuestionAnswersMapping(List<? extends CuePoint> qCuePoint, List<? extends CuePoint> aCuePoint) {


        // Built in a local map and swapped in at the end, replacing rather than merging with any
        // earlier mapping.
        Map<QuestionCuePoint, AnswerCuePoint> userQuestionAnswerMapping = new HashMap<>();


        for (CuePoint cuePointAnswerItem : aCuePoint) {

            // Every answer element must be an AnswerCuePoint and every question element a
            // QuestionCuePoint; otherwise the cast throws ClassCastException.
            AnswerCuePoint answerItem = (AnswerCuePoint) cuePointAnswerItem;

            for (CuePoint cuePointQuestionItem : qCuePoint) {
                QuestionCuePoint questionItem = (QuestionCuePoint) cuePointQuestionItem;

                // keep only the answer created last for each question
                if (userQuestionAnswerMapping.containsKey(questionItem)) {
                    AnswerCuePoint existingAnswer = userQuestionAnswerMapping.get(questionItem);
                    // A tie on creation time keeps the answer seen first. Example: answers to
                    // question Q created at 100 then 200 leave 200; in the reverse order 200 is
                    // stored first and 100 is skipped.
                    if (existingAnswer != null && existingAnswer.getCreatedAt() >= answerItem.getCreatedAt()) {
                        continue;
                    }
                }
                // The parent id is matched to the question id ignoring case; an answer that
                // matches no question adds nothing.
                if (answerItem.getParentId().equalsIgnoreCase(questionItem.getId())) {
                    userQuestionAnswerMapping.put(questionItem, answerItem);
                }
            }
        }

        mUserQuestionAnswerMapping = userQuestionAnswerMapping;

    }


    /**
     * Raw Comparator, so both arguments must be question cue points. It sorts ascending by start
     * time, then by creation time. Example: start times 10 and 10 with creation times 5 and 3 put
     * the second one first, and start 20 against 10 puts the 10 first.
     */
    public static class QuestionsComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            QuestionCuePoint p1 = (QuestionCuePoint)o1;
            QuestionCuePoint p2 = (QuestionCuePoint)o2;

            int diffStart =  p1.getStartTime() - p2.getStartTime();
            if (diffStart == 0) {
                return p1.getCreatedAt() - p2.getCreatedAt();
            }
            return  diffStart;
        }
    }
}
