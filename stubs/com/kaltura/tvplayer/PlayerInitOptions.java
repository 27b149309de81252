// Stand-in for the player SDK's player options: what the player stand-in reads when it prepares a media.
package com.kaltura.tvplayer;

import com.kaltura.playkit.PKMediaFormat;
import com.kaltura.playkit.player.vr.VRSettings;

public class PlayerInitOptions {
    /** Chooses among several sources of an entry; the entries the stand-in loads have one. */
    public PKMediaFormat preferredMediaFormat;
    VRSettings mVRSettings;
    boolean mIsVideoViewHidden;

    public PlayerInitOptions setVRSettings(VRSettings vrSettings) {
        mVRSettings = vrSettings;
        return this;
    }

    public PlayerInitOptions setIsVideoViewHidden(Boolean isVideoViewHidden) {
        mIsVideoViewHidden = isVideoViewHidden;
        return this;
    }
}
