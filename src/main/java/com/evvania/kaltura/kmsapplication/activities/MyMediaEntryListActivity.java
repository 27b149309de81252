package com.evvania.kaltura.kmsapplication.activities;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.services.EntriesDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyMediaDataFetcher;

/**
 * The user's own media, from my page or after an upload.
 */
public class MyMediaEntryListActivity extends EntryListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.my_media_title;
    }

    @Override
    protected EntriesDataFetcher getFetcher() {
        return MyMediaDataFetcher.getInstance();
    }
}
