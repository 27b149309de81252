// Stand-in for the media API client's quiz answer cue point.
package com.kaltura.client.types;

import java.util.List;

public class AnswerCuePoint extends CuePoint {
    public String getParentId() {
        return get("parentId", String.class);
    }

    public void setParentId(String parentId) {
        set("parentId", parentId);
    }

    public void setQuizUserEntryId(String quizUserEntryId) {
        set("quizUserEntryId", quizUserEntryId);
    }

    public String getAnswerKey() {
        return get("answerKey", String.class);
    }

    public void setAnswerKey(String answerKey) {
        set("answerKey", answerKey);
    }

    public String getOpenAnswer() {
        return get("openAnswer", String.class);
    }

    public void setOpenAnswer(String openAnswer) {
        set("openAnswer", openAnswer);
    }

    public Boolean getIsCorrect() {
        return get("isCorrect", Boolean.class);
    }

    public List<StringHolder> getCorrectAnswerKeys() {
        return getList("correctAnswerKeys", StringHolder.class);
    }
}
