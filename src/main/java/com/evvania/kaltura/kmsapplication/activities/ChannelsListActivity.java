/*
 * Runs in two modes, chosen once in onCreate by the "channelId" extra. In list mode it loads the
 * channels in one request and binds each one into a row. In channel mode it loads page 1 of one
 * channel into an EntryListAdapter and adds a scroll listener that appends later pages. Both modes
 * share mChannel, mRecyclerView and the subscription state cached in ChannelsDataFetcher.
 * showSubscriptions rebinds either the single header button or every row after a subscriptions
 * fetch, after a change and on each resume. A subscribe or unsubscribe call stamps the update time
 * and then fetches the subscriptions again, so the buttons show the new state.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.adapters.EntryListAdapter;
import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener;
import com.evvania.kaltura.kmsapplication.services.ChannelsDataFetcher;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;

import java.util.ArrayList;
import java.util.List;

/**
 * The portal's channels to browse, each with its subscribe button; tapping one opens it. Started
 * with the extra "channelId" it shows that channel: its entries, paged as the list scrolls, and its
 * subscribe button. Subscribing needs a signed-in user; a change stamps the update time, so the
 * screens below refresh their subscriptions.
 */
public class ChannelsListActivity extends KMSActivity {

    /**
     * Key of the intent extra; a row tap puts the channel's id under it to open the channel in a
     * new instance of this screen.
     */
    public static final String EXTRA_CHANNEL_ID = "channelId";

