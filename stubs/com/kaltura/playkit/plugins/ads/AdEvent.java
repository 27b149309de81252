// Stand-in for the player SDK's ad events: the types only, as the app names them (the stand-in plays no ads).
package com.kaltura.playkit.plugins.ads;

public class AdEvent {
    public enum Type { STARTED, RESUMED, COMPLETED }
}
