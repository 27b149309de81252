/*
 * Fetches the user's own media, always as the first page. Once it has loaded, every later call is
 * answered from the base class's cache until clearCache runs, for example after an upload
 * finishes.
 */
package com.evvania.kaltura.kmsapplication.services;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

/**
 * The user's own media (my page, home's upload shortcut).
 */
public class MyMediaDataFetcher extends EntriesDataFetcher {
    /**
     * One shared instance, so clearCache from the upload service drops the same list the screens
     * read.
     */
    private static final MyMediaDataFetcher sInstance = new MyMediaDataFetcher();

    public static MyMediaDataFetcher getInstance() {
        return sInstance;
    }

    /**
     * listener may be null (a fetch ahead).
     */
    public void fetchData(Context context, MyMediaNotifyDataInterface listener) {
        // page null is treated as the first page and sets no page on the filter, so a cached list
        // is returned at once.
        fetch(context, null, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // A fetch ahead has no listener and only warms the cache.
                if (listener != null) {
                    listener.dataLoadCompleted(entriesList);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                if (listener != null) {
                    listener.dataLoadFailed();
                }
            }
        });
    }

    /**
     * Only this controller call differs among the entry-list fetchers.
     */
    @Override
    protected void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getMyMediaEntries(filter, listener);
    }

    /**
     * Same two outcomes as the other list fetchers, under its own method names.
     */
    public interface MyMediaNotifyDataInterface {
        void dataLoadCompleted(KMSEntriesList entriesList);

        void dataLoadFailed();
    }
}
