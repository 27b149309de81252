// Stand-in for the media API client's user entry filter (base of the quiz and view history filters).
package com.kaltura.client.types;

public class UserEntryFilter extends ObjectBase {
    public String getUserIdEqual() {
        return get("userIdEqual", String.class);
    }

    public void setUserIdEqual(String userIdEqual) {
        set("userIdEqual", userIdEqual);
    }

    public String getEntryIdEqual() {
        return get("entryIdEqual", String.class);
    }

    public void setEntryIdEqual(String entryIdEqual) {
        set("entryIdEqual", entryIdEqual);
    }
}
