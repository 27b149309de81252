// Stand-in for the media API client's annotation cue point.
package com.kaltura.client.types;

public class Annotation extends CuePoint {
    public Integer getEndTime() {
        return get("endTime", Integer.class);
    }

    public String getText() {
        return get("text", String.class);
    }
}
