/*
 * Fills a SinglePlaylistLayout row from the subscription entries request and also serves its later
 * pages. initView shows the row in its loading form, then asks for page 1 sorted by recent. On
 * success it redraws the row with the result, and it hides the row when that result is empty or
 * the request fails. Because this layout is its own load-more listener, it fetches each page the
 * row asks for and appends it with addEntries.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * The home page's row of the latest entries of the channels the user subscribed to. It hides itself
 * when there are none; "show all" opens the subscriptions tab.
 */
public class MySubscriptionsLayout extends SinglePlaylistLayout implements SinglePlaylistLayout.OnLoadMore {

    public MySubscriptionsLayout(Context context) {
        super(context);
    }

    public void initView(final KMSActivity activity) {
        final String title = activity.getString(R.string.subscriptions);
        // Shown in loading form, with this layout as its load-more listener, until the first page
        // arrives.
        initView(activity, null, null, LAYOUT_TYPE_LOADING, false, title, "", "", "", "", "", null, "", this, activity.mPreviewHelper);
        KMS.getInstance(activity).getEntriesController().getMySubscriptionEntries(latest(1), new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // An empty first page hides the whole row instead of showing an empty list.
                if (entriesList.size() == 0) {
                    setVisibility(GONE);
                } else {
                    initView(activity, entriesList, null, LAYOUT_TYPE_PLAYLIST, true, title, "", "", "", "", "", null, "",
                            MySubscriptionsLayout.this, activity.mPreviewHelper);
                }
            }

            @Override
            public void onGetEntryListFailed() {
                setVisibility(GONE);
            }
        });
    }

    /**
     * Every request sorts by recent; only the page number changes.
     */
    private static KMSFilter latest(int page) {
        KMSFilter filter = new KMSFilter();
        filter.setSort("recent");
        filter.setPage(page);
        return filter;
    }

    @Override
    protected void onShowAllClicked() {
        // Does nothing when the row is inside another kind of activity.
        if (mActivity instanceof HomeActivity) {
            ((HomeActivity) mActivity).openSubscriptionItem();
        }
    }

    @Override
    public void onLoadMore(String id, int page, int layoutType, final SinglePlaylistLayout singlePlaylistLayout) {
        KMS.getInstance(getContext()).getEntriesController().getMySubscriptionEntries(latest(page), new KMSEntriesController.OnGetEntryListListener() {
            @Override
            public void onGetEntryListCompleted(KMSEntriesList entriesList) {
                // The page is passed on as it arrives, even when empty.
                singlePlaylistLayout.addEntries(new ArrayList<>(entriesList.getObjects()));
            }

            @Override
            public void onGetEntryListFailed() {
            }
        });
    }
}
