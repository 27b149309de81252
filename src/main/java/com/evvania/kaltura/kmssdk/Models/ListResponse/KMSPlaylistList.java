package com.evvania.kaltura.kmssdk.Models.ListResponse;

import com.evvania.kaltura.kmssdk.Models.KMSPlaylist;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of playlists. As the config's home playlists it is loaded in two parts: the mandatory
 * first ones, shown first, and the rest.
 */
public class KMSPlaylistList {
    public static final int MANDATORY_PLAYLISTS = 3;

    private ArrayList<KMSPlaylist> mObjects = new ArrayList<>();
    private int mTotalCount;
    private final KMSPlaylistList[] mParts = new KMSPlaylistList[2];

    public void initWithJson(JSONObject json) {
        JSONArray objects = json.optJSONArray("objects");
        for (int i = 0; objects != null && i < objects.length(); i++) {
            KMSPlaylist playlist = new KMSPlaylist();
            playlist.initWithJson(objects.optJSONObject(i));
            mObjects.add(playlist);
        }
        mTotalCount = json.optInt("totalCount");
    }

    public List<KMSPlaylist> getObjects() {
        return mObjects;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public int size() {
        return mObjects.size();
    }

    //This list's playlists followed by the other's
    public KMSPlaylistList mergePlaylistlist(KMSPlaylistList other) {
        KMSPlaylistList merged = new KMSPlaylistList();
        merged.mObjects.addAll(mObjects);
        merged.mObjects.addAll(other.mObjects);
        merged.mTotalCount = mTotalCount + other.mTotalCount;
        return merged;
    }

    /**
     * The first playlists (mandatory) or the others, as a list of their own that stays the same
     * one, with whatever a load put in it, until resetPlaylist.
     */
    public KMSPlaylistList getPartlyPlaylistlist(boolean mandatory) {
        int part = mandatory ? 0 : 1;
        if (mParts[part] == null) {
            int split = Math.min(MANDATORY_PLAYLISTS, mObjects.size());
            mParts[part] = new KMSPlaylistList();
            mParts[part].mObjects = new ArrayList<>(mandatory ? mObjects.subList(0, split) : mObjects.subList(split, mObjects.size()));
            mParts[part].mTotalCount = mParts[part].mObjects.size();
        }
        return mParts[part];
    }

    //Starts a new load: the parts are made again from the playlists as they came
    public void resetPlaylist() {
        mParts[0] = null;
        mParts[1] = null;
    }
}
