/*
 * Gets the first page from getEntries, wraps a copy in an EntryListAdapter, and adds an
 * endless-scroll listener only when fewer entries are held than the total count. Each later page
 * comes from the subclass's fetcher and is appended with addPage against that total. The listener
 * is removed once addPage reports that no more can come. showEntries may be called again to show a
 * new list; it replaces the adapter and the listener, and a page that arrives for the old adapter
 * is dropped.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.adapters.EntryListAdapter;
import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener;
import com.evvania.kaltura.kmsapplication.services.EntriesDataFetcher;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * Base of the my-page list screens: shows the list the caller stored with
 * KMSApplication.setCurrentEntryList in an EntryListAdapter, whose rows play in the bottom-sheet
 * player, and fetches the further pages while the user scrolls.
 */
public abstract class EntryListActivity extends KMSActivity {
    private RecyclerView mList;
    private TextView mEmptyText;
    private EntryListAdapter mAdapter;
    private EndlessRecyclerOnScrollListener mScrollListener;
    /**
     * Total from the list last shown; every later page is appended against it.
     */
    private int mTotalCount;
    /**
     * Reads mAdapter at each call rather than holding one adapter, so the preview keeps working
     * after showEntries replaces the adapter; it returns null before the first adapter exists.
     */
    private final PreviewProvider mPreviewProvider = position -> mAdapter != null ? mAdapter.getPreviewChild(position) : null;

    protected abstract int getTitleResId();

    /**
     * The fetcher of the list's further pages.
     */
    protected abstract EntriesDataFetcher getFetcher();

    /**
     * Subclasses may override this to take their list from somewhere other than the shared
     * application state.
     */
    protected KMSEntriesList getEntries() {
        return KMSApplication.get().getCurrentEntryList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_list);
        Utils.setStatusBarColor(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(getTitleResId()));
        toolbar.setNavigationIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.back_icon, null));
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        mEmptyText = findViewById(R.id.empty_list_text);
        mList = findViewById(R.id.entry_list);
        mList.setLayoutManager(new LinearLayoutManager(this));
        // Attached once, with the provider that follows the current adapter, so showing a new list
        // needs no new attach.
        mPreviewHelper.attachScrollParent(mList, mPreviewProvider);
        showEntries(getEntries());
    }

    protected void showEntries(KMSEntriesList entries) {
        // The old adapter's download receiver is released before the adapter is replaced.
        if (mAdapter != null) {
            mAdapter.unregisterDownloadReceiver();
        }
        // A copy, as the adapter appends its loading row to the list it is given.
        ArrayList<KMSEntry> list = entries == null ? new ArrayList<>() : new ArrayList<>(entries.getObjects());
        // For example, 20 objects with a total of 50 gives canGetMore true. A null list gives an
        // empty list, a total of 0 and no paging.
        mTotalCount = entries == null ? 0 : entries.getTotalCount();
        boolean canGetMore = list.size() < mTotalCount;
        mAdapter = new EntryListAdapter(this, list, null, canGetMore, null, getString(getTitleResId()));
        mList.setAdapter(mAdapter);
        mEmptyText.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
        mList.post(() -> mPreviewHelper.requestPreview(mList, new Rect(), mPreviewProvider));

        // The earlier listener is always removed. A new one is built on every call, but it is
        // added only when more pages exist.
        if (mScrollListener != null) {
            mList.removeOnScrollListener(mScrollListener);
        }
        mScrollListener = new EndlessRecyclerOnScrollListener((LinearLayoutManager) mList.getLayoutManager()) {
            @Override
            public void onLoadMore(int currentPage) {
                loadPage(currentPage);
            }
        };
        if (canGetMore) {
            mList.addOnScrollListener(mScrollListener);
        }
    }

    private void loadPage(int page) {
        // The adapter is captured when the request starts, so the callback can tell whether the
        // list was replaced in the meantime.
        EntryListAdapter adapter = mAdapter;
        // The subclass fetcher is used only from here, that is, only once the scroll listener is
        // in place.
        getFetcher().fetch(this, page, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // A list shown anew meanwhile does not take this page.
                if (adapter != mAdapter) {
                    return;
                }
                if (!adapter.addPage(entriesList.getObjects(), mTotalCount)) {
                    mList.removeOnScrollListener(mScrollListener);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                // A failed page shows an alert; the listener is kept and no retry is made here.
                Utils.generateAlert(EntryListActivity.this, R.string.failed_to_load_data);
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null) {
            mAdapter.unregisterDownloadReceiver();
        }
        super.onDestroy();
    }
}
