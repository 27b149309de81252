// Stand-in for the media API client's media entry; duration in seconds, msDuration in ms.
package com.kaltura.client.types;

public class MediaEntry extends BaseEntry {
    public Integer getDuration() {
        return get("duration", Integer.class);
    }

    public Integer getMsDuration() {
        return get("msDuration", Integer.class);
    }

    public Integer getMediaType() {
        return get("mediaType", Integer.class);
    }
}
