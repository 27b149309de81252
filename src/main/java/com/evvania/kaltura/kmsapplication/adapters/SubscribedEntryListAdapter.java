/*
 * Shows the subscription feed as an entry list and rewrites each row's author line with the
 * channel that holds that entry. The constructor hands a copy of the fetched entries to
 * EntryListAdapter, which binds each row. onBindViewHolder then looks the bound entry up in the
 * channels passed in, and overwrites the author text when it finds a channel.
 */
package com.evvania.kaltura.kmsapplication.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;

/**
 * The entries of the user's subscribed channels; each row also names the channel its entry comes
 * from (when that channel's first page holds it).
 */
public class SubscribedEntryListAdapter extends EntryListAdapter {

    private final KMSChannelsList mChannelsList;

    public SubscribedEntryListAdapter(HomeActivity activity, KMSEntriesList entriesList, boolean hasMore, KMSChannelsList channelsList) {
        super(activity, new ArrayList<>(entriesList.getObjects()), null, hasMore, null, activity.getString(R.string.subscriptions));
        mChannelsList = channelsList;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The superclass binds the row first, so the channel name set below replaces the author
        // text it wrote; rows with no matching channel keep that text.
        super.onBindViewHolder(holder, pos);
        KMSEntry entry = mEntryList.get(pos);
        KMSChannel channel = findChannel(entry);
        if (holder instanceof EntryViewHolder && channel != null) {
            EntryViewHolder entryViewHolder = (EntryViewHolder) holder;
            entryViewHolder.authorView.setText(mActivity.getString(R.string.browse_from_channel, channel.getName()));
        }
    }

    private KMSChannel findChannel(KMSEntry entry) {
        if (entry == null || mChannelsList == null) {
            return null;
        }
        // Scans every channel's entries, comparing ids; the first channel that contains the entry
        // wins, and channels with no entries list are skipped.
        for (KMSChannel channel : mChannelsList.getObjects()) {
            if (channel.getEntries() != null) {
                for (KMSEntry channelEntry : channel.getEntries().getObjects()) {
                    if (channelEntry.getId().equals(entry.getId())) {
                        return channel;
                    }
                }
            }
        }
        return null;
    }
}
