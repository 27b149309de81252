/*
 * Holds the disclaimer's text, the label of its agree choice and whether to show it before
 * uploading, all read from JSON by initWithJson.
 */
package com.evvania.kaltura.kmssdk.Models;

import org.json.JSONObject;

import static com.evvania.kaltura.kmssdk.Utils.optString;

/**
 * The terms shown to the user before an upload.
 */
public class KMSDisclaimerData {
    private String mText;
    private String mAgreeText;
    private boolean mDisplayBeforeUpload;

    public void initWithJson(JSONObject json) {
        mText = optString(json, "text");
        mAgreeText = optString(json, "agreeText");
        // A missing key reads as false, so the terms are not shown.
        mDisplayBeforeUpload = json.optBoolean("displayBeforeUpload");
    }

    public String getText() {
        return mText;
    }

    public String getAgreeText() {
        return mAgreeText;
    }

    public boolean displayBeforeUpload() {
        return mDisplayBeforeUpload;
    }
}
