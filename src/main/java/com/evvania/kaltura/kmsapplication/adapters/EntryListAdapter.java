/*
 * Feeds a RecyclerView with media entries plus an optional trailing null slot, which is shown as a
 * spinning "loading more" row, and lets each row start, cancel or delete a download of its entry.
 * Paging goes through addPage and addEntries: they drop the trailing null, append a page and put
 * the null back while more entries remain. Download progress reaches the rows through a broadcast
 * receiver registered in the constructor. The receiver updates the matching entry and requests a
 * "download" payload rebind, which refreshes only the download button and bar. Tapping a row hands
 * the non-null entries and the tapped position to the application as a playlist and starts
 * playback, and the receiver stays registered with the activity until unregisterDownloadReceiver
 * runs.
 */
package com.evvania.kaltura.kmsapplication.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.flurry.android.FlurryAgent;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.DownloadListActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.MediaIndicatorView;
import com.evvania.kaltura.kmsapplication.views.preview.PreviewMediaView;
import com.evvania.kaltura.kmsapplication.views.preview.Viewable;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSCategory;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSUserEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mEntryList, mActivity, mViews, mCurrentPosition and the holders' swipe and bottom wrapper views
 * are not declared here, so they are inherited from GeneralListAdapter.
 */
public class EntryListAdapter extends GeneralListAdapter {

    /**
     * View types returned by getItemViewType: a null list slot maps to VIEW_PROG and any other
     * slot maps to VIEW_ITEM.
     */
    private static final int VIEW_ITEM = 1;
    private static final int VIEW_PROG = 2;
    /**
     * Guards against registering the receiver twice and against unregistering one that is not
     * registered.
     */
    boolean mDownloadReceiverRegistered = false;
    /**
     * The category, category id and playlist name are not displayed; they are only passed along
     * with the playlist when a row is tapped.
     */
    private final KMSCategory mFromCateogry;
    private final String mPlaylistName;
    private final String mCategoryId;
    /**
     * Shared DownloadManager instance, queried on each bind for whether an entry is downloading or
     * already downloaded.
     */
    private DownloadManager downloadManager;
    private BroadcastReceiver mDownloadReceiver;

    /**
     * The given list is kept by reference, not copied, so appending the loading null here also
     * changes the caller's list. Because the receiver is registered here, the adapter listens for
     * download broadcasts from the moment it is created.
     */
    public EntryListAdapter(KMSActivity activity, ArrayList<KMSEntry> entryList, KMSCategory fromCategory, boolean canGetMore, String categoryId, String playlistName) {
        mEntryList = entryList;
        mActivity = activity;
        mCategoryId = categoryId;
        if (canGetMore) {
            mEntryList.add(null);
        }
        mFromCateogry = fromCategory;
        mPlaylistName = playlistName;
        downloadManager = DownloadManager.getInstance();
        registerDownloadReceiver();
    }

