// Stand-in for the media API client's entry filter.
package com.kaltura.client.types;

public class BaseEntryFilter extends ObjectBase {
    public void parentEntryIdEqual(String parentEntryIdEqual) {
        set("parentEntryIdEqual", parentEntryIdEqual);
    }
}
