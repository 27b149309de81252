// Stand-in for the media API client's file asset filter.
package com.kaltura.client.types;

public class FileAssetFilter extends ObjectBase {
    public void setObjectIdEqual(String objectIdEqual) {
        set("objectIdEqual", objectIdEqual);
    }
}
