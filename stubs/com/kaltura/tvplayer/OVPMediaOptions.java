// Stand-in for the player SDK's options naming an OVP entry (its id and the session that may load it).
package com.kaltura.tvplayer;

public class OVPMediaOptions extends MediaOptions {
    final String mEntryId;
    final String mKs;

    public OVPMediaOptions(String entryId, String ks) {
        mEntryId = entryId;
        mKs = ks;
    }
}
