/*
 * Loads one page of inspire-me entries when the view is created and again on each pull to refresh,
 * then swaps in a new EntryListAdapter for every answer. Each swap unregisters the old adapter's
 * download receiver, stops the playing preview and moves the preview helper's scroll listener to
 * the new adapter. onDestroyView unregisters the last adapter, and answers that arrive after the
 * view is gone are ignored.
 */
package com.evvania.kaltura.kmsapplication.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.adapters.EntryListAdapter;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * Inspire me: a page of entries the portal picks for the user; pulling down picks again.
 */
public class InspireMeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * One request of this size; the adapter is built with hasMore false, so no further pages are
     * loaded.
     */
    private static final int PAGE_SIZE = 10;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private View mProgressBar;
    private TextView mEmptyText;
    private EntryListAdapter mAdapter;
    private RecyclerView.OnScrollListener mPreviewScrollListener;

    public InspireMeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inspire_me, container, false);
        int color = Utils.getAppColor(getActivity());
        view.findViewById(R.id.inspire_me_title).setBackgroundColor(color);
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(color);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = view.findViewById(R.id.entries_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mProgressBar = view.findViewById(R.id.progress_bar);
        mEmptyText = view.findViewById(R.id.empty_text);
        // The first load goes through the same path as a pull to refresh.
        onRefresh();
        return view;
    }

    @Override
    public void onRefresh() {
        KMSFilter filter = new KMSFilter();
        filter.setPageSize(PAGE_SIZE);
        KMS.getInstance(getActivity()).getEntriesController().getInspireMeEntries(filter, new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // The request can outlive the view; a null getView means the fragment's views are
                // gone and must not be touched.
                if (getView() != null) {
                    showEntries(entriesList);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                // On failure the previous adapter is kept; only the refresh spinner and progress
                // bar stop and the error text appears.
                if (getView() != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    mEmptyText.setText(R.string.something_went_wrong);
                    mEmptyText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showEntries(KMSEntriesList entriesList) {
        mSwipeRefreshLayout.setRefreshing(false);
        mProgressBar.setVisibility(View.GONE);
        mEmptyText.setText(R.string.browse_no_results);
        mEmptyText.setVisibility(entriesList.size() == 0 ? View.VISIBLE : View.GONE);
        // The outgoing adapter's download receiver is unregistered before that adapter is dropped.
        if (mAdapter != null) {
            mAdapter.unregisterDownloadReceiver();
        }
        KMSActivity activity = (KMSActivity) getActivity();
        // The preview playing in the entries replaced stops with them
        activity.mPreviewHelper.stopPreview();
        mAdapter = new EntryListAdapter(activity, new ArrayList<>(entriesList.getObjects()), null, false, null, getString(R.string.inspire_me));
        mRecyclerView.setAdapter(mAdapter);
        // The scroll listener from the previous swap is removed before one is attached for the new
        // adapter, and the returned listener is kept for the next swap; on the first swap it is
        // still null.
        activity.mPreviewHelper.detachScrollParent(mRecyclerView, mPreviewScrollListener);
        mPreviewScrollListener = activity.mPreviewHelper.attachScrollParent(mRecyclerView, mAdapter);
        // Posted so that the preview request runs on a later pass of the UI thread, after the new
        // adapter has been set on the RecyclerView.
        mRecyclerView.post(() -> activity.mPreviewHelper.requestPreview(mRecyclerView, new Rect(), mAdapter));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.unregisterDownloadReceiver();
            // Cleared so that a later showEntries does not unregister the same receiver again.
            mAdapter = null;
        }
    }
}
