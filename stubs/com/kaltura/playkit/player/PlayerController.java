// Stand-in for the player SDK's inner player controller; the app's KalturaPlayer is never one (its cast gives null).
package com.kaltura.playkit.player;

import com.kaltura.playkit.PKMediaConfig;

public interface PlayerController {
    boolean setMedia(PKMediaConfig mediaConfig);
}
