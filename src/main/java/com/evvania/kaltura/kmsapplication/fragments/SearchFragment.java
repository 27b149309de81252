/*
 * Runs a keyword search through the entries controller and pages the results into an
 * EntryListAdapter. The search state (keyword, sort, field, media types and gallery) lives in
 * fields that the search bar, the filter dialog and the gallery chips change before each calls
 * search(); getFilter turns those fields into a KMSFilter for any page. Every search increments
 * mSearchNumber, and each answer, whether first page or later, is used only if its number is still
 * current, so a slow answer cannot overwrite a newer search. The first search and the gallery
 * chips load once, when the view exists and the page is visible.
 */
package com.evvania.kaltura.kmsapplication.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.ChannelsListActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.adapters.EntryListAdapter;
import com.evvania.kaltura.kmsapplication.dialogs.SearchFilterDialog;
import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener;
import com.evvania.kaltura.kmsapplication.services.GalleriesDataFetcher;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.KMSSearchView;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSCategory;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSCategoriesList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * Explore: searches the portal's entries by keyword, in one gallery or all, with the filter
 * dialog's sort, field and media types; the results page in as the list scrolls. The channels
 * button opens the channels list.
 */
public class SearchFragment extends Fragment implements KMSSearchView.SearchListener {

    private View mChannelsButton;
    private LinearLayout mCategoriesLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private View mProgressBar;
    private TextView mResultsText;
    private TextView mEmptyText;
    private EntryListAdapter mAdapter;
    private EndlessRecyclerOnScrollListener mEndlessScrollListener;
    private RecyclerView.OnScrollListener mPreviewScrollListener;
    /**
     * Reset in onCreateView so a recreated view loads again, and set by fetchData so a second
     * visibility call does not load again.
     */
    private boolean mDataFetched;
    /**
     * Counts searches; each request captures the value it was sent with and compares it when the
     * answer returns.
     */
    private int mSearchNumber;
    private String mKeyword = "";
    /**
     * Only the sort is handed to the filter dialog when it opens; the field and media types are
     * kept here, but the dialog does not show them back.
     */
    private String mSortValue = "recent";
    private String mType = "";
    private ArrayList<String> mMediaTypes = new ArrayList<>();
    /**
     * Null means search every gallery; it is compared by identity with the tapped gallery.
     */
    private KMSCategory mCategory;

    public SearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        KMSSearchView searchView = view.findViewById(R.id.search_view);
        searchView.setHint(getString(R.string.browse_search_media));
        searchView.setSearchListener(this);
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

        ImageView filterImage = view.findViewById(R.id.search_filter_image);
        filterImage.setColorFilter(Utils.getAppColor(getActivity()), PorterDuff.Mode.SRC_ATOP);
        // Each dialog is built with the current sort; OK overwrites the filter fields and runs a
        // new search, and cancel changes nothing.
        filterImage.setOnClickListener(v -> new SearchFilterDialog(getActivity(), mSortValue, new SearchFilterDialog.OnDialogListener() {
            @Override
            public void onDialogOkCallback(String sortValue, String type, ArrayList<String> entryTypesList) {
                mSortValue = sortValue;
                mType = type;
                mMediaTypes = entryTypesList;
                search();
            }

            @Override
            public void onDialogCancelCallback() {
            }
        }).show());

        mCategoriesLayout = view.findViewById(R.id.categories_layout);
        // Opened for a result, so the home screen refreshes the subscriptions changed there
        mChannelsButton = addChip(getString(R.string.browse_channels), v -> startActivityForResult(new Intent(getActivity(), ChannelsListActivity.class), 1));
        mResultsText = view.findViewById(R.id.search_results_text);
        mEmptyText = view.findViewById(R.id.empty_text);
        mEmptyText.setText(R.string.browse_no_results);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mRecyclerView = view.findViewById(R.id.entries_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        handleChannelsVisibility();
        mDataFetched = false;
        // A view created while already visible loads at once; otherwise setUserVisibleHint loads
        // when the page is shown.
        if (getUserVisibleHint()) {
            fetchData();
        }
        return view;
    }