    /**
     * Ignores -1, which indexOf returns when the entry is absent. The range-changed call lets the
     * rows after the removed one rebind with their new positions.
     */
    private void removeItem(int position) {
        if (position > -1) {
            mEntryList.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mEntryList.size());
        }

    }

    public void removeItem(String entryId) {
        for (KMSEntry entry : mEntryList) {
            // The trailing null is the loading row.
            if (entry != null && entry.getId().equals(entryId)) {
                removeItem(mEntryList.indexOf(entry));
                // Stops at the first match. The break is also required, because removing from
                // mEntryList while its for-each iterator continues would throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Asks for confirmation before cancelling. On yes it only broadcasts the cancel action with
     * the entry id; the adapter changes no row state itself here.
     */
    private void cancelDownload(KMSEntry entry) {
        new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.stop_download))
                .setMessage(mActivity.getString(R.string.stop_download_are_you_sure))
                .setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent cancelIntent = new Intent();
                        cancelIntent.setAction(DownloadManager.BROADCAST_DOWNLOAD_ENTRY_CANCEL);
                        cancelIntent.putExtra(DownloadManager.EXTRA_ENTRY_ID, entry.getId());
                        mActivity.sendBroadcast(cancelIntent);
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    // No handling is needed for no, since AlertDialog buttons dismiss the dialog
                    // on their own.
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Progress broadcasts store the entry's progress and mark it as downloading, while finished
     * broadcasts clear that flag. Broadcasts for entries not found in mEntryList are dropped.
     */
    public void registerDownloadReceiver() {
        if (!mDownloadReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadManager.BROADCAST_DOWNLOAD_ENTRY_PROGRESS);
            intentFilter.addAction(DownloadManager.BROADCAST_DOWNLOAD_ENTRY_FINISHED);
            mDownloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    String entryId = intent.getStringExtra(DownloadManager.EXTRA_ENTRY_ID);

                    KMSEntry entry = Utils.getEntryById(mEntryList, entryId);
                    if (entry != null) {
                        int position = mEntryList.indexOf(entry);
                        if (action.equals(DownloadManager.BROADCAST_DOWNLOAD_ENTRY_PROGRESS)) {
                            int downloadProgress = intent.getIntExtra(DownloadManager.EXTRA_DOWNLOAD_PROGRESS, 0);
                            entry.setDownloadProgress(downloadProgress);
                            entry.setDownloading(true);
                        } else if (action.equals(DownloadManager.BROADCAST_DOWNLOAD_ENTRY_FINISHED)) {
                            entry.setDownloading(false);
                        }
                        // The "download" payload makes onBindViewHolder take its payload branch,
                        // which redraws only the download widgets instead of rebinding the whole
                        // row.
                        notifyItemChanged(position, "download");
                    }
                }
            };
            // Only the app reaches it, so other apps cannot change the rows' download state.
            Utils.registerAppReceiver(mActivity, mDownloadReceiver, intentFilter);
            mDownloadReceiverRegistered = true;
        }
    }

    /**
     * Any exception from unregistering is printed and swallowed, and the flag is cleared either
     * way, so a later registerDownloadReceiver call registers afresh.
     */
    public void unregisterDownloadReceiver() {
        if (mDownloadReceiverRegistered) {
            try {
                mActivity.unregisterReceiver(mDownloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mDownloadReceiverRegistered = false;
        }
    }

    /**
     * Assumes the last element is the loading null, added by the constructor or by a previous call
     * with canGetMore true; that slot is removed before the new entries are appended.
     */
    public void addEntries(ArrayList<KMSEntry> entryList, boolean canGetMore) {
        mEntryList.remove(mEntryList.size() - 1);
        // After the removal, size() equals the old index of the loading row.
        notifyItemRemoved(mEntryList.size());
        int oldEntriesCount = mEntryList.size();
        int itemsCount = entryList.size();

        mEntryList.addAll(entryList);

        if (canGetMore) {
            mEntryList.add(null);
            itemsCount++;
        }
        // Example: with 10 entries plus the loading row, oldEntriesCount becomes 10 after the
        // removal. A page of 5 with more to come then inserts 6 items, at positions 10 to 15.
        notifyItemRangeInserted(oldEntriesCount, itemsCount);
    }

    /**
     * Adds a further page of a list of totalCount entries; gives whether more pages follow (an
     * empty page ends the list).
     */
    public boolean addPage(List<KMSEntry> page, int totalCount) {
        // The count includes the "loading more" row
        boolean more = !page.isEmpty() && getItemCount() - 1 + page.size() < totalCount;
        // Example: 20 entries plus the loading row give a getItemCount of 21, so a page of 20
        // gives 21 - 1 + 20 = 40. That makes more true when totalCount is 50, and false when it is
        // 40, in which case no loading row is added back. The page is copied because addEntries
        // takes an ArrayList.
        addEntries(new ArrayList<>(page), more);
        return more;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Any type other than VIEW_ITEM gets the progress row.
        if (viewType == VIEW_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.entry_list_item, null);
            vh = new EntryViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_item, parent, false);
            vh = new ProgressViewHolder(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos, List<Object> payloads) {
        // Any non-empty payload takes the partial path, such as the "download" payload from the
        // receiver or from the delete confirmation. The payload's content is never checked, and a
        // progress row that receives a payload is left untouched.
        if (!payloads.isEmpty()) {
            if (holder instanceof EntryViewHolder) {
                KMSEntry entry = mEntryList.get(pos);
                EntryViewHolder viewHolder = (EntryViewHolder) holder;
                // Here the downloading state comes from the entry's own flag, which the receiver
                // sets, whereas the full bind asks DownloadManager.
                if (entry.isDownloading()) {
                    viewHolder.downloadProgressBarWrapper.setVisibility(View.VISIBLE);
                    // Progress values of 5 or less leave the bar where it was.
                    if (entry.getDownloadProgress() > 5) {
                        viewHolder.downloadProgressBar.setProgress(entry.getDownloadProgress());
                    }
                    viewHolder.downloadButton.setImageResource(R.drawable.download_cancel_icon);
                } else {
                    if (downloadManager.isDownloaded(entry.getId())) {
                        viewHolder.downloadProgressBarWrapper.setVisibility(View.INVISIBLE);
                        viewHolder.downloadButton.setImageResource(R.drawable.download_complete_icon);
                    } else {
                        viewHolder.downloadProgressBarWrapper.setVisibility(View.INVISIBLE);
                        viewHolder.downloadButton.setImageResource(R.drawable.download_default_icon);
                    }
                }
                if (Utils.downloadAllowed(mActivity, entry)) {
                    viewHolder.downloadButton.setEnabled(true);
                    viewHolder.downloadButton.setAlpha(1.0f);
                } else {
                    viewHolder.downloadButton.setEnabled(false);
                    viewHolder.downloadButton.setAlpha(0.5f);
                }
            }
        } else {
            // Without payloads, the inherited implementation handles the bind.
            super.onBindViewHolder(holder, pos, payloads);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // Entry holders exist only for non-null slots, so entry is non-null in that branch. For
        // the progress row it is the trailing null and is not used.
        final KMSEntry entry = mEntryList.get(pos);
        if (holder instanceof EntryViewHolder) {
            final EntryViewHolder entryViewHolder = (EntryViewHolder) holder;
            // The inherited per-entry binding runs before this row's own views are filled in.
            onBindViewHolder(entry, holder);
            entryViewHolder.titleView.setText(entry.getName());
            entryViewHolder.authorView.setText(entry.getDisplayName());
            // A duration of zero or less hides the duration label entirely.
            if (entry.getDuration() > 0) {
                entryViewHolder.durationView.setVisibility(View.VISIBLE);
                entryViewHolder.durationView.setText(Utils.secondsToFormattedTime(entry.getDuration()));
            } else {
                entryViewHolder.durationView.setVisibility(View.GONE);
            }
            entryViewHolder.imageView.init(entry);

            KMSUserEntry historyUserEntry = entry.getHistoryUserEntry();
            if (historyUserEntry != null) {
                entryViewHolder.progressBar.setVisibility(View.VISIBLE);
                int progress;
                // A completed playback shows a full bar. Otherwise progress is lastTimeReached as
                // a truncated percentage of the duration, so values of 45 and 180 give 25.
                if (historyUserEntry.getExtendedStatus().equalsIgnoreCase("viewHistory.PLAYBACK_COMPLETE")) {
                    progress = 100;
                } else {
                    progress = (int) ((historyUserEntry.getLastTimeReached() * 100.0) / entry.getDuration());
                }

                entryViewHolder.progressBar.setProgress(progress);
                entryViewHolder.progressBar.getProgressDrawable().setColorFilter(Utils.getAppColor(mActivity), PorterDuff.Mode.SRC_ATOP);
            } else {
                entryViewHolder.progressBar.setVisibility(View.GONE);
            }

            // Stores the preview view under this position only if it is not yet stored under any
            // position. onViewRecycled removes it again, and getPreviewChild looks it up.
            if (mViews.indexOfValue(entryViewHolder.imageView) == -1)
                mViews.put(pos, entryViewHolder.imageView);

            entryViewHolder.shareImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.onShareClick(mActivity, entry);
                    entryViewHolder.swipeLayout.close(true);
                }
            });

            entryViewHolder.bottomWrapper1.setBackgroundColor(Utils.getAppColor(mActivity));
            entryViewHolder.bottomWrapper2.setBackgroundColor(Utils.getAppColor(mActivity));

            // The full bind reads download state from DownloadManager. INVISIBLE keeps the
            // progress wrapper's space in the layout, so the row does not shift when a download
            // starts.
            if (downloadManager.isDownloading(entry.getId())) {
                entryViewHolder.downloadProgressBarWrapper.setVisibility(View.VISIBLE);
                entryViewHolder.downloadProgressBar.setProgress(entry.getDownloadProgress());
                entryViewHolder.downloadButton.setImageResource(R.drawable.download_cancel_icon);
            } else {
                if (downloadManager.isDownloaded(entry.getId())) {
                    entryViewHolder.downloadProgressBarWrapper.setVisibility(View.INVISIBLE);
                    entryViewHolder.downloadButton.setImageResource(R.drawable.download_complete_icon);
                } else {
                    entryViewHolder.downloadProgressBarWrapper.setVisibility(View.INVISIBLE);
                    entryViewHolder.downloadButton.setImageResource(R.drawable.download_default_icon);
                }
            }

            // An entry that may not be downloaded keeps a visible but disabled, half-transparent
            // button.
            if (Utils.downloadAllowed(mActivity, entry)) {
                entryViewHolder.downloadButton.setEnabled(true);
                entryViewHolder.downloadButton.setAlpha(1.0f);
            } else {
                entryViewHolder.downloadButton.setEnabled(false);
                entryViewHolder.downloadButton.setAlpha(0.5f);
            }

            entryViewHolder.mediaIndicatorView.setEntry(entry);
            Utils.set360Icon(mActivity, entry, entryViewHolder.durationView);
        } else {
            ProgressViewHolder progressViewHolder = (ProgressViewHolder) holder;
            // The loading row spins indefinitely, tinted in the app color.
            progressViewHolder.progressBar.setIndeterminate(true);
            progressViewHolder.progressBar.getIndeterminateDrawable().setColorFilter(Utils.getAppColor(mActivity), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Drops the recycled holder's preview view from mViews, so getPreviewChild no longer returns
     * it for its old position.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof EntryViewHolder) {
            EntryViewHolder entryViewHolder = (EntryViewHolder) holder;
            int indexOfValue = mViews.indexOfValue(entryViewHolder.imageView);
            if (indexOfValue != -1) {
                mViews.removeAt(indexOfValue);
            }
        }
    }

    @Override
    public Viewable getPreviewChild(int position) {
        // Returns null for positions that have no stored view.
        return mViews.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mEntryList.get(position) != null ? VIEW_ITEM : VIEW_PROG;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (mEntryList != null) {
            return mEntryList.size();
        }
        return 0;
    }

    /**
     * Inner rather than static, because its listeners read the adapter's list, activity and
     * download manager.
     */
    public class EntryViewHolder extends GeneralListAdapter.GeneralViewHolder {
        TextView titleView;
        TextView authorView;
        PreviewMediaView imageView;
        TextView durationView;
        ImageView downloadButton;
        ProgressBar downloadProgressBar;
        View downloadProgressBarWrapper;
        View entryLayout;
        ProgressBar progressBar;
        MediaIndicatorView mediaIndicatorView;
        ImageView shareImage;

        /**
         * Looks up the child views once per holder and installs click listeners. The listeners
         * read the holder's adapter position at click time, so they stay correct after rows move.
         */
        public EntryViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.entry_item_title);
            authorView = (TextView) v.findViewById(R.id.entry_item_author);
            KMSConfig config = KMS.getInstance(mActivity).getConfig();
            // When no config is loaded the author is hidden as well; INVISIBLE keeps its space in
            // the layout.
            if (config == null || config.isHidePublisherName()) {
                authorView.setVisibility(View.INVISIBLE);
            }
            durationView = (TextView) v.findViewById(R.id.entry_item_duration);
            imageView = (PreviewMediaView) v.findViewById(R.id.entry_item_image);
            bottomWrapper1 = v.findViewById(R.id.bottom_wrapper1);

            shareImage = (ImageView) v.findViewById(R.id.share_image);
            mediaIndicatorView = (MediaIndicatorView) v.findViewById(R.id.mediaIndicatorView);
            progressBar = (ProgressBar) v.findViewById(R.id.historyProgress);
            bottomWrapper2 = (ViewGroup) v.findViewById(R.id.bottom_wrapper2);

            downloadProgressBar = (ProgressBar) v.findViewById(R.id.downloadProgress);
            downloadProgressBar.getProgressDrawable().setColorFilter(KMSApplication.get().getAppColor(), android.graphics.PorterDuff.Mode.MULTIPLY);
            downloadProgressBarWrapper = v.findViewById(R.id.downloadProgressWrapper);
            downloadButton = (ImageView) v.findViewById(R.id.download_button);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a connection the click only shows a snackbar, and the swipe layout
                    // stays open.
                    if (!mActivity.hasConnection()) {
                        mActivity.showNoConnectionSnackbar();
                        return;
                    }
                    final int position = getAdapterPosition();
                    final KMSEntry entry = mEntryList.get(position);
                    // The progress wrapper only gets its cancel listener once the download button
                    // in this holder has been clicked, and that listener is bound to the entry
                    // clicked at that time.
                    downloadProgressBarWrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDownload(entry);
                        }
                    });
                    // There are three cases: a running download asks to cancel, a finished one
                    // asks to delete, and anything else starts a download.
                    if (downloadManager.isDownloading(entry.getId())) {
                        cancelDownload(entry);
                    } else {
                        if (downloadManager.isDownloaded(entry.getId())) {
                            new AlertDialog.Builder(mActivity)
                                    .setTitle(mActivity.getString(R.string.delete_download_entry))
                                    .setMessage(mActivity.getString(R.string.delete_download_entry_are_you_sure))
                                    .setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadManager.deleteEntry(entry);
                                            // The payload rebind redraws the button from the
                                            // entry's flag and from DownloadManager's state after
                                            // the delete.
                                            notifyItemChanged(position, "download");
                                        }
                                    })
                                    .setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // do nothing
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            // The cancel icon is shown at once, before any progress broadcast
                            // arrives.
                            downloadButton.setImageResource(R.drawable.download_cancel_icon);
                            downloadManager.downloadEntry(mActivity, entry);
                        }
                    }
                    // Reached in every case except a missing connection, so the swiped-open
                    // actions close after a click.
                    swipeLayout.close(true);
                }
            });
            entryLayout = v.findViewById(R.id.entry_layout);
            entryLayout.setBackgroundColor(Utils.getAppColor(mActivity));
            // Records the tapped position in the inherited mCurrentPosition and passes it as the
            // playlist's start index.
            entryLayout.setOnClickListener(view -> {
                mCurrentPosition = getAdapterPosition();
                // The "loading more" row (null, always last) is no entry to play on to.
                ArrayList<KMSEntry> entries = new ArrayList<>(mEntryList);
                // remove(Object) takes out only the first null. Since that null is the last slot,
                // positions in the copy match adapter positions.
                entries.remove(null);
                ((KMSApplication) mActivity.getApplicationContext()).setPlaylistData(entries, mFromCateogry, mCurrentPosition, mCategoryId, mPlaylistName, mActivity instanceof DownloadListActivity);
                mActivity.playPlaylist();

                Map<String, String> logParams = new HashMap<>();
                // The logged id is read from the adapter list at the recorded position, which is
                // the same entry the playlist copy holds there.
                logParams.put("entryId", mEntryList.get(mCurrentPosition).getId());
                FlurryAgent.logEvent("OPEN_MEDIA", logParams);
            });
        }

        @Override
        protected void removeEntryFromList(String entryId) {
            // Routes removal by id to this adapter's removeItem, so RecyclerView is notified of
            // the change.
            EntryListAdapter.this.removeItem(entryId);
        }
    }

    /**
     * Static, because the loading row needs nothing from the adapter.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }
}
