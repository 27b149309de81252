/*
 * Reads a channel from the portal's JSON: its id and name, and, when the answer holds an "entries"
 * object, the page of entries that KMSEntriesList parses.
 */
package com.evvania.kaltura.kmssdk.Models;

import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import org.json.JSONObject;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * A channel with the page of its entries that was asked for.
 */
public class KMSChannel {
    private String mId;
    private String mName;
    private KMSEntriesList mEntries;

    public void initWithJson(JSONObject json) {
        mId = optString(json, "id");
        mName = optString(json, "name");
        // Without an "entries" object mEntries keeps its value, null on a new channel, so callers
        // of getEntries must handle null.
        JSONObject entries = json.optJSONObject("entries");
        if (entries != null) {
            mEntries = new KMSEntriesList();
            mEntries.initWithJson(entries);
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public KMSEntriesList getEntries() {
        return mEntries;
    }
}
