package com.evvania.kaltura.kmsapplication.utils;

import android.content.Context;

import com.kaltura.playkit.providers.ovp.KalturaOvpMediaProvider;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the player needs from the portal and the media API: an entry's orientation, its playable
 * media, and the analytics settings.
 */
public class PlayKitUtils {

    public interface OnPortraitListener {
        void onPortrait(boolean isPortrait);
    }

    /**
     * Whether entryId plays in portrait. For the entry itself the portal's answer in the entry is
     * used; another entry id (an interactive path's node) is asked of the portal, and when that
     * fails it is taken as the entry's.
     */
    public static void isPortrait(KMSEntry entry, String entryId, Context context, OnPortraitListener listener) {
        if (entryId == null || entryId.equals(entry.getId())) {
            listener.onPortrait(entry.isPortrait());
            return;
        }
        KMS.getInstance(context).getEntriesController().getEntry(entryId, new KMSFilter(), new KMSEntriesController.OnGetEntryListener() {
            @Override
            public void onGetEntryCompleted(KMSEntry nodeEntry) {
                listener.onPortrait(nodeEntry.isPortrait());
            }

            @Override
            public void onGetEntryFailed(boolean needsLogin) {
                listener.onPortrait(entry.isPortrait());
            }
        });
    }

    /**
     * Loads the entry's playable media from the media API at the config's service URL, with the
     * entry's session (ks); the completion runs on the main thread.
     */
    public static void getPKMediaResponse(Context context, String entryId, String ks, KMSConfig config,
                                          KalturaOvpMediaProvider.Completion completion) {
        new KalturaOvpMediaProvider(config.getServiceUrl(), ks).setEntryId(entryId).load(completion);
    }

    /**
     * The analytics plugin's settings for what plays now; playbackContext is the place it plays
     * in (empty for none).
     */
    public static Map<String, Object> getKavaAnalyticsConfig(Context context, int partnerId, int uiConfId, String ks,
                                                             String playbackContext, String playlistName) {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("partnerId", partnerId);
        config.put("uiConfId", uiConfId);
        config.put("ks", ks);
        config.put("playbackContext", playbackContext);
        config.put("playlistName", playlistName);
        config.put("application", context.getPackageName());
        return config;
    }
}
