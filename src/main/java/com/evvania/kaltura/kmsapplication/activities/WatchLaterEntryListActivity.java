/*
 * Supplies the base entry list with two things through its overrides: the watch-later title string
 * and the watch-later data fetcher. It adds no behavior of its own.
 */
package com.evvania.kaltura.kmsapplication.activities;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.services.EntriesDataFetcher;
import com.evvania.kaltura.kmsapplication.services.WatchLaterDataFetcher;

/**
 * The user's watch-later list.
 */
public class WatchLaterEntryListActivity extends EntryListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.watch_later_title;
    }

    @Override
    protected EntriesDataFetcher getFetcher() {
        return WatchLaterDataFetcher.getInstance();
    }
}
