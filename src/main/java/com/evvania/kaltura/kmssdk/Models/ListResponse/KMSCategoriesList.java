/*
 * Parses a page of categories from portal JSON: each item of "objects" becomes a KMSCategory, in
 * the order given, and totalCount is read from its own key.
 */
package com.evvania.kaltura.kmssdk.Models.ListResponse;

import com.evvania.kaltura.kmssdk.Models.KMSCategory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KMSCategoriesList {
    private final ArrayList<KMSCategory> mObjects = new ArrayList<>();
    private int mTotalCount;

    public void initWithJson(JSONObject json) {
        JSONArray objects = json.optJSONArray("objects");
        // A missing "objects" array leaves the list empty; totalCount still reads from its key and
        // is 0 when that is missing too.
        for (int i = 0; objects != null && i < objects.length(); i++) {
            KMSCategory category = new KMSCategory();
            category.initWithJson(objects.optJSONObject(i));
            mObjects.add(category);
        }
        mTotalCount = json.optInt("totalCount");
    }

    public List<KMSCategory> getObjects() {
        return mObjects;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
