// Stand-in for the media API client's cue point (base of annotations, thumb, question and answer cue points); times in ms, createdAt in epoch seconds.
package com.kaltura.client.types;

public class CuePoint extends ObjectBase {
    public String getId() {
        return get("id", String.class);
    }

    public String getEntryId() {
        return get("entryId", String.class);
    }

    public void setEntryId(String entryId) {
        set("entryId", entryId);
    }

    public Integer getStartTime() {
        return get("startTime", Integer.class);
    }

    public void setStartTime(Integer startTime) {
        set("startTime", startTime);
    }

    public Integer getCreatedAt() {
        return get("createdAt", Integer.class);
    }

    public String getPartnerData() {
        return get("partnerData", String.class);
    }
}
