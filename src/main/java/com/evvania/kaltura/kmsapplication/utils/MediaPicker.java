package com.evvania.kaltura.kmsapplication.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The answer of the system media picker (UploadHelper's request 1300).
 */
public class MediaPicker {

    /**
     * Copies the picked media into a local file and opens the upload screen for it. Returns the
     * picked address, null when nothing was picked; an unreadable one gives an alert.
     */
    public static Uri getMediaUriFromResult(Activity activity, int resultCode, Intent data) {
        Uri uri = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || uri == null) {
            return null;
        }
        String path = FileUtils.getPath(activity, uri);
        if (path == null) {
            Utils.generateAlert(activity);
        } else {
            UploadHelper.openUploadActivity(activity, path);
        }
        return uri;
    }
}
