// Stand-in for the player SDK's media config (an entry and its start position in seconds).
package com.kaltura.playkit;

public class PKMediaConfig {
    private PKMediaEntry mMediaEntry;
    private Long mStartPosition;

    public PKMediaConfig setMediaEntry(PKMediaEntry mediaEntry) {
        mMediaEntry = mediaEntry;
        return this;
    }

    public PKMediaConfig setStartPosition(Long startPosition) {
        mStartPosition = startPosition;
        return this;
    }
}
