package com.evvania.kaltura.kmsapplication.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.utils.XAPIManager;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;

/**
 * Uploads the file in "mediaFilePath" to the portal as a new entry named "mediaTitle". When the
 * portal has it, the upload's xAPI event goes out, the cached list of the user's media is dropped
 * and UploadMediaFinishedBroadcast tells the screens to reload it; a failure is shown as a toast.
 */
public class UploadMediaService extends Service {

    public static final String BROADCAST_UPLOAD_FINISHED = "com.kaltura.UploadMediaFinishedBroadcast";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String path = intent.getStringExtra("mediaFilePath");
        String title = intent.getStringExtra("mediaTitle");
        boolean disclaimerAgreed = intent.getBooleanExtra("disclaimerAgreed", false);
        KMS.getInstance(this).getEntriesController().uploadEntry(path, title, disclaimerAgreed, new KMSEntriesController.OnGetEntryListener() {
            @Override
            public void onGetEntryCompleted(KMSEntry entry) {
                XAPIManager.INSTANCE.sendUploadEntryEvent(entry.getId());
                MyMediaDataFetcher.getInstance().clearCache();
                sendBroadcast(new Intent(BROADCAST_UPLOAD_FINISHED));
                stopSelf(startId);
            }

            @Override
            public void onGetEntryFailed(boolean needsLogin) {
                Toast.makeText(getApplicationContext(), R.string.upload_failed, Toast.LENGTH_LONG).show();
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
