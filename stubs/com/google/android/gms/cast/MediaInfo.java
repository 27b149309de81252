// Stand-in for Cast's media description (a device's): keeps the content id the cast builder set.
package com.google.android.gms.cast;

public class MediaInfo {
    private final String mContentId;

    public MediaInfo(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }
}
