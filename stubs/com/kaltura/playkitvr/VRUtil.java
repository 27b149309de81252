// Stand-in for the player SDK's 360 video support check: motion modes need the device's gyroscope.
package com.kaltura.playkitvr;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kaltura.playkit.player.vr.VRInteractionMode;

public class VRUtil {
    public static boolean isModeSupported(Context context, VRInteractionMode mode) {
        // Both modes the app asks about follow the device's motion.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }
}
