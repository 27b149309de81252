package com.evvania.kaltura.kmsapplication.services;

import android.app.IntentService;
import android.content.Intent;

import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;

/**
 * Refreshes the signed-in user's subscribed channels (ChannelsDataFetcher, and through it the
 * application's current channel list) when the home screen starts.
 */
public class SubscriptionsIntentService extends IntentService {

    public SubscriptionsIntentService() {
        super("SubscriptionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        if (userAccess != null && userAccess.isUserLoggedIn()) {
            ChannelsDataFetcher.getInstance().fetchData(getApplicationContext(), null);
        }
    }
}
