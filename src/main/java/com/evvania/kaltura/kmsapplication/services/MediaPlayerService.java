/*
 * Keeps a started service alive around playback and carries out player commands that arrive as
 * broadcasts. The receiver is registered in onCreate and removed in onDestroy, so commands are
 * heard only while the service exists. Each start command and each command broadcast looks up the
 * application's current activity at that moment instead of holding on to one.
 */
package com.evvania.kaltura.kmsapplication.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;

/**
 * Runs while media plays. Started with the "media" extra it plays the application's playlist data
 * on the screen in front. It carries out the player commands other screens broadcast (MediaDoPause,
 * MediaDoFinish).
 */
public class MediaPlayerService extends Service {

    public static final String EXTRA_MEDIA = "media";

    private final BroadcastReceiver mPlayerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            KMSActivity activity = KMSApplication.get().getCurrentActivity();
            switch (intent.getAction()) {
                case "MediaDoPause":
                    // Pause goes straight to the media view, needs no current activity and leaves
                    // the service running.
                    KMSMediaView.get(context).pause();
                    break;
                case "MediaDoFinish":
                    if (activity != null) {
                        activity.stopPlayer();
                    }
                    // The service stops even when no activity was in front whose player could be
                    // stopped.
                    stopSelf();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaDoPause");
        filter.addAction("MediaDoFinish");
        registerReceiver(mPlayerReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        KMSActivity activity = KMSApplication.get().getCurrentActivity();
        // A start without the media extra, or with no activity in front, plays nothing but still
        // leaves the service started.
        if (intent != null && intent.hasExtra(EXTRA_MEDIA) && activity != null) {
            activity.playPlaylist();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // resume playback.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, and Android throws when it is asked to
        // unregister a receiver that is not registered.
        unregisterReceiver(mPlayerReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
