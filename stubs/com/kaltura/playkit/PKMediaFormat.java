// Stand-in for the player SDK's media formats, known by their file extension.
package com.kaltura.playkit;

public enum PKMediaFormat {
    hls("m3u8"), mp4("mp4");

    private final String mExtension;

    PKMediaFormat(String extension) {
        mExtension = extension;
    }

    /** The format whose extension ends the URL's path, or null. */
    public static PKMediaFormat valueOfUrl(String url) {
        String path = android.net.Uri.parse(url).getPath();
        for (PKMediaFormat format : values()) {
            if (path != null && path.endsWith("." + format.mExtension)) {
                return format;
            }
        }
        return null;
    }
}
