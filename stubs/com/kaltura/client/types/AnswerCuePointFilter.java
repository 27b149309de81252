// Stand-in for the media API client's filter of quiz answer cue points.
package com.kaltura.client.types;

public class AnswerCuePointFilter extends CuePointFilter {
    public void setQuizUserEntryIdIn(String quizUserEntryIdIn) {
        set("userEntryIdIn", quizUserEntryIdIn);
    }
}
