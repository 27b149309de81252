// Stand-in for the player SDK's plugin registry.
package com.kaltura.playkit;

import android.content.Context;

public class PlayKitManager {
    /** The plugins registered by the app report to analytics services, which the stand-in does not rebuild. */
    public static void registerPlugins(Context context, PKPlugin.Factory... factories) {
    }
}
