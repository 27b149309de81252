package com.evvania.kaltura.kmssdk.Models;

import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * A playlist with the page of its entries that was asked for; entriesCsvList names all of them.
 */
public class KMSPlaylist {
    private String mPlaylistId;
    private String mName;
    private String mDescription;
    private List<String> mTags = new ArrayList<>();
    private String mThumbnailUrl;
    private KMSEntriesList mEntries;
    private String mEntriesCsvList;
    private long mCreatedAt;
    private long mLastUpdated;
    private String mUserDisplayName;
    private String mType;
    private boolean mIsDetailsView;
    private String mUrl;
    private KMSChannel mFromChannel;

    public void initWithJson(JSONObject json) {
        mPlaylistId = optString(json, "id");
        mName = optString(json, "name");
        mDescription = optString(json, "description");
        JSONArray tags = json.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            mTags.add(tags.optString(i));
        }
        mThumbnailUrl = optString(json, "thumbnailUrl");
        JSONObject entries = json.optJSONObject("entries");
        if (entries != null) {
            mEntries = new KMSEntriesList();
            mEntries.initWithJson(entries);
        }
        mEntriesCsvList = optString(json, "entriesCsvList");
        mCreatedAt = json.optLong("createdAt");
        mLastUpdated = json.optLong("lastUpdated");
        mUserDisplayName = optString(json, "userDisplayName");
        mType = optString(json, "type");
        mIsDetailsView = json.optBoolean("isDetailsView");
        mUrl = optString(json, "url");
        JSONObject fromChannel = json.optJSONObject("fromChannel");
        if (fromChannel != null) {
            mFromChannel = new KMSChannel();
            mFromChannel.initWithJson(fromChannel);
        }
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public List<String> getTags() {
        return mTags;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public KMSEntriesList getEntries() {
        return mEntries;
    }

    //Comma list of the ids of all the playlist's entries
    public String getEntriesCsvList() {
        return mEntriesCsvList;
    }

    //Epoch seconds
    public long getCreatedAt() {
        return mCreatedAt;
    }

    //Epoch seconds
    public long getLastUpdated() {
        return mLastUpdated;
    }

    public String getUserDisplayName() {
        return mUserDisplayName;
    }

    //"playlist" or "custom_channel"
    public String getType() {
        return mType;
    }

    public boolean getIsDetailsView() {
        return mIsDetailsView;
    }

    public String getUrl() {
        return mUrl;
    }

    public KMSChannel getFromChannel() {
        return mFromChannel;
    }
}
