// Stand-in for the player SDK's text (caption) track.
package com.kaltura.playkit.player;

public class TextTrack extends BaseTrack {
    private final String mLanguage;

    public TextTrack(String uniqueId, String language) {
        super(uniqueId);
        mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }
}
