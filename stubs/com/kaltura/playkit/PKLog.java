// Stand-in for the player SDK's logger: writes to the Android log under its tag.
package com.kaltura.playkit;

import android.util.Log;

public class PKLog {
    private final String mTag;

    private PKLog(String tag) {
        mTag = tag;
    }

    public static PKLog get(String tag) {
        return new PKLog(tag);
    }

    public void d(String message) {
        Log.d(mTag, message);
    }

    public void v(String message) {
        Log.v(mTag, message);
    }
}
