package com.evvania.kaltura.kmssdk.Models;

import org.json.JSONObject;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * A gallery (category) of the portal. Entries found in a gallery keep it as the category they were
 * played from.
 */
public class KMSCategory {
    private String mId;
    private String mName;

    public void initWithJson(JSONObject json) {
        mId = optString(json, "id");
        mName = optString(json, "name");
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
