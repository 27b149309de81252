// Stand-in for the media API client's view history user entry.
package com.kaltura.client.types;

import com.kaltura.client.enums.UserEntryExtendedStatus;

public class ViewHistoryUserEntry extends UserEntry {
    public Integer getLastTimeReached() {
        return get("lastTimeReached", Integer.class);
    }

    public void setLastTimeReached(Integer lastTimeReached) {
        set("lastTimeReached", lastTimeReached);
    }

    public void setExtendedStatus(UserEntryExtendedStatus extendedStatus) {
        set("extendedStatus", extendedStatus);
    }
}
