// Stand-in for the media API client's thumb cue point (chapter or slide).
package com.kaltura.client.types;

import com.kaltura.client.enums.ThumbCuePointSubType;

public class ThumbCuePoint extends CuePoint {
    public String getTitle() {
        return get("title", String.class);
    }

    public String getDescription() {
        return get("description", String.class);
    }

    public void setDescription(String description) {
        set("description", description);
    }

    public String getAssetId() {
        return get("assetId", String.class);
    }

    public ThumbCuePointSubType getSubType() {
        return get("subType", ThumbCuePointSubType.class);
    }
}
