// Stand-in for the player SDK's OTT analytics plugin: its factory only.
package com.kaltura.playkit.plugins.ott;

import com.kaltura.playkit.PKPlugin;

public class PhoenixAnalyticsPlugin {
    public static final PKPlugin.Factory factory = () -> "phoenix";
}
