package com.evvania.kaltura.kmsapplication.activities;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.fragments.SearchUrlFragment;
import com.evvania.kaltura.kmsapplication.utils.UploadHelper;
import com.evvania.kaltura.kmssdk.Controllers.KMSConfigController;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;

import java.util.ArrayList;

/**
 * Picks the portal: with a portal chosen before, its config is fetched at once; otherwise, or when
 * that fails, the user types or picks an address in SearchUrlFragment. Once the portal answers,
 * the user's access is fetched and HomeActivity opens with the stored start intent.
 */
public class LoadingActivity extends AppCompatActivity implements SearchUrlFragment.OnUrlSubmitListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        final KMS kms = KMS.getInstance(this);
        if (TextUtils.isEmpty(kms.getKmsInstanceUrl())) {
            showUrlPicker();
        } else {
            kms.getConfigController().getConfig(new KMSConfigController.OnGetConfigListener() {
                @Override
                public void onGetConfigCompleted(KMSConfig config) {
                    onValidateUrl(config);
                }

                @Override
                public void onGetConfigFailed() {
                    // Offline, home opens the no-connection screen, which leads to the downloads.
                    if (getSystemService(ConnectivityManager.class).getActiveNetworkInfo() == null) openHome(); else showUrlPicker();
                }
            });
        }
    }

    private void showUrlPicker() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new SearchUrlFragment()).commitAllowingStateLoss();
        }
    }

    @Override
    public void onValidateUrl(KMSConfig config) {
        findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        final KMS kms = KMS.getInstance(this);
        kms.getUserAccessController().getUserData(new KMSUserAccessController.OnGetUserDataListener() {
            @Override
            public void onGetUserDataCompleted(KMSUserAccess userAccess) {
                kms.setUserAccess(userAccess);
                openHome();
            }

            @Override
            public void onGetUserDataFailed() {
                // An anonymous user: not logged in.
                kms.setUserAccess(new KMSUserAccess());
                openHome();
            }
        });
    }

    /**
     * Opens home with the start intent's extras. Shared media then goes on to the upload screen (for
     * a signed-out user, home asks for the sign-in first and opens it) and a link to its entry,
     * playlist or channel.
     */
    private void openHome() {
        Intent startIntent = KMSApplication.get().takeStartIntent();
        Intent homeIntent = new Intent(this, HomeActivity.class);
        if (startIntent != null && startIntent.getExtras() != null) {
            homeIntent.putExtras(startIntent.getExtras());
        }
        startActivity(homeIntent);

        if (homeIntent.getBooleanExtra("isReceivedShareMedia", false)) {
            KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
            if (userAccess == null || userAccess.isUserLoggedIn()) {
                UploadHelper.openUploadActivity(this, homeIntent.getStringExtra("mediaLocalPath"));
            }
        } else if (homeIntent.getBooleanExtra("isDeepLink", false)) {
            openDeepLink(homeIntent);
        }
        finish();
    }

    private void openDeepLink(Intent intent) {
        String playlistId = intent.getStringExtra("playlistId");
        String channelId = intent.getStringExtra("channelId");
        String entryId = intent.getStringExtra("entryId");
        if (!TextUtils.isEmpty(playlistId)) {
            // The page reads a name and a thumbnail too; blank ones are taken from the playlist once it loads.
            startActivity(new Intent(this, PlaylistPageActivity.class).putExtra(PlaylistPageActivity.INTENT_PLAYLIST_ID, playlistId)
                    .putExtra(PlaylistPageActivity.INTENT_PLAYLIST_NAME, "").putExtra(PlaylistPageActivity.INTENT_PLAYLIST_THUMBNAIL_URL, ""));
        } else if (!TextUtils.isEmpty(channelId)) {
            startActivity(new Intent(this, ChannelsListActivity.class).putExtra(ChannelsListActivity.EXTRA_CHANNEL_ID, channelId));
        } else if (!TextUtils.isEmpty(entryId)) {
            // The entry plays on whichever screen is in front once it arrives.
            KMS.getInstance(this).getEntriesController().getEntry(entryId, new KMSFilter(), new KMSEntriesController.OnGetEntryListener() {
                @Override
                public void onGetEntryCompleted(KMSEntry entry) {
                    ArrayList<KMSEntry> entries = new ArrayList<>();
                    entries.add(entry);
                    KMSApplication.get().setPlaylistData(entries, null, 0, null, null, false);
                    KMSActivity activity = KMSApplication.get().getCurrentActivity();
                    if (activity != null) {
                        activity.playPlaylist();
                    }
                }

                @Override
                public void onGetEntryFailed(boolean needsLogin) {
                }
            });
        }
    }
}
