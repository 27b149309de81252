// Stand-in for the player SDK's 360 video controller, which the player stand-in gives for a 360 media.
package com.kaltura.playkitvr;

import com.kaltura.playkit.PKController;

public interface VRController extends PKController {
    boolean isVRModeEnabled();
}
