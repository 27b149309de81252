/*
 * Routes each launch of the app to the data its start screen will use. A shared image, video or
 * audio item goes to handleReceiveSharedMedia. Any other launch first asks Firebase Dynamic Links
 * for a pending link, then goes to handleFirebaseData, or to handleIntentData when there is no
 * link or the lookup fails. Each handler may build an intent from the launch data and hand it to
 * the application through setStartIntent. Every handler ends in doFinish, which starts
 * LoadingActivity only when this activity is the task root, and then closes this activity.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.utils.FileUtils;
import com.evvania.kaltura.kmsapplication.utils.Utils;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a send that carries a MIME type is treated as a share, and only image, video and
        // audio types are taken; the type is matched by prefix, so "video/mp4" passes.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")) {
                handleReceiveSharedMedia(intent);
            }
        } else {
            FirebaseDynamicLinks.getInstance()
                    .getDynamicLink(intent)
                    .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                        @Override
                        public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                            if (pendingDynamicLinkData == null) {
                                handleIntentData();
                            } else {
                                handleFirebaseData(pendingDynamicLinkData);
                            }
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        // Both listeners are bound to this activity, so they are dropped when it
                        // stops. A failed lookup starts as a launch without a dynamic link.
                        @Override
                        public void onFailure(Exception e) {
                            Log.w("StartActivity", "getDynamicLink:onFailure", e);
                            handleIntentData();
                        }
                    });
        }
    }

    private void handleReceiveSharedMedia(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without an EXTRA_STREAM uri no start intent is stored, but the activity still finishes
        // through doFinish.
        if (uri != null) {
            Intent homeIntent = new Intent(this, HomeActivity.class);
            homeIntent.putExtra("isReceivedShareMedia", true);
            homeIntent.putExtra("receivedMediaUri", uri);
            // The local path is resolved from the content uri through FileUtils and sent along
            // with the uri itself.
            String mediaLocalPath = FileUtils.getPath(this, uri);
            homeIntent.putExtra("mediaLocalPath", mediaLocalPath);
            KMSApplication.get().setStartIntent(homeIntent);
        }
        doFinish();
    }

    private void handleFirebaseData(PendingDynamicLinkData pendingDynamicLinkData) {
        Uri deepLink = pendingDynamicLinkData.getLink();
        // Link data with no link stores nothing and logs no event, but the activity still
        // finishes.
        if (deepLink != null) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent = extractIntentData(deepLink, intent);

            KMSApplication.get().setStartIntent(intent);
            FlurryAgent.logEvent("APPLICATION_LAUNCHED_FROM_DEEP_LINK");
        }
        doFinish();
    }

    private Intent extractIntentData(Uri deepLink, Intent intent) {
        String deepLinkStr = deepLink.toString();

        // Extract entry id / channel id / playlist id
        String entryId = "";
        String channelId = "";
        String playlistId = "";
        // The checks run on a lowercased copy, but ids are cut from the original string, so their
        // case is kept. The dedicated playlist test must come before the plain playlist test,
        // because every dedicated link also contains "/playlist/". Example: ".../channel/AbC"
        // gives channelId "AbC" and leaves entryId and playlistId empty.
        if (deepLinkStr.toLowerCase().contains("/media/")) {
            entryId = Utils.getEntryIdFromLink(deepLinkStr);
        } else if (deepLinkStr.toLowerCase().contains("/channel/")) {
            channelId = deepLinkStr.substring(deepLinkStr.lastIndexOf('/') + 1);
        } else if (deepLinkStr.toLowerCase().contains("/playlist/dedicated/")) {
            playlistId = Utils.getPlaylistIdFromUrlString(deepLinkStr);
        } else if (deepLinkStr.toLowerCase().contains("/playlist/")) {
            playlistId = deepLinkStr.substring(deepLinkStr.lastIndexOf('/') + 1);
        }

        // All three id extras are written on every call, as empty strings for the kinds that did
        // not match.
        intent.putExtra("isDeepLink", true);
        intent.putExtra("deepLinkStr", deepLinkStr);
        intent.putExtra("entryId", entryId);
        intent.putExtra("channelId", channelId);
        intent.putExtra("playlistId", playlistId);
        // The external-player flag is copied from the launching intent, not from the link, and
        // defaults to false.
        intent.putExtra("externalPlayerDeepLink", getIntent().getBooleanExtra("externalPlayerDeepLink", false));
        return intent;
    }

    private void handleIntentData() {
        Intent intent = new Intent();
        // A launch without extras stores no start intent and logs no event; it goes straight to
        // doFinish.
        if (getIntent() != null && getIntent().getExtras() != null) {

            Uri data = getIntent().getData();
            if (data != null) {//Launched by external app using deep link
                intent = extractIntentData(data, intent);
            }
            // Launch extras are copied after extraction, so any key they share overwrites the
            // value taken from the link, deepLinkStr included when the launch carries one.
            intent.putExtras(getIntent().getExtras());
            if (getIntent().hasExtra("deepLinkStr"))
                intent.putExtra("deepLinkStr", getIntent().getStringExtra("deepLinkStr"));

            KMSApplication.get().setStartIntent(intent);

            // A launch with an action is logged as regular, and one without an action as coming
            // from a push notification.
            if (getIntent() != null && getIntent().getAction() != null) {
                FlurryAgent.logEvent("APPLICATION_LAUNCHED_REGULAR");
            } else {
                FlurryAgent.logEvent("APPLICATION_LAUNCHED_FROM_PUSH_NOTIFICATION");
            }
        }

        doFinish();
    }

    private void doFinish() {
        // LoadingActivity is started, with the launch extras, only when this is the first activity
        // of its task; otherwise the activity just finishes and leaves the screens below it in
        // place.
        if (isTaskRoot()) {
            Intent intent = new Intent(getApplicationContext(), LoadingActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
        }

        finish();
    }

}
