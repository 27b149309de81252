package com.evvania.kaltura.kmsapplication.activities;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;

/**
 * The user's watch-later list.
 */
public class WatchLaterEntryListActivity extends EntryListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.watch_later_title;
    }

    @Override
    protected void fetchPage(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getWatchLaterEntries(filter, listener);
    }
}
