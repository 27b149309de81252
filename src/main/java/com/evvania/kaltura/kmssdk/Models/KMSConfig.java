/*
 * Turns the portal's settings JSON into one object that is read through getters; initWithJson must
 * run first, or every field keeps its Java default of null or false. Strings and the two end
 * points are null when their key is missing or JSON null, and flags read false. The disclaimer is
 * built only when present, while the home playlists always get a list, which is empty when the
 * portal sends none.
 */
package com.evvania.kaltura.kmssdk.Models;

import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSPlaylistList;

import org.json.JSONObject;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * The portal's settings for the app.
 */
public class KMSConfig {
    // Public fields, not getters: Kotlin reads them as xAPIVideoEndPercent / xAPIVideoEndSeconds;
    // null when the portal sets no end point.
    public Integer xAPIVideoEndPercent;
    public Integer xAPIVideoEndSeconds;

    private String mPartnerId;
    private String mUiConfId;
    private String mServiceUrl;
    private String mSecuredCDNUrl;
    private String mTitle;
    private String mDefaultPublishStatusOnUpload;
    private String mDownloadToGoQuality;
    private boolean mPlayerAutoPlayOnLoad;
    private boolean mHistoryEnabled;
    private boolean mXAPIEnabled;
    private boolean mWebAuthenticationLogin;
    private boolean mHideInspireMe;
    private boolean mUploadEnabled;
    private boolean mChannelsEnabled;
    private boolean mShowMySubscriptionSection;
    private boolean mChannelSubscriptionEnabled;
    private boolean mAllowPushNotifications;
    private boolean mPlaylistContinuousPlay;
    private boolean mDontShowLoginInMyPage;
    private boolean mWatchLaterEnabled;
    private boolean mHidePublisherName;
    private boolean mFiveStarRatingEnabled;
    private boolean mLikeEnabled;
    private KMSDisclaimerData mDisclaimerData;
    private KMSPlaylistList mHomePlaylists;

    public void initWithJson(JSONObject json) {
        // Utils.optString gives null, not "", for a missing or JSON-null key, so each string
        // getter below can return null.
        mPartnerId = optString(json, "partnerId");
        mUiConfId = optString(json, "uiConfId");
        mServiceUrl = optString(json, "serviceUrl");
        mSecuredCDNUrl = optString(json, "securedCDNUrl");
        mTitle = optString(json, "title");
        mDefaultPublishStatusOnUpload = optString(json, "defaultPublishStatusOnUpload");
        mDownloadToGoQuality = optString(json, "downloadToGoQuality");
        // A missing key reads as false, so a feature the portal doesn't mention counts as off.
        mPlayerAutoPlayOnLoad = json.optBoolean("playerAutoPlayOnLoad");
        mHistoryEnabled = json.optBoolean("historyEnabled");
        mXAPIEnabled = json.optBoolean("xAPIEnabled");
        mWebAuthenticationLogin = json.optBoolean("webAuthenticationLogin");
        mHideInspireMe = json.optBoolean("hideInspireMe");
        mUploadEnabled = json.optBoolean("uploadEnabled");
        mChannelsEnabled = json.optBoolean("channelsEnabled");
        mShowMySubscriptionSection = json.optBoolean("showMySubscriptionSection");
        mChannelSubscriptionEnabled = json.optBoolean("channelSubscriptionEnabled");
        mAllowPushNotifications = json.optBoolean("allowPushNotifications");
        mPlaylistContinuousPlay = json.optBoolean("playlistContinuousPlay");
        mDontShowLoginInMyPage = json.optBoolean("dontShowLoginInMyPage");
        mWatchLaterEnabled = json.optBoolean("watchLaterEnabled");
        mHidePublisherName = json.optBoolean("hidePublisherName");
        mFiveStarRatingEnabled = json.optBoolean("fiveStarRatingEnabled");
        mLikeEnabled = json.optBoolean("likeEnabled");
        // isNull is checked first because optInt turns a missing key into 0, which would look like
        // a real end point; for example {"xAPIVideoEndPercent": 90} gives 90, a missing key or
        // null gives null, and text that is not a number gives 0.
        xAPIVideoEndPercent = json.isNull("xAPIVideoEndPercent") ? null : json.optInt("xAPIVideoEndPercent");
        xAPIVideoEndSeconds = json.isNull("xAPIVideoEndSeconds") ? null : json.optInt("xAPIVideoEndSeconds");
        // The disclaimer object is made only when present, so getDisclaimerData stays null for a
        // portal that sends none.
        JSONObject disclaimer = json.optJSONObject("disclaimer");
        if (disclaimer != null) {
            mDisclaimerData = new KMSDisclaimerData();
            mDisclaimerData.initWithJson(disclaimer);
        }
        // The list is created before the lookup, so getHomePlaylists never returns null after
        // initWithJson; with no "homePlaylists" object it is empty and its totalCount is 0.
        mHomePlaylists = new KMSPlaylistList();
        JSONObject homePlaylists = json.optJSONObject("homePlaylists");
        if (homePlaylists != null) {
            mHomePlaylists.initWithJson(homePlaylists);
        }
    }

    public String getPartnerId() {
        return mPartnerId;
    }

    public String getUiConfId() {
        return mUiConfId;
    }

    public String getServiceUrl() {
        return mServiceUrl;
    }

    public String getSecuredCDNUrl() {
        return mSecuredCDNUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDefaultPublishStatusOnUpload() {
        return mDefaultPublishStatusOnUpload;
    }

    public String getDownloadToGoQuality() {
        return mDownloadToGoQuality;
    }

    public boolean getPlayerAutoPlayOnLoad() {
        return mPlayerAutoPlayOnLoad;
    }

    public boolean isHistoryEnabled() {
        return mHistoryEnabled;
    }

    public boolean isXAPIEnabled() {
        return mXAPIEnabled;
    }

    public boolean isWebAuthenticationLogin() {
        return mWebAuthenticationLogin;
    }

    public boolean isHideInspireMe() {
        return mHideInspireMe;
    }

    public boolean isUploadEnabled() {
        return mUploadEnabled;
    }

    public boolean isChannelsEnabled() {
        return mChannelsEnabled;
    }

    public boolean isShowMySubscriptionSection() {
        return mShowMySubscriptionSection;
    }

    public boolean isChannelSubscriptionEnabled() {
        return mChannelSubscriptionEnabled;
    }

    public boolean isAllowPushNotifications() {
        return mAllowPushNotifications;
    }

    public boolean isPlaylistContinuousPlay() {
        return mPlaylistContinuousPlay;
    }

    public boolean getDontShowLoginInMyPage() {
        return mDontShowLoginInMyPage;
    }

    public boolean isWatchLaterEnabled() {
        return mWatchLaterEnabled;
    }

    public boolean isHidePublisherName() {
        return mHidePublisherName;
    }

    public boolean isFiveStarRatingEnabled() {
        return mFiveStarRatingEnabled;
    }

    public boolean isLikeEnabled() {
        return mLikeEnabled;
    }

    /**
     * Null when the settings held no "disclaimer" object, so check it before use.
     */
    public KMSDisclaimerData getDisclaimerData() {
        return mDisclaimerData;
    }

    /**
     * Returns the same list object on each call, so the parts that getPartlyPlaylistlist makes
     * from it stay until its resetPlaylist.
     */
    public KMSPlaylistList getHomePlaylists() {
        return mHomePlaylists;
    }
}
