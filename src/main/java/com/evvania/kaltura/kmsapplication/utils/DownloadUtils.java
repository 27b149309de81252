/*
 * Decides whether a download may start under the wifi-only setting and answers through the
 * listener synchronously, before returning.
 */
package com.evvania.kaltura.kmsapplication.utils;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;

public class DownloadUtils {

    /**
     * Downloads follow the wifi-only setting: with it on, they start only on wifi.
     */
    public static void validateDownload(KMSEntry entry, KMSActivity activity, OnValidateDownloadListener listener) {
        // The entry is not consulted. The answer depends only on the setting and on the connection
        // the activity sees.
        if (KMSApplication.get().isPlayOnWifiOnly() && !Utils.isWifiConnected(activity)) {
            listener.onValidateDownloadFailed(R.string.download_on_wifi_only_message);
        } else {
            listener.onValidateDownloadSucceeded();
        }
    }

    public interface OnValidateDownloadListener {
        void onValidateDownloadSucceeded();

        /**
         * The failure carries a string resource id for the caller to show.
         */
        void onValidateDownloadFailed(int messageResId);
    }
}
