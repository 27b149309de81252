/*
 * Fills the page either from portal JSON or from a list of entries already in memory; in the
 * second case the count is simply that list's size.
 */
package com.evvania.kaltura.kmssdk.Models.ListResponse;

import com.evvania.kaltura.kmssdk.Models.KMSEntry;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of entries; totalCount is the number the portal has in all.
 */
public class KMSEntriesList {
    private ArrayList<KMSEntry> mObjects = new ArrayList<>();
    private int mTotalCount;

    public void initWithJson(JSONObject json) {
        JSONArray objects = json.optJSONArray("objects");
        // A missing "objects" array leaves the page empty, while totalCount still comes from its
        // own key.
        for (int i = 0; objects != null && i < objects.length(); i++) {
            KMSEntry entry = new KMSEntry();
            entry.initWithJson(objects.optJSONObject(i));
            mObjects.add(entry);
        }
        mTotalCount = json.optInt("totalCount");
    }

    public void createFromArrayList(ArrayList<KMSEntry> entries) {
        // The given list itself is kept, not copied, so later changes to it show in getObjects and
        // size but not in totalCount, which stays at the size it had here.
        mObjects = entries;
        mTotalCount = entries.size();
    }

    public List<KMSEntry> getObjects() {
        return mObjects;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public int size() {
        return mObjects.size();
    }
}
