/*
 * Reads the session's user from portal JSON: status, id, display name, role and whether they may
 * upload; a missing status reads 0 and a missing flag reads false.
 */
package com.evvania.kaltura.kmssdk.Models;

import org.json.JSONObject;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * The user of the current session; status 1 means logged in.
 */
public class KMSUserAccess {
    private int mStatus;
    private String mUserId;
    private String mUserDisplayName;
    private String mUserRole;
    private boolean mUploadAllowed;

    public void initWithJson(JSONObject json) {
        mStatus = json.optInt("status");
        mUserId = optString(json, "userId");
        mUserDisplayName = optString(json, "userDisplayName");
        mUserRole = optString(json, "userRole");
        mUploadAllowed = json.optBoolean("uploadAllowed");
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean isUserLoggedIn() {
        // Only status 1 counts; a 0 from a missing key, or any other value, reads as not logged
        // in.
        return mStatus == 1;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserDisplayName() {
        return mUserDisplayName;
    }

    public String getUserRole() {
        return mUserRole;
    }

    public boolean isUploadAllowed() {
        return mUploadAllowed;
    }

    @Override
    public String toString() {
        // Leaves out the display name; a missing id or role shows as "null".
        return "status=" + mStatus + " userId=" + mUserId + " role=" + mUserRole;
    }
}
