// Stand-in for the media API client's string object (KalturaString).
package com.kaltura.client.types;

public class StringHolder extends ObjectBase {
    public String getValue() {
        return get("value", String.class);
    }
}
