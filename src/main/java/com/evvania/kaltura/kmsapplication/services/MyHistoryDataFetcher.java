/*
 * Pages through the user's view history, using the base class's first-page cache and its paging.
 * This subclass supplies only the controller call and maps the generic list callbacks onto the
 * history screen's interface.
 */
package com.evvania.kaltura.kmsapplication.services;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

/**
 * The entries the user watched, last watched first.
 */
public class MyHistoryDataFetcher extends EntriesDataFetcher {
    /**
     * One instance for the whole process, so a history fetched ahead and the history screen share
     * a single cache.
     */
    private static final MyHistoryDataFetcher sInstance = new MyHistoryDataFetcher();

    public static MyHistoryDataFetcher getInstance() {
        return sInstance;
    }

    /**
     * page: the page to fetch, null for the first one. listener may be null (a fetch ahead).
     */
    public void fetchData(Context context, Integer page, MyHistoryNotifyDataInterface listener) {
        // For page null or 1 the base class may answer from its cache before any request is made.
        fetch(context, page, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // With no listener the call only fills the cache.
                if (listener != null) {
                    listener.historyDataLoadCompleted(entriesList);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                if (listener != null) {
                    listener.historyDataLoadFailed();
                }
            }
        });
    }

    /**
     * The base class wraps listener so that a first page it receives is stored before the caller
     * hears of it.
     */
    @Override
    protected void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getMyHistoryEntries(filter, listener);
    }

    /**
     * A failure carries no reason, so callers can only show a generic error.
     */
    public interface MyHistoryNotifyDataInterface {
        void historyDataLoadCompleted(KMSEntriesList entriesList);

        void historyDataLoadFailed();
    }
}
