/*
 * Supplies the base entry list with two things through its overrides: the watched-entries title
 * string and the history data fetcher. It adds no behavior of its own.
 */
package com.evvania.kaltura.kmsapplication.activities;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.services.EntriesDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyHistoryDataFetcher;

/**
 * The entries the user watched.
 */
public class MyHistoryEntryListActivity extends EntryListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.my_history_title;
    }

    @Override
    protected EntriesDataFetcher getFetcher() {
        return MyHistoryDataFetcher.getInstance();
    }
}
