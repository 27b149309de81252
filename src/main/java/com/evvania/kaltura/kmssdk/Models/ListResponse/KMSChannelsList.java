/*
 * Parses a page of channels into KMSChannel objects in the order they came, each with its own page
 * of entries when the JSON holds one.
 */
package com.evvania.kaltura.kmssdk.Models.ListResponse;

import com.evvania.kaltura.kmssdk.Models.KMSChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KMSChannelsList {
    private final ArrayList<KMSChannel> mObjects = new ArrayList<>();
    private int mTotalCount;

    public void initWithJson(JSONObject json) {
        JSONArray objects = json.optJSONArray("objects");
        // Items are added to whatever the list already holds, so use a fresh list per response;
        // with no "objects" array it stays empty.
        for (int i = 0; objects != null && i < objects.length(); i++) {
            KMSChannel channel = new KMSChannel();
            channel.initWithJson(objects.optJSONObject(i));
            mObjects.add(channel);
        }
        mTotalCount = json.optInt("totalCount");
    }

    public List<KMSChannel> getObjects() {
        return mObjects;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
