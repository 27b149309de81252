// Stand-in for the media API client's live stream entry.
package com.kaltura.client.types;

public class LiveStreamEntry extends MediaEntry {
    public Integer getFirstBroadcast() {
        return get("firstBroadcast", Integer.class);
    }
}
