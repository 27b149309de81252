// Stand-in for the player SDK's analytics plugin: its factory, whose name keys the plugin's config.
package com.kaltura.playkit.plugins.kava;

import com.kaltura.playkit.PKPlugin;

public class KavaAnalyticsPlugin {
    public static final PKPlugin.Factory factory = () -> "kava";
}