    /**
     * The home screen shows this page; the galleries and the first results load the first time.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fetchData();
        }
    }

    public void fetchData() {
        // setUserVisibleHint may arrive before onCreateView has set the views, and loading happens
        // only once per view.
        if (mRecyclerView == null || mDataFetched) {
            return;
        }
        mDataFetched = true;
        // Galleries already held by GalleriesDataFetcher are shown at once; otherwise they are
        // fetched, and a failure leaves only the channels chip.
        KMSCategoriesList galleries = GalleriesDataFetcher.getInstance().getGalleries();
        if (galleries != null) {
            showGalleries(galleries);
        } else {
            GalleriesDataFetcher.getInstance().fetchData(getActivity(), new GalleriesDataFetcher.GalleriesNotifyDataInterface() {
                @Override
                public void galleriesDataLoadCompleted(KMSCategoriesList galleries) {
                    showGalleries(galleries);
                }

                @Override
                public void galleriesDataLoadFailed() {
                }
            });
        }
        // The first search does not wait for the galleries; it runs with no gallery selected.
        search();
    }

    /**
     * The channels button is shown when the portal has channels.
     */
    public void handleChannelsVisibility() {
        if (mChannelsButton != null) {
            KMSConfig config = KMS.getInstance(mChannelsButton.getContext()).getConfig();
            // A missing config hides the button.
            mChannelsButton.setVisibility(config != null && config.isChannelsEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    private TextView addChip(String text, View.OnClickListener listener) {
        TextView chip = new TextView(getActivity());
        int padding = Utils.dpToPx(8);
        // Horizontal padding is twice the vertical padding: 8 dp converted gives 16 dp on the
        // sides and 8 dp at top and bottom.
        chip.setPadding(2 * padding, padding, 2 * padding, padding);
        chip.setText(text);
        chip.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding / 2, 0, padding / 2, padding);
        mCategoriesLayout.addView(chip, params);
        setChipSelected(chip, false);
        return chip;
    }

    private void setChipSelected(TextView chip, boolean selected) {
        chip.setBackgroundColor(selected ? Utils.getAppColor(chip.getContext()) : getResources().getColor(R.color.grayscale8));
        chip.setTextColor(selected ? Color.WHITE : getResources().getColor(R.color.grayscale1));
    }

    /**
     * A chip per gallery; tapping one searches in it, tapping it again searches everywhere.
     */
    private void showGalleries(KMSCategoriesList galleries) {
        // The galleries may arrive after the fragment has left its activity; in that case no chips
        // are added.
        if (getActivity() == null) {
            return;
        }
        final ArrayList<TextView> chips = new ArrayList<>();
        for (final KMSCategory gallery : galleries.getObjects()) {
            chips.add(addChip(gallery.getName(), v -> {
                // Tapping the selected gallery clears it, and tapping another gallery selects that
                // one. The loop then recolours every chip, relying on chips and
                // galleries.getObjects() sharing the same order, so only the selected chip, or
                // none, is highlighted.
                mCategory = mCategory == gallery ? null : gallery;
                for (int i = 0; i < chips.size(); i++) {
                    setChipSelected(chips.get(i), galleries.getObjects().get(i) == mCategory);
                }
                search();
            }));
        }
    }

    private KMSFilter getFilter(int page) {
        KMSFilter filter = new KMSFilter();
        // An empty keyword leaves the filter's keyword unset rather than sending it.
        if (!TextUtils.isEmpty(mKeyword)) {
            filter.setKeyword(mKeyword);
        }
        filter.setEsearchParams(mSortValue, mType, mMediaTypes);
        if (mCategory != null) {
            filter.setCategoryid(mCategory.getId());
        }
        // Pages start at 1: search() asks for page 1 and the scroll listener supplies the later
        // page numbers.
        filter.setPage(page);
        return filter;
    }

    /**
     * A new search replaces the list; answers of earlier searches are dropped.
     */
    private void search() {
        // Incremented before the request, so any answer still on its way for an earlier search or
        // page fails the number check.
        final int searchNumber = ++mSearchNumber;
        mProgressBar.setVisibility(View.VISIBLE);
        mEmptyText.setVisibility(View.GONE);
        // The old list's paging listener is removed at once so it cannot ask for pages of the
        // previous search while this one loads.
        mRecyclerView.removeOnScrollListener(mEndlessScrollListener);
        KMS.getInstance(getActivity()).getEntriesController().searchEntries(getFilter(1), new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // Stale answers, and answers that arrive after the view is destroyed, are dropped.
                if (searchNumber == mSearchNumber && getView() != null) {
                    showResults(entriesList);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                if (searchNumber == mSearchNumber && getView() != null) {
                    mProgressBar.setVisibility(View.GONE);
                    mEmptyText.setText(R.string.something_went_wrong);
                    mEmptyText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void showResults(KMSEntriesList entriesList) {
        mProgressBar.setVisibility(View.GONE);
        mEmptyText.setText(R.string.browse_no_results);
        mEmptyText.setVisibility(entriesList.size() == 0 ? View.VISIBLE : View.GONE);
        // The results line shows only for a keyword search, though its text is always set. For
        // example, a total of 57 with keyword cat gives 57, the results_for string and "cat" in
        // quotes.
        mResultsText.setVisibility(TextUtils.isEmpty(mKeyword) ? View.GONE : View.VISIBLE);
        mResultsText.setText(entriesList.getTotalCount() + " " + getString(R.string.results_for) + " \"" + mKeyword + "\"");

        // More pages exist while fewer rows have arrived than the total: 20 of 57 gives true, and
        // 57 of 57 gives false.
        boolean hasMore = entriesList.size() < entriesList.getTotalCount();
        if (mAdapter != null) {
            mAdapter.unregisterDownloadReceiver();
        }
        KMSActivity activity = (KMSActivity) getActivity();
        // The preview playing in the results replaced stops with them
        activity.mPreviewHelper.stopPreview();
        // The adapter gets the selected gallery, its id and its name as the list title; when
        // searching everywhere it gets nulls and the explore title.
        mAdapter = new EntryListAdapter(activity, new ArrayList<>(entriesList.getObjects()), mCategory, hasMore,
                mCategory != null ? mCategory.getId() : null, mCategory != null ? mCategory.getName() : getString(R.string.explore));
        mRecyclerView.setAdapter(mAdapter);
        // The same handover as for the adapter: the previous preview scroll listener is detached
        // and the new one is kept for the next replacement.
        activity.mPreviewHelper.detachScrollParent(mRecyclerView, mPreviewScrollListener);
        mPreviewScrollListener = activity.mPreviewHelper.attachScrollParent(mRecyclerView, mAdapter);
        mRecyclerView.post(() -> activity.mPreviewHelper.requestPreview(mRecyclerView, new Rect(), mAdapter));

        if (hasMore) {
            // The search number and adapter are captured for this list; a page that returns after
            // a newer search is dropped instead of being appended.
            final int searchNumber = mSearchNumber;
            final EntryListAdapter adapter = mAdapter;
            mEndlessScrollListener = new EndlessRecyclerOnScrollListener(mLayoutManager) {
                @Override
                public void onLoadMore(int currentPage) {
                    KMS.getInstance(getActivity()).getEntriesController().searchEntries(getFilter(currentPage), new KMSEntriesController.OnGetEntryListListener() {
                        @Override
                        public void onGetEntryListCompleted(KMSEntriesList page) {
                            if (searchNumber != mSearchNumber || getView() == null) {
                                return;
                            }
                            // When addPage returns false, the paging listener is removed, so no
                            // further pages are requested for this search.
                            if (!adapter.addPage(page.getObjects(), page.getTotalCount())) {
                                mRecyclerView.removeOnScrollListener(mEndlessScrollListener);
                            }
                        }

                        @Override
                        public void onGetEntryListFailed() {
                        }
                    });
                }
            };
            mRecyclerView.addOnScrollListener(mEndlessScrollListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter's download receiver is unregistered along with the view, and the field is
        // cleared so showResults does not unregister it a second time.
        if (mAdapter != null) {
            mAdapter.unregisterDownloadReceiver();
            mAdapter = null;
        }
    }

    @Override
    public void onCancelPressedListener() {
        // Clearing the search box runs the search again over everything, with the current filters
        // and gallery.
        mKeyword = "";
        search();
    }

    @Override
    public void onEnterPressed(String keyword) {
        Utils.closeKeyboard(getActivity());
        // Without a connection, the keyword stays as it was and no search runs.
        if (((KMSActivity) getActivity()).hasConnection()) {
            mKeyword = keyword;
            search();
        } else {
            ((KMSActivity) getActivity()).showNoConnectionSnackbar();
        }
    }

    /**
     * Typing alone never searches; only enter or cancel does.
     */
    @Override
    public void onTextChangedListener(String keyword, int length) {
    }
}
