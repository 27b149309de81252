// Stand-in for the player SDK's 360 video interaction modes.
package com.kaltura.playkit.player.vr;

public enum VRInteractionMode {
    MotionWithTouch, CardboardMotionWithTouch
}
