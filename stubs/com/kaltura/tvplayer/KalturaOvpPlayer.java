// Stand-in for the player SDK's OVP player: the player stand-in, made by create.
package com.kaltura.tvplayer;

import android.content.Context;

public class KalturaOvpPlayer extends KalturaPlayer {
    private KalturaOvpPlayer(Context context, PlayerInitOptions initOptions) {
        super(context, initOptions);
    }

    public static KalturaOvpPlayer create(Context context, PlayerInitOptions initOptions) {
        return new KalturaOvpPlayer(context, initOptions);
    }
}
