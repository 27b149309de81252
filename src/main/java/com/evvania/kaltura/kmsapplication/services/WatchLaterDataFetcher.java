/*
 * Pages through the user's watch-later list on top of the base class's first-page cache. This
 * subclass supplies the controller call and passes results to its own listener interface, which
 * may be absent when the list is fetched ahead.
 */
package com.evvania.kaltura.kmsapplication.services;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

/**
 * The user's watch-later list.
 */
public class WatchLaterDataFetcher extends EntriesDataFetcher {
    /**
     * Eagerly created single instance, so all screens share one cached first page of the list.
     */
    private static final WatchLaterDataFetcher sInstance = new WatchLaterDataFetcher();

    public static WatchLaterDataFetcher getInstance() {
        return sInstance;
    }

    /**
     * page: the page to fetch, null for the first one. listener may be null (a fetch ahead).
     */
    public void fetchData(Context context, Integer page, WatchLaterNotifyDataInterface listener) {
        // Delegates to the base fetch, which decides between the cache and a portal request.
        fetch(context, page, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // Without a listener, a successful first page is still stored in the cache.
                if (listener != null) {
                    listener.watchLaterDataLoadCompleted(entriesList);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                if (listener != null) {
                    listener.watchLaterDataLoadFailed();
                }
            }
        });
    }

    /**
     * The filter carries the page only when one was requested, so a null page leaves the default
     * to the portal.
     */
    @Override
    protected void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getWatchLaterEntries(filter, listener);
    }

    /**
     * Failure carries no detail.
     */
    public interface WatchLaterNotifyDataInterface {
        void watchLaterDataLoadCompleted(KMSEntriesList entriesList);

        void watchLaterDataLoadFailed();
    }
}
