// Stand-in for Cast's media description (a device's): keeps what the cast builder set.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_NONE = 0;
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String mContentId;
    private final int mStreamType;
    private final JSONObject mCustomData;

    public MediaInfo(String contentId, int streamType, JSONObject customData) {
        mContentId = contentId;
        mStreamType = streamType;
        mCustomData = customData;
    }

    public String getContentId() {
        return mContentId;
    }

    public int getStreamType() {
        return mStreamType;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }
}
