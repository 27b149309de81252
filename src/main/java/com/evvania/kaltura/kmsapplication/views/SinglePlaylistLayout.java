/*
 * Binds a list of entries to a horizontal RecyclerView of cards and keeps its paging state.
 * initView resets that state for a new row, and the scroll listener asks the OnLoadMore for page
 * mPage + 1 once the last visible card is near the end while fewer than mTotalCount entries are
 * held. addEntries then appends the page and allows the next request. The adapter fills each card
 * through bindCard and records its preview view by position in mViews, which getPreviewChild reads
 * for the PreviewHelper. A tap passes the row's entries to play, which stores them in the
 * application and starts the activity's player.
 */
package com.evvania.kaltura.kmsapplication.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.DownloadListActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.activities.PlaylistPageActivity;
import com.evvania.kaltura.kmsapplication.utils.PreviewHelper;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.preview.PreviewMediaView;
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider;
import com.evvania.kaltura.kmsapplication.views.preview.Viewable;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSCategory;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A titled horizontal row of entries: a playlist or a channel playlist on the home page, the
 * downloads on my page, or a placeholder while a home playlist loads. Scrolling near its end asks
 * the OnLoadMore for the next page; tapping an entry plays the row from it.
 */
public class SinglePlaylistLayout extends LinearLayout implements PreviewProvider {

    /**
     * Values for mLayoutType: LOADING shows the progress bar and hides "show all", DOWNLOADS opens
     * the download list and plays entries as local, and CHANNEL pages by the channel's id.
     */
    public static final int LAYOUT_TYPE_PLAYLIST = 1;
    public static final int LAYOUT_TYPE_DOWNLOADS = 3;
    public static final int LAYOUT_TYPE_CHANNEL = 5;
    public static final int LAYOUT_TYPE_LOADING = 6;

    /**
     * The implementer must hand the page back through addEntries, since only addEntries or a new
     * initView clears mLoadingMore; until then no further page is requested.
     */
    public interface OnLoadMore {
        /**
         * layoutType tells a playlist (id of the playlist) from a channel (id of the channel).
         */
        void onLoadMore(String id, int page, int layoutType, SinglePlaylistLayout singlePlaylistLayout);
    }

    protected KMSActivity mActivity;
    private final ArrayList<KMSEntry> mEntries = new ArrayList<>();
    /**
     * Adapter position to the preview view bound there; onBindViewHolder first removes a view's
     * old key, so each view is keyed at most once, and onViewRecycled drops it.
     */
    private final SparseArray<Viewable> mViews = new SparseArray<>();
    private final TextView mTitleView;
    private final TextView mSubtitleView;
    private final RecyclerView mRecyclerView;
    private final View mProgressBar;
    private final LinearLayoutManager mLayoutManager;
    private KMSChannel mFromChannel;
    private KMSCategory mFromCategory;
    private int mLayoutType;
    private boolean mIsDetailsView;
    private String mName;
    private String mId;
    private String mThumbnailUrl;
    private String mCategoryId;
    /**
     * Total entries the server reports for the row, from the list given to initView; scrolling
     * requests pages only while fewer entries than this are held.
     */
    private int mTotalCount;
    /**
     * Pages held so far: 1 after initView, raised by addEntries; the next request asks for mPage +
     * 1.
     */
    private int mPage;
    /**
     * Set when a page is requested and cleared by addEntries or initView, so scrolling while a
     * request runs sends no duplicate.
     */
    private boolean mLoadingMore;
    /**
     * Sent as "section" with the OPEN_MEDIA event when a card is tapped.
     */
    private int mLayoutPosition;
    private OnLoadMore mOnLoadMore;
    /**
     * The listener attachScrollParent returned, handed back to detachScrollParent on the next
     * initView with a helper.
     */
    private RecyclerView.OnScrollListener mPreviewScrollListener;

    public SinglePlaylistLayout(Context context) {
        this(context, null);
    }

