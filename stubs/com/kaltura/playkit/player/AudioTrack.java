// Stand-in for the player SDK's audio track.
package com.kaltura.playkit.player;

public class AudioTrack extends BaseTrack {
    private final String mLanguage;

    public AudioTrack(String uniqueId, String language) {
        super(uniqueId);
        mLanguage = language;
    }

    public String getLanguage() {
        return mLanguage;
    }
}
