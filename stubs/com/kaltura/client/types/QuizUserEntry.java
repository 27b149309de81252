// Stand-in for the media API client's quiz user entry (one attempt).
package com.kaltura.client.types;

public class QuizUserEntry extends UserEntry {
    public Double getScore() {
        return get("score", Double.class);
    }
}