    public SinglePlaylistLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.single_playlist_layout, this, true);
        mTitleView = findViewById(R.id.playlist_title);
        mSubtitleView = findViewById(R.id.playlist_subtitle);
        mProgressBar = findViewById(R.id.playlist_progress);
        mRecyclerView = findViewById(R.id.playlist_recycler_view);
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(new EntriesAdapter());
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Example: 20 entries of 50 with card 18 the last visible gives 18 >= 20 - 2, so
                // page 2 is requested; at 50 of 50 no more are asked for.
                if (!mLoadingMore && mOnLoadMore != null && mEntries.size() < mTotalCount
                        && mLayoutManager.findLastVisibleItemPosition() >= mEntries.size() - 2) {
                    mLoadingMore = true;
                    // A channel playlist pages through its channel
                    String id = mLayoutType == LAYOUT_TYPE_CHANNEL && mFromChannel != null ? mFromChannel.getId() : mId;
                    mOnLoadMore.onLoadMore(id, mPage + 1, mLayoutType, SinglePlaylistLayout.this);
                }
            }
        });
        findViewById(R.id.playlist_show_all).setOnClickListener(v -> onShowAllClicked());
        mTitleView.setOnClickListener(v -> onShowAllClicked());
    }

    /**
     * Shows the row; called again on the same view to replace a loading placeholder (type 6, no
     * entries) with the loaded playlist. The last of the four texts is one the callers leave empty.
     */
    public void initView(KMSActivity activity, KMSEntriesList entries, KMSChannel fromChannel, int layoutType, boolean isDetailsView,
                         String name, String id, String subtitle, String thumbnailUrl, String categoryId, String categoryName,
                         KMSCategory fromCategory, String url, OnLoadMore onLoadMore, PreviewHelper previewHelper) {
        mActivity = activity;
        mFromChannel = fromChannel;
        mLayoutType = layoutType;
        mIsDetailsView = isDetailsView;
        mName = name;
        mId = id;
        mThumbnailUrl = thumbnailUrl;
        mCategoryId = categoryId;
        mFromCategory = fromCategory;
        mOnLoadMore = onLoadMore;
        // Paging starts over, since the same view can be shown again with another list.
        mPage = 1;
        mLoadingMore = false;
        mEntries.clear();
        // Positions recorded for the old list no longer match the new entries.
        mViews.clear();
        if (entries != null) {
            mEntries.addAll(entries.getObjects());
            mTotalCount = entries.getTotalCount();
        }
        mTitleView.setText(name);
        mSubtitleView.setText(subtitle);
        mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        boolean loading = layoutType == LAYOUT_TYPE_LOADING;
        mProgressBar.setVisibility(loading ? VISIBLE : GONE);
        findViewById(R.id.playlist_show_all).setVisibility(loading ? GONE : VISIBLE);
        // The whole list was replaced, so every item is rebound.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        if (previewHelper != null) {
            // Removes the listener of an earlier call before adding a new one, so repeated
            // initView calls leave one attached.
            previewHelper.detachScrollParent(mRecyclerView, mPreviewScrollListener);
            mPreviewScrollListener = previewHelper.attachScrollParent(mRecyclerView, this);
        }
    }

    /**
     * The row's section number on its page.
     */
    public void setLayoutPosition(int layoutPosition) {
        mLayoutPosition = layoutPosition;
    }

    /**
     * The next page of the row, from the OnLoadMore.
     */
    public void addEntries(ArrayList<KMSEntry> entries) {
        // Taken before appending, so only the new items are announced; e.g. 20 held plus 20 new
        // gives an insert at 20 of 20 items.
        int start = mEntries.size();
        mEntries.addAll(entries);
        mPage++;
        mLoadingMore = false;
        mRecyclerView.getAdapter().notifyItemRangeInserted(start, entries.size());
    }

    /**
     * A loading placeholder matches neither branch, so its clicks do nothing; mActivity is null
     * until initView.
     */
    protected void onShowAllClicked() {
        if (mActivity == null) {
            return;
        }
        if (mLayoutType == LAYOUT_TYPE_DOWNLOADS) {
            mActivity.startActivityForResult(new Intent(mActivity, DownloadListActivity.class), 0);
        } else if (mLayoutType == LAYOUT_TYPE_PLAYLIST || mLayoutType == LAYOUT_TYPE_CHANNEL) {
            openPlaylistPage(mActivity, mId, mName, mThumbnailUrl, mLayoutType == LAYOUT_TYPE_CHANNEL ? mFromChannel : null);
        }
    }

    /**
     * Opens a playlist's page; a channel playlist's page reads its channel from the application.
     */
    static void openPlaylistPage(KMSActivity activity, String id, String name, String thumbnailUrl, KMSChannel fromChannel) {
        if (fromChannel != null) {
            // Set before the page starts, because that page reads the channel from the
            // application.
            KMSApplication.get().setCurrentChannel(fromChannel);
        }
        // Null texts are sent as empty strings; the last argument tells the page whether it shows
        // a channel's playlist.
        PlaylistPageActivity.Companion.startActivity(activity, id, name == null ? "" : name,
                thumbnailUrl == null ? "" : thumbnailUrl, null, fromChannel != null);
    }

    /**
     * Plays the entries from the one at position, in the activity's player.
     */
    static void play(KMSActivity activity, ArrayList<KMSEntry> entries, int position, KMSCategory fromCategory, String categoryId,
                     String playlistName, boolean isLocal, int section) {
        // A copy is stored, so later addEntries calls on the row don't change the list being
        // played.
        KMSApplication.get().setPlaylistData(new ArrayList<>(entries), fromCategory, position, categoryId, playlistName, isLocal);
        activity.playPlaylist();
        Map<String, String> logParams = new HashMap<>();
        // position must be a valid index into entries.
        logParams.put("entryId", entries.get(position).getId());
        logParams.put("section", String.valueOf(section));
        FlurryAgent.logEvent("OPEN_MEDIA", logParams);
    }

    /**
     * Fills a R.layout.playlist_entry_card view with the entry and returns its preview view.
     */
    static Viewable bindCard(View card, KMSEntry entry, boolean showAuthor) {
        ((TextView) card.findViewById(R.id.card_title)).setText(entry.getName());
        TextView author = card.findViewById(R.id.card_author);
        KMSConfig config = KMS.getInstance(card.getContext()).getConfig();
        author.setText(entry.getDisplayName());
        // The author shows only in a details view and when a config exists that doesn't hide
        // publisher names.
        author.setVisibility(showAuthor && config != null && !config.isHidePublisherName() ? VISIBLE : GONE);
        TextView duration = card.findViewById(R.id.card_duration);
        // Zero or negative duration gives empty text.
        duration.setText(entry.getDuration() > 0 ? Utils.secondsToFormattedTime(entry.getDuration()) : "");
        Utils.set360Icon(card.getContext(), entry, duration);
        // Visibility is decided after set360Icon, so whatever text that call leaves decides it.
        duration.setVisibility(TextUtils.isEmpty(duration.getText()) ? GONE : VISIBLE);
        ((MediaIndicatorView) card.findViewById(R.id.card_media_indicator)).setEntry(entry);
        PreviewMediaView image = card.findViewById(R.id.card_image);
        image.init(entry);
        // Returned as the Viewable the adapter records in mViews.
        return image;
    }

    /**
     * -1 asks for the first entry fully in view.
     */
    @Override
    public Viewable getPreviewChild(int position) {
        // Gives -1 (NO_POSITION) when no card is fully shown, and the SparseArray then returns
        // null, as it does for any position with no card bound.
        if (position == -1) {
            position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        return mViews.get(position);
    }

    private class EntriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_entry_card, parent, false);
            RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(card) {
            };
            card.setOnClickListener(v -> {
                // Read at click time, so inserts after binding are counted; NO_POSITION while the
                // item is pending is ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && mActivity != null) {
                    play(mActivity, mEntries, position, mFromCategory, mCategoryId, mName, mLayoutType == LAYOUT_TYPE_DOWNLOADS, mLayoutPosition);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Viewable preview = bindCard(holder.itemView, mEntries.get(position), mIsDetailsView);
            // A rebound view may still be recorded under its old position; removing it keeps one
            // key per view before the new one is put.
            int index = mViews.indexOfValue(preview);
            if (index != -1) {
                mViews.removeAt(index);
            }
            mViews.put(position, preview);
        }

        @Override
        public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
            // Without this, getPreviewChild could return a view that now belongs to no bound
            // position.
            PreviewMediaView preview = holder.itemView.findViewById(R.id.card_image);
            int index = mViews.indexOfValue(preview);
            if (index != -1) {
                mViews.removeAt(index);
            }
        }

        @Override
        public int getItemCount() {
            return mEntries.size();
        }
    }
}
