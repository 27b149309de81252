// Stand-in for the player SDK's 360 video settings, kept for the player stand-in's VR controller.
package com.kaltura.playkit.player.vr;

public class VRSettings {
    // Gesture settings change nothing: the stand-in draws no 360 view.
    private boolean mVrModeEnabled;

    public VRSettings setFlingEnabled(boolean enabled) {
        return this;
    }

    public VRSettings setVrModeEnabled(boolean enabled) {
        mVrModeEnabled = enabled;
        return this;
    }

    public VRSettings setInteractionMode(VRInteractionMode mode) {
        return this;
    }

    public VRSettings setZoomWithPinchEnabled(boolean enabled) {
        return this;
    }

    public boolean isVrModeEnabled() {
        return mVrModeEnabled;
    }
}
