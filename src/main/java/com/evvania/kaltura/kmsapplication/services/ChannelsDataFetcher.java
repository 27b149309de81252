/*
 * Loads the user's subscribed channels from the portal through the KMS SDK and keeps the latest
 * successful list in one shared instance, also handing it to the application. isSubscribed answers
 * from that kept list, so it returns false until a fetch has completed and reflects only the most
 * recent one; a failed fetch leaves the previous list in place.
 */
package com.evvania.kaltura.kmsapplication.services;

import android.content.Context;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;

/**
 * Fetches the channels the user subscribed to and keeps the last list fetched (also as the
 * application's current channel list).
 */
public class ChannelsDataFetcher {

    /**
     * Created on first use inside the synchronized getInstance.
     */
    private static ChannelsDataFetcher sInstance;
    private KMSChannelsList mChannels;

    public interface ChannelsNotifyDataInterface {
        void dataLoadCompleted(KMSChannelsList channelsList);

        void dataLoadFailed();
    }

    public static synchronized ChannelsDataFetcher getInstance() {
        if (sInstance == null) {
            sInstance = new ChannelsDataFetcher();
        }
        return sInstance;
    }

    /**
     * Whether the last list fetched holds the channel.
     */
    public boolean isSubscribed(String channelId) {
        if (mChannels != null) {
            for (KMSChannel channel : mChannels.getObjects()) {
                // Compared as channel id equals channelId, so a null channelId matches nothing.
                if (channel.getId().equals(channelId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Always asks the portal, since subscriptions change on other screens; listener may be null.
     */
    public void fetchData(Context context, final ChannelsNotifyDataInterface listener) {
        KMSFilter filter = new KMSFilter();
        // Only subscriptions are asked for, as the first page of up to 500 channels.
        filter.setType("subscribe");
        filter.setPage(1);
        filter.setPageSize(500);
        KMS.getInstance(context).getChannelsController().getMyChannelsList(filter, new KMSChannelsController.OnGetChannelListListener() {
            @Override
            public void onGetChannelListCompleted(KMSChannelsList channelsList) {
                // Stored before the listener hears of it, so isSubscribed called from
                // dataLoadCompleted already sees the new list.
                mChannels = channelsList;
                KMSApplication.get().setCurrentChannelList(channelsList);
                if (listener != null) {
                    listener.dataLoadCompleted(channelsList);
                }
            }

            @Override
            public void onGetChannelListFailed() {
                if (listener != null) {
                    listener.dataLoadFailed();
                }
            }
        });
    }
}
