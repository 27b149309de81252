// Stand-in for the media API client's user entry (base of quiz and view history user entries).
package com.kaltura.client.types;

import com.kaltura.client.enums.UserEntryExtendedStatus;
import com.kaltura.client.enums.UserEntryStatus;

public class UserEntry extends ObjectBase {
    public Integer getId() {
        return get("id", Integer.class);
    }

    public void setEntryId(String entryId) {
        set("entryId", entryId);
    }

    public String getUserId() {
        return get("userId", String.class);
    }

    public void setUserId(String userId) {
        set("userId", userId);
    }

    public UserEntryStatus getStatus() {
        return get("status", UserEntryStatus.class);
    }

    public UserEntryExtendedStatus getExtendedStatus() {
        return get("extendedStatus", UserEntryExtendedStatus.class);
    }
}
