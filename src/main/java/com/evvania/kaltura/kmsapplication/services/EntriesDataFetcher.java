package com.evvania.kaltura.kmsapplication.services;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

/**
 * Base of the my-page list fetchers, which the list screens also page through. The first page is
 * kept until clearCache, so a list fetched ahead (Utils.clearCachedDataAndFetch) is answered at
 * once; other pages always ask the portal.
 */
public abstract class EntriesDataFetcher {
    private KMSEntriesList mCache;

    public void clearCache() {
        mCache = null;
    }

    protected abstract void request(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener);

    /**
     * page null stands for the first page.
     */
    public void fetch(Context context, Integer page, KMSEntriesController.OnGetEntryListListener listener) {
        boolean firstPage = page == null || page == 1;
        if (firstPage && mCache != null) {
            listener.onGetEntryListCompleted(mCache);
            return;
        }
        KMSFilter filter = new KMSFilter();
        if (page != null) {
            filter.setPage(page);
        }
        request(KMS.getInstance(context).getEntriesController(), filter, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                if (firstPage) {
                    mCache = entriesList;
                }
                listener.onGetEntryListCompleted(entriesList);
            }

            @Override
            public void onGetEntryListFailed() {
                listener.onGetEntryListFailed();
            }
        });
    }
}