    /**
     * Null in list mode and non-null in channel mode, for the life of the screen.
     */
    private String mChannelId;
    /**
     * Set only once the channel has loaded. showSubscriptions takes its channel-mode branch only
     * when this is non-null, so list mode and a channel still loading both fall through to the
     * adapter branch.
     */
    private KMSChannel mChannel;
    /**
     * Filled once in loadChannels and read by ChannelsAdapter by position.
     */
    private final List<KMSChannel> mChannels = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private View mProgressBar;
    private TextView mEmptyText;
    /**
     * Only created in channel mode after a successful load; it stays null in list mode and when
     * that load fails.
     */
    private EntryListAdapter mEntriesAdapter;
    /**
     * After a subscriptions fetch it rebinds the buttons. A failed fetch is ignored and the
     * buttons keep their last state.
     */
    private final ChannelsDataFetcher.ChannelsNotifyDataInterface mShowSubscriptions = new ChannelsDataFetcher.ChannelsNotifyDataInterface() {
        @Override
        public void dataLoadCompleted(KMSChannelsList channelsList) {
            showSubscriptions();
        }

        @Override
        public void dataLoadFailed() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels_list);
        Utils.setStatusBarColor(this);
        // A missing extra gives null, which selects list mode below.
        mChannelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(Utils.getAppColor(this));
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.browse_channels);
        toolbar.setNavigationIcon(R.drawable.back_icon);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        mProgressBar = findViewById(R.id.progress_bar);
        mEmptyText = findViewById(R.id.empty_text);
        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // The subscribed channels are asked afresh, to show each one's subscribe button right
        if (isSubscriptionAllowed()) {
            ChannelsDataFetcher.getInstance().fetchData(this, mShowSubscriptions);
        }
        // Exactly one of the two loads runs. Until it completes, the progress bar shows and the
        // list has no adapter.
        if (mChannelId == null) {
            loadChannels();
        } else {
            loadChannel(layoutManager);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A channel opened from here may have changed its subscription
        showSubscriptions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null in list mode or when the channel never loaded; in channel mode the adapter's
        // download receiver must be released here.
        if (mEntriesAdapter != null) {
            mEntriesAdapter.unregisterDownloadReceiver();
        }
    }

    private boolean isSubscriptionAllowed() {
        KMSConfig config = KMS.getInstance(this).getConfig();
        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        // Needs all four: a config with subscriptions enabled and a user access object whose user
        // is logged in. A null config or user access gives false.
        return config != null && config.isChannelSubscriptionEnabled() && userAccess != null && userAccess.isUserLoggedIn();
    }

    private void showError() {
        // Used by both loads on failure: the spinner is replaced with the error text.
        mProgressBar.setVisibility(View.GONE);
        mEmptyText.setText(R.string.something_went_wrong);
        mEmptyText.setVisibility(View.VISIBLE);
    }

    private void loadChannels() {
        KMSFilter filter = new KMSFilter();
        // One request for up to 500 channels. List mode adds no scroll listener, so no further
        // page is asked for.
        filter.setPageSize(500);
        KMS.getInstance(this).getChannelsController().getChannelsList(filter, new KMSChannelsController.OnGetChannelListListener() {
            @Override
            public void onGetChannelListCompleted(KMSChannelsList channelsList) {
                mProgressBar.setVisibility(View.GONE);
                // Fills the field list before the adapter is set, so the first bind already sees
                // every channel.
                mChannels.addAll(channelsList.getObjects());
                mRecyclerView.setAdapter(new ChannelsAdapter());
            }

            @Override
            public void onGetChannelListFailed() {
                showError();
            }
        });
    }

    private KMSFilter pageFilter(int page) {
        KMSFilter filter = new KMSFilter();
        // Pages are numbered from 1 here; loadChannel asks for page 1 first.
        filter.setPage(page);
        return filter;
    }

    private void loadChannel(LinearLayoutManager layoutManager) {
        final KMSChannelsController controller = KMS.getInstance(this).getChannelsController();
        controller.getChannel(mChannelId, pageFilter(1), new KMSChannelsController.OnGetChannelsListener() {
            @Override
            public void onGetChannelCompleted(KMSChannel channel) {
                mProgressBar.setVisibility(View.GONE);
                mChannel = channel;
                ((Toolbar) findViewById(R.id.toolbar)).setTitle(channel.getName());
                findViewById(R.id.channel_header).setVisibility(View.VISIBLE);
                // The server's total across all pages, not the size of this first page; it decides
                // the paging below.
                int total = channel.getEntries().getTotalCount();
                ((TextView) findViewById(R.id.channel_entries_count)).setText(getString(R.string.x_medias, total));
                showSubscriptions();

                // Copied because the adapter may change the list it holds. With 30 loaded of 75 in
                // total, entries.size() < total is true, so the adapter is told more are coming
                // and the scroll listener is added.
                ArrayList<KMSEntry> entries = new ArrayList<>(channel.getEntries().getObjects());
                mEntriesAdapter = new EntryListAdapter(ChannelsListActivity.this, entries, null, entries.size() < total, mChannelId, channel.getName());
                mRecyclerView.setAdapter(mEntriesAdapter);
                // The helper gets the scroll parent first; the preview request is posted so that
                // it runs after the RecyclerView has laid out its rows.
                mPreviewHelper.attachScrollParent(mRecyclerView, mEntriesAdapter);
                mRecyclerView.post(() -> mPreviewHelper.requestPreview(mRecyclerView, new Rect(), mEntriesAdapter));
                if (entries.size() < total) {
                    mRecyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(layoutManager) {
                        @Override
                        public void onLoadMore(int currentPage) {
                            // Kept in a local variable because inside the inner callback "this" is
                            // the callback, and the listener must be removed from there.
                            final EndlessRecyclerOnScrollListener listener = this;
                            // Each page is fetched with the same channel id, under the page number
                            // the scroll listener supplies.
                            controller.getChannel(mChannelId, pageFilter(currentPage), new KMSChannelsController.OnGetChannelsListener() {
                                @Override
                                public void onGetChannelCompleted(KMSChannel page) {
                                    // Once all are in, no more pages are asked (the adapter has no "loading more" row to drop)
                                    if (!mEntriesAdapter.addPage(page.getEntries().getObjects(), total)) {
                                        mRecyclerView.removeOnScrollListener(listener);
                                    }
                                }

                                // A failed page is dropped silently; this code makes no retry.
                                @Override
                                public void onGetChannelFailed() {
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onGetChannelFailed() {
                showError();
            }
        });
    }

    /**
     * Shows the subscribe buttons in their current state (hidden when subscribing is not allowed).
     */
    private void showSubscriptions() {
        // In channel mode only the header button needs rebinding. In list mode every visible row
        // is rebound, and its onBindViewHolder calls bindSubscribeButton.
        if (mChannel != null) {
            bindSubscribeButton(findViewById(R.id.subscribe_button), mChannel);
        } else if (mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void bindSubscribeButton(final TextView button, final KMSChannel channel) {
        // Read from the cached subscriptions at bind time; the click below toggles against this
        // value, and the button is rebound after the refetch.
        boolean subscribed = ChannelsDataFetcher.getInstance().isSubscribed(channel.getId());
        // Hidden rather than disabled when subscribing is not allowed, so a logged-out user sees
        // no button.
        button.setVisibility(isSubscriptionAllowed() ? View.VISIBLE : View.GONE);
        button.setText(subscribed ? R.string.browse_unsubscribe : R.string.browse_subscribe);
        button.setTextColor(subscribed ? getResources().getColor(R.color.grayscale1) : Color.WHITE);
        button.setBackgroundColor(subscribed ? getResources().getColor(R.color.grayscale8) : Utils.getAppColor(this));
        button.setOnClickListener(v -> updateSubscription(channel, !subscribed));
    }

    private void updateSubscription(KMSChannel channel, boolean subscribe) {
        // Checked before the request, so with no connection the user gets the downloads snackbar
        // and no call is made.
        if (!hasConnection()) {
            showNoConnectionSnackbar();
            return;
        }
        KMS.getInstance(this).getChannelsController().updateSubscription(channel.getId(), subscribe, new KMSChannelsController.OnUpdateSubscriptionListener() {
            @Override
            public void onUpdateSubscriptionCompleted() {
                // The stamp lets other screens see the change. The refetch then rebinds every
                // button through mShowSubscriptions. On failure only a snackbar shows and the
                // buttons keep their old state.
                setLastUpdateTime(System.currentTimeMillis());
                ChannelsDataFetcher.getInstance().fetchData(ChannelsListActivity.this, mShowSubscriptions);
            }

            @Override
            public void onUpdateSubscriptionFailed() {
                Utils.showSnackBar(ChannelsListActivity.this, getString(R.string.something_went_wrong));
            }
        });
    }

    private class ChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
            // hold the inflated row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_list_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final KMSChannel channel = mChannels.get(position);
            ((TextView) holder.itemView.findViewById(R.id.channel_name)).setText(channel.getName());
            // A channel without an entries list shows a count of 0 instead of failing.
            int total = channel.getEntries() != null ? channel.getEntries().getTotalCount() : 0;
            ((TextView) holder.itemView.findViewById(R.id.channel_entries_count)).setText(getString(R.string.x_medias, total));
            bindSubscribeButton(holder.itemView.findViewById(R.id.subscribe_button), channel);
            // The result of the opened channel is not read here; onResume's showSubscriptions
            // brings the rows up to date when the user comes back.
            holder.itemView.setOnClickListener(v -> startActivityForResult(new Intent(ChannelsListActivity.this, ChannelsListActivity.class)
                    .putExtra(EXTRA_CHANNEL_ID, channel.getId()), 0));
        }

        @Override
        public int getItemCount() {
            return mChannels.size();
        }
    }
}
