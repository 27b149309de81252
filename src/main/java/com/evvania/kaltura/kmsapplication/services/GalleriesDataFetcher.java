package com.evvania.kaltura.kmsapplication.services;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSCategoriesList;

/**
 * Fetches the portal's galleries and keeps the last list fetched, for the explore page.
 */
public class GalleriesDataFetcher {

    private static GalleriesDataFetcher sInstance;
    private KMSCategoriesList mGalleries;

    public interface GalleriesNotifyDataInterface {
        void galleriesDataLoadCompleted(KMSCategoriesList galleries);

        void galleriesDataLoadFailed();
    }

    public static synchronized GalleriesDataFetcher getInstance() {
        if (sInstance == null) {
            sInstance = new GalleriesDataFetcher();
        }
        return sInstance;
    }

    /**
     * The galleries last fetched; null until a fetch succeeds.
     */
    public KMSCategoriesList getGalleries() {
        return mGalleries;
    }

    /**
     * Always asks the portal, so the list follows the user who is signed in; listener may be null.
     */
    public void fetchData(Context context, final GalleriesNotifyDataInterface listener) {
        KMSFilter filter = new KMSFilter();
        filter.setPageSize(500);
        KMS.getInstance(context).getChannelsController().getGalleriesList(filter, new KMSChannelsController.OnGetGalleriesListener() {
            @Override
            public void onGetGalleriesCompleted(KMSCategoriesList galleries) {
                mGalleries = galleries;
                if (listener != null) {
                    listener.galleriesDataLoadCompleted(galleries);
                }
            }

            @Override
            public void onGetGalleriesFailed() {
                if (listener != null) {
                    listener.galleriesDataLoadFailed();
                }
            }
        });
    }
}
