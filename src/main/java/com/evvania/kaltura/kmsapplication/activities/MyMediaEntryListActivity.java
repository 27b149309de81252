package com.evvania.kaltura.kmsapplication.activities;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;

/**
 * The user's own media, from my page or after an upload.
 */
public class MyMediaEntryListActivity extends EntryListActivity {

    @Override
    protected int getTitleResId() {
        return R.string.my_media_title;
    }

    @Override
    protected void fetchPage(KMSEntriesController controller, KMSFilter filter, KMSEntriesController.OnGetEntryListListener listener) {
        controller.getMyMediaEntries(filter, listener);
    }
}
