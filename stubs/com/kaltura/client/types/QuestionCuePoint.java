// Stand-in for the media API client's quiz question cue point.
package com.kaltura.client.types;

import com.kaltura.client.enums.QuestionType;

import java.util.List;

public class QuestionCuePoint extends CuePoint {
    public String getQuestion() {
        return get("question", String.class);
    }

    public String getHint() {
        return get("hint", String.class);
    }

    public QuestionType getQuestionType() {
        return get("questionType", QuestionType.class);
    }

    public List<OptionalAnswer> getOptionalAnswers() {
        return getList("optionalAnswers", OptionalAnswer.class);
    }
}
