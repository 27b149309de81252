// Stand-in for the player SDK's track base: a track of the media, known by its unique id.
package com.kaltura.playkit.player;

public class BaseTrack {
    private final String mUniqueId;

    BaseTrack(String uniqueId) {
        mUniqueId = uniqueId;
    }

    public String getUniqueId() {
        return mUniqueId;
    }
}
