/*
 * A RecyclerView adapter for one playlist: adapter position 0 is a description header, and each
 * later position maps to entries[position - 1]. When more pages exist, a trailing null in entries
 * shows as a loading row, and addData swaps it for the next page. All binding goes through the
 * payload overload of onBindViewHolder, where a Boolean payload only shows or hides the entry drag
 * handles. Bound entry rows record their preview view in mViews, keyed by entry index, so
 * getPreviewChild can find it; onViewRecycled removes that record. Drag and swipe callbacks
 * reorder or remove entries, and onItemMoved reports the affected ids to the listener after the
 * gesture ends.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.graphics.PorterDuff
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.ItemTouchHelperCallback
import com.evvania.kaltura.kmsapplication.utils.OnItemTouchCallback
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmsapplication.views.MediaIndicatorView
import com.evvania.kaltura.kmsapplication.views.PlaylistDescriptionView
import com.evvania.kaltura.kmsapplication.views.preview.PreviewMediaView
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider
import com.evvania.kaltura.kmsapplication.views.preview.Viewable
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSConfig
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSGlobalEntriesList
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist

import java.util.ArrayList
import java.util.Collections

import org.apache.commons.lang3.StringUtils

/**
 * View type codes that getItemViewType returns and onCreateViewHolder switches on.
 */
private const val VIEW_TYPE_ENTRY = 0
private const val VIEW_TYPE_PROGRESS = 1
private const val VIEW_TYPE_DESCRIPTION = 2

/**
 * When hasMore is true, init appends the null placeholder to the passed list object itself, so the
 * caller's list changes too.
 */
