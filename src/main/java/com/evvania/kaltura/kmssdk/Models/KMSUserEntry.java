/*
 * Reads the user's progress on one entry from JSON; it is serializable so it is saved along with
 * the KMSEntry that holds it.
 */
package com.evvania.kaltura.kmssdk.Models;

import org.json.JSONObject;

import java.io.Serializable;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * The user's viewing history of an entry.
 */
public class KMSUserEntry implements Serializable {
    private String mExtendedStatus;
    private int mLastTimeReached;

    public void initWithJson(JSONObject json) {
        mExtendedStatus = optString(json, "extendedStatus");
        // A missing key reads as 0.
        mLastTimeReached = json.optInt("lastTimeReached");
    }

    public String getExtendedStatus() {
        return mExtendedStatus;
    }

    //Seconds
    public int getLastTimeReached() {
        return mLastTimeReached;
    }
}
