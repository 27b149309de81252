// Stand-in for the media API client's entry (any kind).
package com.kaltura.client.types;

public class BaseEntry extends ObjectBase {
    public String getId() {
        return get("id", String.class);
    }

    public String getThumbnailUrl() {
        return get("thumbnailUrl", String.class);
    }

    public String getDataUrl() {
        return get("dataUrl", String.class);
    }
}
