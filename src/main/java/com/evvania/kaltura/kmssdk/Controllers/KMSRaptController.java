/*
 * Reads an entry's file assets with the entry's player session. getFileAssets lists the assets
 * whose object id is the entry, and serveFileAsset fetches one asset's content as a string by its
 * asset id. Each request goes through the base class's queue, and its response is turned into a
 * success or a failure callback.
 */
package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;

import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.kaltura.client.services.FileAssetService;
import com.kaltura.client.types.FileAsset;
import com.kaltura.client.types.FileAssetFilter;

import java.util.List;

/**
 * Interactive path (RAPT) data of an entry through the media API: the entry's file assets, and the
 * text of one of them. Listeners are called on the API client's threads.
 */
public class KMSRaptController extends KMSBaseController {

    public KMSRaptController(Context context, String kmsInstanceURL, String sessionCookie) {
        super(context, kmsInstanceURL, sessionCookie);
    }

    public void getFileAssets(KMSEntry entry, final GetFileAssetsListener listener) {
        FileAssetFilter filter = new FileAssetFilter();
        // Only assets attached to this entry's id are listed.
        filter.setObjectIdEqual(entry.getId());
        queue(FileAssetService.list(filter), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                listener.onGetFileAssetsComplete(response.results.getObjects());
            } else {
                listener.onGetFileAssetsFailure();
            }
        });
    }

    public void serveFileAsset(KMSEntry entry, Long fileAssetId, final ServeFileAssetListener listener) {
        // The entry is used only for its player session; the asset is picked by fileAssetId alone,
        // which the results of getFileAssets provide.
        queue(FileAssetService.serve(fileAssetId), entry.getEntryPlayerKs(), response -> {
            if (response.isSuccess()) {
                listener.onServeFileAssetComplete(response.results);
            } else {
                listener.onServeFileAssetFailure();
            }
        });
    }

    //Listeners
    public interface GetFileAssetsListener {
        void onGetFileAssetsComplete(List<FileAsset> objects);

        void onGetFileAssetsFailure();
    }

    public interface ServeFileAssetListener {
        void onServeFileAssetComplete(String results);

        void onServeFileAssetFailure();
    }
}
