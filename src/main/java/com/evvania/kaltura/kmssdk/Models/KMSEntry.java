/*
 * Parses one media entry from portal JSON into flat fields, plus the user's history with it (a
 * KMSUserEntry) and, for live entries, a map of live status texts. Strings are null when missing,
 * numbers 0 and flags false. The download flag and progress never come from JSON; only their
 * setters change them, and they are serialized with the rest.
 */
package com.evvania.kaltura.kmssdk.Models;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * A media entry of the portal. Serializable, since downloads are kept in a file.
 */
public class KMSEntry implements Serializable {
    private String mId;
    private String mName;
    private String mDisplayName;
    private String mThumbnailUrl;
    private int mDuration;
    private int mMediaType;
    private int mType;
    private int mStatus;
    private String mEntryType;
    private String mReferenceId;
    private boolean mDvrStatus;
    private String mEntryPlayerKs;
    private boolean mIsQuizEntry;
    private boolean mIsRaptEntry;
    private boolean mIsPortrait;
    private boolean mIs360;
    private int mPlays;
    private int mLikes;
    private boolean mIsLiked;
    private double mAverageRank;
    private int mCurrentUserRating;
    private HashMap<String, String> mLiveStatus;
    private KMSUserEntry mHistoryUserEntry;
    /**
     * initWithJson leaves these two untouched, so reading an entry's JSON again keeps its download
     * flag and progress.
     */
    private boolean mDownloading;
    private int mDownloadProgress;

    public void initWithJson(JSONObject json) {
        mId = optString(json, "id");
        mName = optString(json, "name");
        mDisplayName = optString(json, "displayName");
        mThumbnailUrl = optString(json, "thumbnailUrl");
        // Missing numbers read as 0, and 0 is not among the codes listed on the getters below.
        mDuration = json.optInt("duration");
        mMediaType = json.optInt("mediaType");
        mType = json.optInt("type");
        mStatus = json.optInt("status");
        mEntryType = optString(json, "entryType");
        mReferenceId = optString(json, "referenceId");
        mDvrStatus = json.optBoolean("dvrStatus");
        mEntryPlayerKs = optString(json, "entryPlayerKs");
        mIsQuizEntry = json.optBoolean("isQuizEntry");
        mIsRaptEntry = json.optBoolean("isRaptEntry");
        mIsPortrait = json.optBoolean("isPortrait");
        mIs360 = json.optBoolean("is360");
        mPlays = json.optInt("plays");
        mLikes = json.optInt("likes");
        mIsLiked = json.optBoolean("isLiked");
        // The fallback makes a missing rank read 0.0; a number sent as text, such as "4.5", still
        // reads as 4.5.
        mAverageRank = json.optDouble("averageRank", 0);
        mCurrentUserRating = json.optInt("currentUserRating");

        // Each value goes through Utils.optString, so a JSON null becomes a null in the map rather
        // than the text "null", and a number becomes its text.
        JSONObject liveStatus = json.optJSONObject("liveStatus");
        if (liveStatus != null) {
            mLiveStatus = new HashMap<>();
            for (Iterator<String> keys = liveStatus.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mLiveStatus.put(key, optString(liveStatus, key));
            }
        }
        // Set only when present, so a new entry has null history, and a later initWithJson call
        // without this key keeps the earlier one.
        JSONObject historyUserEntry = json.optJSONObject("historyUserEntry");
        if (historyUserEntry != null) {
            mHistoryUserEntry = new KMSUserEntry();
            mHistoryUserEntry.initWithJson(historyUserEntry);
        }
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    //The owner's name
    public String getDisplayName() {
        return mDisplayName;
    }

    //Base thumbnail address; see KMS.getThumbnailUrl
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    //Seconds
    public int getDuration() {
        return mDuration;
    }

    //1 video, 2 image, 5 audio, 201 live
    public int getMediaType() {
        return mMediaType;
    }

    //7 live, 1000 YouTube
    public int getType() {
        return mType;
    }

    //-1 conversion error, 1 converting, 2 ready
    public int getStatus() {
        return mStatus;
    }

    public String getEntryType() {
        return mEntryType;
    }

    public String getReferenceId() {
        return mReferenceId;
    }

    public boolean getDvrStatus() {
        return mDvrStatus;
    }

    //The media API session (ks) for playing this entry
    public String getEntryPlayerKs() {
        return mEntryPlayerKs;
    }

    public boolean isQuizEntry() {
        return mIsQuizEntry;
    }

    public boolean isRaptEntry() {
        return mIsRaptEntry;
    }

    /**
     * A 360-degree video, played with the VR settings.
     */
    public boolean is360() {
        return mIs360;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    /**
     * Overrides the value read from JSON until the next initWithJson.
     */
    public void setIsPortrait(boolean isPortrait) {
        mIsPortrait = isPortrait;
    }

    public int getPlays() {
        return mPlays;
    }

    public int getLikes() {
        return mLikes;
    }

    public boolean isLiked() {
        return mIsLiked;
    }

    public double getAverageRank() {
        return mAverageRank;
    }

    public int getCurrentUserRating() {
        return mCurrentUserRating;
    }

    //liveMessage, liveStartTime, liveEndTime, liveStartTimeZone; null for entries that are not live
    public HashMap<String, String> getLiveStatus() {
        return mLiveStatus;
    }

    /**
     * Null unless the JSON held a "historyUserEntry" object.
     */
    public KMSUserEntry getHistoryUserEntry() {
        return mHistoryUserEntry;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void setDownloadProgress(int downloadProgress) {
        mDownloadProgress = downloadProgress;
    }
}
