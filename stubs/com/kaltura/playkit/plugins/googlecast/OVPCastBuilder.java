// Stand-in for the player SDK's cast builder of an OVP entry: the MediaInfo a cast device would load.
package com.kaltura.playkit.plugins.googlecast;

import com.google.android.gms.cast.MediaInfo;

public class OVPCastBuilder extends BasicCastBuilder<OVPCastBuilder> {
    private String mMediaEntryId;

    public OVPCastBuilder setMediaEntryId(String mediaEntryId) {
        mMediaEntryId = mediaEntryId;
        return this;
    }

    public MediaInfo build() {
        return new MediaInfo(mMediaEntryId);
    }
}