class PlaylistEntryListAdapter(
    private val playlist: KMSPlaylist,
    private var entries: ArrayList<KMSEntry?>,
    private val onItemListener: OnItemListener,
    editModeEnabled: Boolean,
    hasMore: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PreviewProvider,
    OnItemTouchCallback {

    /**
     * Preview views keyed by entry index, that is adapter position minus one.
     */
    private val mViews = SparseArray<Viewable>()
    /**
     * Applied on every full bind, so rows created after editMode still match the current state.
     */
    private var mEditModeEnabled = true
    /**
     * Ids for the next onItemMoved report: one id after a swipe, or the whole comma-joined order
     * after a drag; reset to null once reported.
     */
    private var mMovedEntriesIds: String? = null

    /**
     * The trailing null becomes the progress row and is the element addData removes first.
     */
    init {
        if (hasMore)
            entries.add(null)
        mEditModeEnabled = editModeEnabled
    }

    /**
     * Header and progress rows always fully rebind. An entry row with no payload binds
     * entries[position - 1]. Any other entry-row case reads the first payload as the Boolean sent
     * by editMode.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any?>) {
        super.onBindViewHolder(holder, position, payloads)

        when {
            holder is ProgressViewHolder -> holder.bind()
            holder is DescriptionViewHolder -> holder.bind()
            (payloads.isEmpty() && holder is EntryViewHolder) -> holder.bind(entries[position - 1])
            else -> (holder as EntryViewHolder).editMode(payloads[0] as Boolean)
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // No use needed, using onBindViewHolder(holder, position, payloads)
    }

    /**
     * Unconditionally drops the last element as the progress placeholder. Call only while the list
     * ends with that null; on an empty list removeAt throws. Adapter positions are one past list
     * indexes, for the header.
     */
    fun addData(data: ArrayList<KMSEntry>, hasMore: Boolean) {
        entries.removeAt(entries.size - 1)
        notifyItemRemoved(entries.size + 1)
        val oldEntriesCount = entries.size
        var itemsCount = data.size
        entries.addAll(data)
        if (hasMore) {
            entries.add(null)
            itemsCount++
        }
        // Example: with 5 entries plus the null, removing it notifies position 6; adding 3 entries
        // and a new null gives itemsCount 4, inserted from position 6, for 10 rows in all.
        notifyItemRangeInserted(oldEntriesCount + 1, itemsCount)
    }

    fun editMode(enable: Boolean) {
        // Kept for the rows bound later
        mEditModeEnabled = enable
        // The Boolean payload makes entry rows only toggle the drag handle and skip a full rebind.
        notifyItemRangeChanged(0, itemCount, enable)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_ENTRY -> EntryViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.playlist_entry_item_layout, parent, false), onItemListener
            )
            VIEW_TYPE_DESCRIPTION -> {
                // The header is built in code and spans the full width.
                val view = PlaylistDescriptionView(parent.context)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                DescriptionViewHolder(view)
            }
            else -> ProgressViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.progress_item, parent, false)
            )
        }
    }

    // One extra row for the playlist description header
    override fun getItemCount() = entries.size + 1

    /**
     * Example: entries [A, B, null] gives header, entry, entry, progress for positions 0 to 3.
     */
    override fun getItemViewType(position: Int) = when {
        position == 0 -> VIEW_TYPE_DESCRIPTION
        entries[position - 1] != null -> VIEW_TYPE_ENTRY
        else -> VIEW_TYPE_PROGRESS
    }

    private inner class EntryViewHolder(view: View, private val onItemListener: OnItemListener) : RecyclerView.ViewHolder(view),
        Draggable {

        fun bind(entry: KMSEntry?) {
            entry?.let {
                // Index into entries, matching the mViews key that getPreviewChild is queried
                // with.
                val entryPosition = adapterPosition - 1

                itemView.run {
                    // SparseArray.indexOfValue compares by reference, so a preview view already
                    // stored under any key keeps its first key until onViewRecycled removes it.
                    if (mViews.indexOfValue(findViewById<PreviewMediaView>(R.id.entryImage)) == -1)
                        mViews.put(entryPosition, findViewById<PreviewMediaView>(R.id.entryImage))

                    editMode(mEditModeEnabled)

                    findViewById<AppCompatTextView>(R.id.entryNameText).text = entry.name
                    findViewById<AppCompatTextView>(R.id.entryOwner).text = entry.displayName

                    // A duration of zero or less hides the label but keeps its space in the
                    // layout.
                    if (entry.duration > 0) {
                        findViewById<AppCompatTextView>(R.id.entryDurationText).text = Utils.secondsToFormattedTime(entry.duration)
                        findViewById<AppCompatTextView>(R.id.entryDurationText).visibility = View.VISIBLE
                    } else {
                        findViewById<AppCompatTextView>(R.id.entryDurationText).visibility = View.INVISIBLE
                    }

                    findViewById<AppCompatTextView>(R.id.viewsCountText).text =
                            String.format("%s %s", Utils.intToShortString(entry.plays), context.getString(R.string.entry_views))
                    findViewById<PreviewMediaView>(R.id.entryImage).init(it)

                    // Five-star rating takes precedence over likes. With neither enabled, the
                    // rating area is hidden. With no config, these views are left unchanged.
                    KMS.getInstance(context).config?.let { config: KMSConfig ->
                        when {
                            config.isFiveStarRatingEnabled -> updateRateContainer(this, it)
                            config.isLikeEnabled -> updateLikesContainer(this, it)
                            else -> {
                                findViewById<AppCompatImageView>(R.id.dotDivider).visibility = View.INVISIBLE
                                findViewById<AppCompatTextView>(R.id.ratingText).visibility = View.INVISIBLE
                                findViewById<AppCompatImageView>(R.id.ratingImage).visibility = View.INVISIBLE
                            }
                        }
                    }

                    findViewById<MediaIndicatorView>(R.id.media_indicator_view).setEntry(entry)
                    // adapterPosition is read at click time, so the index stays current after
                    // drags or removals.
                    findViewById<FrameLayout>(R.id.root).setOnClickListener {
                        onItemListener.onEntryClick(adapterPosition - 1, entry, entries)
                    }
                    findViewById<AppCompatImageView>(R.id.entryMenuButton).setOnClickListener {
                        onItemListener.onEntryMenuClick(adapterPosition - 1, entry)
                    }
                }
            }
        }

        fun editMode(enable: Boolean) {
            // GONE also removes the handle from layout, so the row shifts when edit mode changes.
            itemView.findViewById<AppCompatImageView>(R.id.dragImage).visibility = if (enable) View.VISIBLE else View.GONE
        }

        /**
         * Only entry rows report true; the header and progress holders report false.
         */
        override fun canDrag() = true

        fun recycle() {
            // Stops any animation still running on the drag handle before the row is reused.
            itemView.findViewById<AppCompatImageView>(R.id.dragImage).clearAnimation()
        }
    }

    private inner class DescriptionViewHolder(private val view: PlaylistDescriptionView) : RecyclerView.ViewHolder(view),
        Draggable {

        override fun canDrag() = false

        fun bind() {
            view.init(playlist)
        }
    }

    private class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view), Draggable {

        override fun canDrag() = false

        fun bind() {
            itemView.run {
                findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
                findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable
                    .setColorFilter(Utils.getAppColor(context), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    private fun updateLikesContainer(view: View, kmsEntry: KMSEntry) {
        // A newer copy from KMSGlobalEntriesList, if present, supplies the like count. The liked
        // icon still comes from the passed entry.
        var likes = kmsEntry.likes
        KMSGlobalEntriesList.getInstance().getUpdatedEntry(kmsEntry)?.let {
            likes = it.likes
        }

        view.findViewById<AppCompatTextView>(R.id.ratingText).text =
                String.format("%s %s", Utils.intToShortString(likes), StringUtils.capitalize(view.context.getString(R.string.likes)))

        view.findViewById<AppCompatImageView>(R.id.ratingImage).setImageDrawable(
            if (kmsEntry.isLiked()) {
                ContextCompat.getDrawable(view.context, R.drawable.liked_icon)?.mutate()
            } else {
                ContextCompat.getDrawable(view.context, R.drawable.like_icon)?.mutate()
            }
        )
    }

    private fun updateRateContainer(view: View, kmsEntry: KMSEntry) {
        // The average rank comes from the updated copy when one exists. The filled icon shows when
        // the current user has rated above zero.
        var averageRank = kmsEntry.averageRank
        KMSGlobalEntriesList.getInstance().getUpdatedEntry(kmsEntry)?.let {
            averageRank = it.averageRank
        }

        view.findViewById<AppCompatTextView>(R.id.ratingText).text = Utils.formatRateValue(averageRank)

        view.findViewById<AppCompatImageView>(R.id.ratingImage).setImageDrawable(
            if (kmsEntry.currentUserRating > 0) {
                ContextCompat.getDrawable(view.context, R.drawable.ic_rating_filled_with_padding)?.mutate()
            } else {
                ContextCompat.getDrawable(view.context, R.drawable.ic_rating_hollow_with_padding)?.mutate()
            }
        )
    }

    fun removeEntryFromPlaylist(entryToRemove: KMSEntry?) {
        entryToRemove ?: return
        // The index is found before filtering, because it is needed for the removal notification.
        val removeIndex = entries.indexOf(entryToRemove)
        // Removes every entry with a matching id and assigns a new list, so the caller's list no
        // longer follows the adapter.
        entries = entries.filterTo(ArrayList()) { it?.id != entryToRemove.id }
        // The header row puts the entry one position further.
        notifyItemRemoved(removeIndex + 1)
        // Rebinds all rows, so positions captured by earlier bindings are refreshed.
        notifyItemRangeChanged(0, itemCount)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        if (holder is EntryViewHolder) {
            // Unregisters this row's preview, so getPreviewChild never returns a view that is
            // being reused for another entry.
            val index = mViews.indexOfValue(holder.itemView.findViewById<PreviewMediaView>(R.id.entryImage))

            if (index != -1)
                mViews.removeAt(index)

            holder.recycle()
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Refuses any move onto the header position.
        if (toPosition == 0)
            return false

        // Each step swaps two neighbours. For example, moving from position 2 to 3 swaps
        // entries[1] and entries[2].
        Collections.swap(entries, fromPosition - 1, toPosition - 1)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onItemDismiss(position: Int) {
        // Stores the dismissed id so that a SWIPE report in onItemMoved can send it.
        val removed = entries.removeAt(position - 1)
        mMovedEntriesIds = removed?.id.toString()
        notifyItemRemoved(position)
    }

    override fun onItemMoved(state: ItemTouchHelperCallback.MovementState) {
        when (state) {
            ItemTouchHelperCallback.MovementState.SWIPE -> onItemListener.onEntryMoved(mMovedEntriesIds, state)
            ItemTouchHelperCallback.MovementState.DRAG -> {
                // Sends the full new order, skipping the progress null, for example "a,c,b".
                mMovedEntriesIds = entries.filterNotNull().joinToString(separator = ",", transform = { it.id })
                onItemListener.onEntryMoved(mMovedEntriesIds, state)
            }
            // Returns before the reset, so any stored ids survive a NONE state.
            ItemTouchHelperCallback.MovementState.NONE -> return
        }
        mMovedEntriesIds = null
    }

    /**
     * Returns null when no bound row has registered a preview for that entry index.
     */
    override fun getPreviewChild(position: Int) = mViews.get(position)

    /**
     * Positions passed here are entries indexes, already one less than the adapter position.
     */
    interface OnItemListener {
        fun onEntryClick(position: Int, entry: KMSEntry, entries: ArrayList<KMSEntry?>)
        fun onEntryMenuClick(position: Int, entry: KMSEntry)
        fun onEntryMoved(entriesIds: String?, state: ItemTouchHelperCallback.MovementState)
    }

    /**
     * Each view holder reports whether its row may be dragged.
     */
    interface Draggable {
        fun canDrag(): Boolean
    }
}
