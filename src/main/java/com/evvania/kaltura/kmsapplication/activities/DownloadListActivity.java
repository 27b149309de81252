package com.evvania.kaltura.kmsapplication.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.services.EntriesDataFetcher;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * The downloaded entries. Its rows play the local copies (EntryListAdapter marks the playlist
 * local on this screen) and delete them from their download button; the list follows
 * DownloadManager's list-changed broadcast.
 */
public class DownloadListActivity extends EntryListActivity {
    private final BroadcastReceiver mListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showEntries(getEntries());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(mListChangedReceiver, new IntentFilter("broadcast_download_list_changed"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mListChangedReceiver);
        super.onDestroy();
    }

    @Override
    protected int getTitleResId() {
        return R.string.my_download_title;
    }

    @Override
    protected KMSEntriesList getEntries() {
        ArrayList<KMSEntry> downloads = DownloadManager.getInstance().getDownloads();
        KMSEntriesList entries = new KMSEntriesList();
        entries.createFromArrayList(downloads != null ? downloads : new ArrayList<>());
        return entries;
    }

    /**
     * The whole list is on the device, so there is no further page to fetch.
     */
    @Override
    protected EntriesDataFetcher getFetcher() {
        return null;
    }
}
