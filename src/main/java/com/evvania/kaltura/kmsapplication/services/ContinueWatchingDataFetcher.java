/*
 * Pages through the continue-watching entries. It hands the base class a request that asks the
 * entries controller for them, and it adapts the base class's list callbacks to this screen's own
 * interface. A cached first page answers at once, and any other page goes to the portal.
 */
package com.evvania.kaltura.kmsapplication.services;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

/**
 * The entries the user started and did not finish.
 */
public class ContinueWatchingDataFetcher extends EntriesDataFetcher {
    /**
     * Created when the class loads, so every caller shares this one instance and with it the one
     * first-page cache.
     */
    private static final ContinueWatchingDataFetcher sInstance = new ContinueWatchingDataFetcher();

    public static ContinueWatchingDataFetcher getInstance() {
        return sInstance;
    }

    /**
     * page: the page to fetch, null for the first one. listener may be null (a fetch ahead).
     */
    public void fetchData(Context context, Integer page, ContinueWatchingNotifyDataInterface listener) {
        // The call goes through the base fetch, so a cached first page is handed back without
        // request being called at all.
        fetch(context, page, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // A fetch ahead passes no listener, and the list still lands in the base class's
                // first-page cache.
                if (listener != null) {
                    listener.continueWatchingDataLoadCompleted(entriesList);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                if (listener != null) {
                    listener.continueWatchingDataLoadFailed();
                }
            }
        });
    }

    /**
     * The base fetch calls this with a filter that has a page set only when the caller gave one.
     */
    @Override
    protected void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getContinueWatchingEntries(filter, listener);
    }

    /**
     * Callers get either the list or a bare failure, with no reason attached.
     */
    public interface ContinueWatchingNotifyDataInterface {
        void continueWatchingDataLoadCompleted(KMSEntriesList entriesList);

        void continueWatchingDataLoadFailed();
    }
}
