package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;

import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.Client;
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

    private Client client(KMSEntry entry) {
        Client client = KMS.getInstance(mContext).getClient();
        client.setKs(entry.getEntryPlayerKs());
        return client;
    }

    public void getFileAssets(KMSEntry entry, final GetFileAssetsListener listener) {
        FileAssetFilter filter = new FileAssetFilter();
        filter.setObjectIdEqual(entry.getId());
        APIOkRequestsExecutor.getExecutor().queue(FileAssetService.list(filter).setCompletion(response -> {
            if (response.isSuccess()) {
                listener.onGetFileAssetsComplete(response.results.getObjects());
            } else {
                listener.onGetFileAssetsFailure();
            }
        }).build(client(entry)));
    }

    public void serveFileAsset(KMSEntry entry, Long fileAssetId, final ServeFileAssetListener listener) {
        APIOkRequestsExecutor.getExecutor().queue(FileAssetService.serve(fileAssetId).setCompletion(response -> {
            if (response.isSuccess()) {
                listener.onServeFileAssetComplete(response.results);
            } else {
                listener.onServeFileAssetFailure();
            }
        }).build(client(entry)));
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
