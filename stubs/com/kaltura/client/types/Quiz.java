// Stand-in for the media API client's quiz settings of an entry.
package com.kaltura.client.types;

import java.util.List;

public class Quiz extends ObjectBase {
    public List<KeyValue> getUiAttributes() {
        return getList("uiAttributes", KeyValue.class);
    }

    public Boolean getAllowDownload() {
        return get("allowDownload", Boolean.class);
    }

    public Boolean getShowGradeAfterSubmission() {
        return get("showGradeAfterSubmission", Boolean.class);
    }

    public Boolean getShowCorrectAfterSubmission() {
        return get("showCorrectAfterSubmission", Boolean.class);
    }

    public Boolean getAllowAnswerUpdate() {
        return get("allowAnswerUpdate", Boolean.class);
    }

    public Integer getAttemptsAllowed() {
        return get("attemptsAllowed", Integer.class);
    }
}
