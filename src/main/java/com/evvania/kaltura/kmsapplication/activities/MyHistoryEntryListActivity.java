package com.evvania.kaltura.kmsapplication.activities;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;

/**
 * The entries the user watched.
 */
public class MyHistoryEntryListActivity extends EntryListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.my_history_title;
    }

    @Override
    protected void fetchPage(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getMyHistoryEntries(filter, listener);
    }
}
