/*
 * Shows the user's subscribed channels and their entries in one list, with search, sort and
 * pull-to-refresh. Each load (the first one, a refresh or a search) clears two loaded flags and
 * sends a channel request and an entry request together. The four result callbacks set their flag
 * under a one-permit semaphore, and whichever answer comes second calls populateView. populateView
 * then shows either the empty-state layout or a new adapter, and hooks the list into the host
 * activity's preview helper. When the entry total is more than what was fetched, it also adds an
 * endless scroll listener that pages in more entries with the same keyword and sort.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.adapters.SubscribedEntryListAdapter;
import com.evvania.kaltura.kmsapplication.dialogs.SearchFilterDialog;
import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.KMSSearchView;
import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.FlurryConstants;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class MySubscriptionsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, KMSChannelsController.OnGetChannelListListener, KMSEntriesController.OnGetEntryListListener, KMSSearchView.SearchListener {

    /**
     * One permit, so the four list callbacks do their flag update and both-loaded check one at a
     * time; if answers arrive on different threads, exactly one of them sees both flags set and
     * builds the view.
     */
    private final Semaphore mSemaphore = new Semaphore(1);
    //controllers
    private KMSEntriesController mEntriesController;
    private KMSChannelsController mChannelsController;
    //layout
    private RecyclerView mEntriesRecyclerView;
    private LinearLayoutManager mEntriesLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EndlessRecyclerOnScrollListener mEndlessRecyclerOnScrollListener;
    private RecyclerView.OnScrollListener mPreviewScrollListener;
    private ProgressBar mProgressBar;
    private TextView mSearchResultText;
    private View mDataContainer;
    private View mSearchResultContainer;
    private LinearLayout mNoSubscriptionsLayout;
    private KMSSearchView mSearchView;
    /**
     * Set when the current channel request has answered, whether it succeeded or failed; cleared
     * whenever a new load starts so populateView waits for fresh data.
     */
    private boolean mChannelsLoaded = false;
    /**
     * Same for the entry request; onLoadMore also reads it and skips paging while a fresh load is
     * still pending.
     */
    private boolean mEntriesLoaded = false;
    private SubscribedEntryListAdapter mEntriesAdapter;
    //Data model
    private KMSEntriesList mEntriesList;
    private KMSChannelsList mChannelsList;
    private KMSFilter mKmsFilter;
    /**
     * Active search text; empty means no search, which leaves the result count alone and makes
     * paging requests carry no keyword or sort.
     */
    private String mKeyword = "";
    /**
     * Sort sent with searches and search paging; the filter dialog changes it and onRefresh puts
     * it back to recent.
     */
    private String mSortValue = "recent";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.activity_my_subscriptions, container, false);
        int color = Utils.getAppColor(getActivity());

        Utils.setStatusBarColor(getActivity());
        mSearchResultContainer = view.findViewById(R.id.search_results_container);
        ImageView filterImage = view.findViewById(R.id.search_filter_image);
        filterImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog opens on the current sort; OK keeps the chosen sort and re-runs the
                // search with the current keyword, even when that keyword is empty.
                final SearchFilterDialog searchFilterDialog = new SearchFilterDialog(getActivity(), mSortValue, new SearchFilterDialog.OnDialogListener() {
                    @Override
                    public void onDialogOkCallback(String sortValue, String type, ArrayList<String> entryTypesList) {
                        mSortValue = sortValue;
                        performSearch(mKeyword);

                    }


                    @Override
                    public void onDialogCancelCallback() {

                    }
                });
                searchFilterDialog.show();
            }
        });
        mSearchResultText = (TextView) view.findViewById(R.id.search_results_text);
        mKmsFilter = new KMSFilter();

        mDataContainer = view.findViewById(R.id.data_container);

        //search view, add search listener and IME_OPTION
        mSearchView = (KMSSearchView) view.findViewById(R.id.search_view);
        // Pressing the keyboard's search key comes back through onEnterPressed.
        mSearchView.setHint(getString(R.string.find_in_my_subscription));
        mSearchView.setSearchListener(this);
        mSearchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        mEntriesRecyclerView = (RecyclerView) view.findViewById(R.id.entries_recycler_view);

        mEntriesRecyclerView.setHasFixedSize(true);
        // Turns pull-to-refresh on only at the top of the list; see scrollListener.
        mEntriesRecyclerView.addOnScrollListener(scrollListener);

        // use a linear layout manager
        mEntriesLayoutManager = new LinearLayoutManager(getActivity());
        mEntriesRecyclerView.setLayoutManager(mEntriesLayoutManager);

        //Disable nested scroll
        mEntriesRecyclerView.setNestedScrollingEnabled(false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeColors(color);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Hidden, as is the empty-state layout, until populateView decides which of the two to
        // show.
        mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
        mNoSubscriptionsLayout = (LinearLayout) view.findViewById(R.id.no_subscriptions_layout);
        mNoSubscriptionsLayout.setVisibility(View.INVISIBLE);

        TextView noSubscriptionsTV = (TextView) view.findViewById(R.id.subscription_loading);
        FrameLayout findSubscriptionLayout = (FrameLayout) view.findViewById(R.id.tap_to_find_layout);
        ImageView findSubscriptionImageView = (ImageView) view.findViewById(R.id.tap_to_find_imageview);
        TextView findSubscriptionTextView = (TextView) view.findViewById(R.id.tap_to_find_textview);
        findSubscriptionImageView.setColorFilter(color);
        findSubscriptionTextView.setText(getString(R.string.tap_here_to_find_some));

        findSubscriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the opening with this page as context, then opens the channel list with
                // request code 1.
                Intent intent = new Intent(getActivity(), ChannelsListActivity.class);
                Map<String, String> params = new HashMap<String, String>();
                params.put("context", FlurryConstants.Context.MY_SUBSCRIPTIONS_PAGE.toString());
                FlurryAgent.logEvent("CHANNELS_OPENED_FROM_CONTEXT", params);
                startActivityForResult(intent, 1);

            }
        });

        noSubscriptionsTV.setText(getString(R.string.you_have_no_subscriptions_yet));
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mProgressBar.setIndeterminate(true);
        Drawable progressDrawable = mProgressBar.getIndeterminateDrawable();
        progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        mChannelsController = KMS.getInstance(getActivity()).getChannelsController();
        mEntriesController = KMS.getInstance(getActivity()).getEntriesController();
        // Both flags start false so populateView runs only after both requests below have
        // answered.
        mEntriesLoaded = false;
        mChannelsLoaded = false;
        mSearchResultContainer.setVisibility(View.GONE);
        KMSFilter channelFilter = new KMSFilter();

        // One page of up to 500 subscribed channels is fetched; channels are not paged further.
        channelFilter.setPageSize(500);
        channelFilter.setType("subscribe");
        channelFilter.setPage(1);

        mChannelsController.getMyChannelsList(channelFilter, this);

        // Entries start from a default filter; later pages come from the endless scroll listener.
        KMSFilter entryFilter = new KMSFilter();

        channelFilter.setPageSize(500);
        mEntriesController.getMySubscriptionEntries(entryFilter, this);


        return view;
    }

    /**
     * Pull-to-refresh is enabled only while item 0 is fully visible, so a downward drag in the
     * middle of the list scrolls instead of reloading; a partly visible first item or an empty
     * list (position -1) disables it.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {

            LinearLayoutManager llm = (LinearLayoutManager) rv.getLayoutManager();
            boolean enable = llm.findFirstCompletelyVisibleItemPosition() == 0;
            mSwipeRefreshLayout.setEnabled(enable);
        }
    };

    @Override
    public void onRefresh() {
        KMSActivity activity = (KMSActivity) getActivity();

        if (activity != null) {
            // Offline, the refresh spinner is stopped and the host shows a snackbar; nothing is
            // reloaded.
            if (activity.hasConnection()) {

                mDataContainer.setVisibility(View.INVISIBLE);
                mNoSubscriptionsLayout.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mSearchView.setVisibility(View.INVISIBLE);
                mSearchResultContainer.setVisibility(View.GONE);
                mKeyword = "";
                mEntriesLoaded = false;
                mChannelsLoaded = false;
                mSortValue = "recent";
                mSearchView.clearText();
                KMSFilter channelFilter = new KMSFilter();

                channelFilter.setPageSize(500);
                channelFilter.setPage(1);
                channelFilter.setType("subscribe");


                // The old endless listener is removed so scrolling during the reload cannot page
                // more entries into the adapter that is about to be replaced.
                if (mEndlessRecyclerOnScrollListener != null && mEntriesRecyclerView != null) {
                    mEntriesRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);

                }
                mChannelsController.getMyChannelsList(channelFilter, this);

                KMSFilter entryFilter = new KMSFilter();

                mEntriesController.getMySubscriptionEntries(entryFilter, this);

            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                ((HomeActivity) getActivity()).showNoConnectionSnackbar();
            }
        }
    }

    /**
     * Runs once both requests have answered, while the semaphore is held; it stops both spinners
     * and then picks either the empty state or the list.
     */
    private void populateView() {

        mProgressBar.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);

        // Empty state only when the channel request succeeded with zero channels and the entries
        // are missing or empty. If the channel request failed (null), the list branch is taken
        // even with no entries, so a failed channel call plus an empty entry list shows an empty
        // list with the search bar.
        if (mChannelsList != null && mChannelsList.getObjects() != null && mChannelsList.getObjects().size() == 0
                && (mEntriesList == null || mEntriesList.getObjects() == null || mEntriesList.getObjects().size() == 0)) {

            mNoSubscriptionsLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.INVISIBLE);
            mDataContainer.setVisibility(View.INVISIBLE);
        } else {
            mNoSubscriptionsLayout.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mDataContainer.setVisibility(View.VISIBLE);
            mSearchView.setVisibility(View.VISIBLE);
            //if there is text in the search box - make the search results visible

            int total = (mChannelsList == null ? 0 : mChannelsList.getTotalCount());
            // The search count adds both totals: 3 matching channels and 12 entries show 15.
            total += (mEntriesList == null ? 0 : mEntriesList.getTotalCount());

            // Without a keyword the result container keeps its current visibility; onRefresh and
            // the first load hide it themselves.
            if (!TextUtils.isEmpty(mKeyword)) {
                mSearchResultContainer.setVisibility(View.VISIBLE);
                mSearchResultText.setText(String.valueOf(total) + " " + getString(R.string.results_for) + " \"" + mKeyword + " " + "\"");
            }


            // A failed entry request leaves the current adapter and scroll listeners in place.
            if (mEntriesList != null) {
                // More pages exist when fewer entries arrived than the server total, for example
                // 20 of 45.
                boolean hasMoreEntries = mEntriesList.size() != mEntriesList.getTotalCount();

                // The adapter replaced stops listening for downloads; the new one listens from its
                // creation.
                if (mEntriesAdapter != null) {
                    // Called before the field is overwritten so the outgoing adapter's receiver is
                    // not left registered.
                    mEntriesAdapter.unregisterDownloadReceiver();
                }
                // Each load builds a fresh adapter from the entries, the paging flag and the
                // channel list.
                mEntriesAdapter = new SubscribedEntryListAdapter((HomeActivity) getActivity(), mEntriesList, hasMoreEntries, mChannelsList);
                mEntriesRecyclerView.setAdapter(mEntriesAdapter);

                HomeActivity activity = (HomeActivity) getActivity();
                // The preview listener of the previous adapter is detached before a new one is
                // attached, so preview listeners do not pile up across loads.
                if (activity != null && mPreviewScrollListener != null) {
                    activity.mPreviewHelper.detachScrollParent(mEntriesRecyclerView, mPreviewScrollListener);
                }


                if (activity != null) {
                    mPreviewScrollListener = activity.mPreviewHelper.attachScrollParent(mEntriesRecyclerView, mEntriesAdapter);
                    // Posted so the preview request runs on a later pass of the main thread, after
                    // the new adapter is in place.
                    mEntriesRecyclerView.post(() -> activity.mPreviewHelper.requestPreview(mEntriesRecyclerView, new Rect(), mEntriesAdapter));
                }

                //if there are more entries to be fetched we set up a scroll liseterner
                if (hasMoreEntries) {

                    //reset the scroll listener - clear the current one in case there is one left over from the last fetch
                    mEntriesRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
                    mEndlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(mEntriesLayoutManager) {
                        @Override
                        public void onLoadMore(int current_page) {
                            //we need to get the BaseEntries list from the controller
                            //first create a filter to pass to the controller
                            if (!mEntriesLoaded) {
                                return;
                            }
                            // Only the page is always set, so with no active search a page uses
                            // the same default filter as the first load; during a search it also
                            // carries the keyword and sort.
                            KMSFilter entryFilter = new KMSFilter();
                            //set the page parameter
                            entryFilter.setPage(current_page);
                            // The next page of the same search
                            if (!TextUtils.isEmpty(mKeyword)) {
                                entryFilter.setKeyword(mKeyword);
                                entryFilter.setSort(mSortValue);
                            }

                            mEntriesController.getMySubscriptionEntries(entryFilter, new KMSEntriesController.OnGetEntryListListener() {
                                @Override
                                public void onGetEntryListCompleted(KMSEntriesList entriesList) {

                                    //once we have the basics entries, post the list to the adapter and pass has more param to indicate if we need to paginate the layout again
                                    boolean hasMore = (mEntriesAdapter.getItemCount() + entriesList.getObjects().size()) - 1 != entriesList.getTotalCount();
                                    mEntriesAdapter.addEntries((ArrayList) entriesList.getObjects(), hasMore);
                                    //once we have reached the total number of entries, remove the scroll listener to prevent unecessary additional calls to get more
                                    if (!hasMore) {
                                        mEntriesRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
                                    }
                                }

                                @Override
                                public void onGetEntryListFailed() {

                                }
                            });
                        }
                    };
                    mEntriesRecyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mEntriesAdapter != null) {
            mEntriesAdapter.unregisterDownloadReceiver();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mEntriesAdapter != null) {
            mEntriesAdapter.registerDownloadReceiver();
        }

    }

    @Override
    public void onGetChannelListCompleted(KMSChannelsList channelsList) {

        mSemaphore.acquireUninterruptibly();
        mChannelsLoaded = true;
        mChannelsList = channelsList;
        if (mEntriesLoaded) {
            populateView();
        }
        mSemaphore.release();

    }

    @Override
    public void onGetChannelListFailed() {
        mSemaphore.acquireUninterruptibly();
        mChannelsLoaded = true;
        mChannelsList = null;
        if (mEntriesLoaded) {
            populateView();
        }
        mSemaphore.release();
    }

    @Override
    public void onGetEntryListCompleted(KMSEntriesList entriesList) {
        mSemaphore.acquireUninterruptibly();
        mEntriesLoaded = true;
        mEntriesList = entriesList;
        if (mChannelsLoaded) {
            populateView();
        }
        mSemaphore.release();
    }

    @Override
    public void onGetEntryListFailed() {
        mSemaphore.acquireUninterruptibly();
        mEntriesLoaded = true;
        mEntriesList = null;
        if (mChannelsLoaded) {
            populateView();
        }
        mSemaphore.release();
    }

    @Override
    public void onCancelPressedListener() {
        onRefresh();
    }

    @Override
    public void onEnterPressed(String keyword) {

        Utils.closeKeyboard(getActivity());

        if (((HomeActivity) getActivity()).hasConnection()) {
            performSearch(keyword);
        } else {

            mSwipeRefreshLayout.setRefreshing(false);
            ((HomeActivity) getActivity()).showNoConnectionSnackbar();
        }
    }

    /**
     * Starts a keyword search over channels and entries with the current sort, hiding the list
     * behind the progress bar until both answers arrive.
     */
    private void performSearch(String keyword) {

        mDataContainer.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mEntriesLoaded = false;
        mChannelsLoaded = false;
        KMSFilter channelsFilter = new KMSFilter();
        channelsFilter.setPageSize(500);
        channelsFilter.setPage(1);
        channelsFilter.setType("subscribe");
        channelsFilter.setKeyword(keyword);
        channelsFilter.setSort(mSortValue);

        // Stored before the requests are sent so populateView shows the count for this keyword and
        // paging keeps using it.
        mKeyword = keyword;

        // Stops the previous result's paging from adding entries while the search runs.
        if (mEndlessRecyclerOnScrollListener != null && mEntriesRecyclerView != null) {
            mEntriesRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener);
        }
        mChannelsController.getMyChannelsList(channelsFilter, this);

        // The entry search sets no page or page size, leaving them to KMSFilter's defaults;
        // further pages come through the endless listener.
        KMSFilter entryFilter = new KMSFilter();
        entryFilter.setKeyword(keyword);
        entryFilter.setSort(mSortValue);
        mEntriesController.getMySubscriptionEntries(entryFilter, this);
    }

    @Override
    public void onTextChangedListener(String keyword, int length) {

    }

}
