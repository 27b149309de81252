// Stand-in for the media API client's key and value pair.
package com.kaltura.client.types;

public class KeyValue extends ObjectBase {
    public String getKey() {
        return get("key", String.class);
    }

    public String getValue() {
        return get("value", String.class);
    }
}
