/*
 * Feeds a RecyclerView with media entries plus an optional trailing loading row, and tracks which
 * entries the user has picked by id. A null in entries marks the loading row: getItemViewType
 * turns it into a progress holder, and addEntries swaps it out when the next page arrives. Each
 * bound entry stores its preview image in mViews under its adapter position so getPreviewChild can
 * return it, and onViewRecycled drops it again. Selection lives in mSelectedEntriesIds, which
 * outlasts rebinding; selectAll and unselectAll change it and then redraw every row.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.graphics.PorterDuff
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmsapplication.views.preview.PreviewMediaView
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider
import com.evvania.kaltura.kmsapplication.views.preview.Viewable
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import kotlinx.android.synthetic.main.add_media_item_layout.view.*
import kotlinx.android.synthetic.main.progress_item.view.*

class AddMediaListAdapter(
    private var entries: ArrayList<KMSEntry?>,
    hasMore: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PreviewProvider {

    private val VIEW_ITEM = 1
    private val VIEW_PROGRESS = 2
    // Maps an adapter position to the entry_image view bound there. It is filled in bind and
    // emptied on recycle, so only rows that have not been recycled can be previewed.
    private val mViews: SparseArray<Viewable> = SparseArray()
    // Holds the ids of selected entries apart from the views, so a recycled row shows the right
    // overlay when it is bound again.
    private val mSelectedEntriesIds: MutableSet<String> = mutableSetOf()

    init {
        // A trailing null entry stands for the loading row
        if (hasMore) {
            // The list passed in is changed in place, so the caller's list gets the null too.
            entries.add(null)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than VIEW_ITEM gets the progress layout.
        return if (viewType == VIEW_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.add_media_item_layout, parent, false)
            EntryViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.progress_item, parent, false)
            ProgressViewHolder(view)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (entries[position] != null) VIEW_ITEM else VIEW_PROGRESS
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EntryViewHolder -> holder.bind(entries[position])
            is ProgressViewHolder -> holder.bind()
        }
    }

    override fun getPreviewChild(position: Int): Viewable? {
        return mViews.get(position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is EntryViewHolder) {
            val viewIndex = mViews.indexOfValue(holder.itemView.entry_image)
            if (viewIndex != -1) {
                mViews.removeAt(viewIndex)
            }
        }
    }

    inner class ProgressViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind() {
            itemView.progressBar.isIndeterminate = true
            itemView.progressBar.indeterminateDrawable.setColorFilter(Utils.getAppColor(itemView.context), PorterDuff.Mode.SRC_ATOP)
        }
    }

    inner class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(entry: KMSEntry?) {
            if (entry == null) return

            // Stores the image only if it is not already held under some position, so one view is
            // never listed twice.
            if (mViews.indexOfValue(itemView.entry_image) == -1) {
                mViews.put(adapterPosition, itemView.entry_image)
            }

            itemView.entry_image.init(entry)
            itemView.entry_title.text = entry.name
            itemView.entry_author.text = entry.displayName
            if (entry.duration > 0) {
                itemView.entry_duration.text = Utils.secondsToFormattedTime(entry.duration)
                itemView.entry_duration.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the row's layout the same when there is no
                // duration.
                itemView.entry_duration.visibility = View.INVISIBLE
            }

            if (mSelectedEntriesIds.contains(entry.id)) {
                itemView.selectContainer.visibility = View.VISIBLE
            } else {
                itemView.selectContainer.visibility = View.INVISIBLE
            }
            // The click changes the set and the overlay directly without notifying the adapter;
            // because the set holds the choice, it still shows when this row is bound again.
            itemView.setOnClickListener {
                if (mSelectedEntriesIds.contains(entry.id)) {
                    mSelectedEntriesIds.remove(entry.id)
                    itemView.selectContainer.visibility = View.INVISIBLE
                } else {
                    mSelectedEntriesIds.add(entry.id)
                    itemView.selectContainer.visibility = View.VISIBLE
                }
            }
        }
    }

    fun unselectAll() {
        mSelectedEntriesIds.clear()
        notifyDataSetChanged()
    }

    fun selectAll() {
        for (entry in this.entries.filterNotNull()) {
            mSelectedEntriesIds.add(entry.id)
        }
        notifyDataSetChanged()
    }

    fun getSelectedEntriesIds(): Set<String> {
        // Returns the live set, so later toggles show up in it.
        return mSelectedEntriesIds
    }

    // Expects the last entry to be the loading row, since that row is removed without a check.
    // Example: with 10 entries plus the loader, 5 new items and hasMore true, scrollPosition is
    // 10, itemCount is 6, and rows 10 to 15 are inserted.
    fun addEntries(items: ArrayList<KMSEntry>, hasMore: Boolean) {
        // Drop the loading row before appending the new page
        entries.removeAt(entries.size - 1)
        // After the removal, size equals the removed row's index. For example, with 10 entries
        // plus the loader at 10, this notifies position 10, where the new rows then start.
        notifyItemRemoved(entries.size)
        val scrollPosition = entries.size
        var itemCount = items.size
        entries.addAll(items)
        if (hasMore) {
            entries.add(null)
            itemCount++
        }
        notifyItemRangeInserted(scrollPosition, itemCount)
    }
}
