// Stand-in for the media API client's file asset of an entry.
package com.kaltura.client.types;

public class FileAsset extends ObjectBase {
    public Long getId() {
        return get("id", Long.class);
    }

    public String getSystemName() {
        return get("systemName", String.class);
    }
}
