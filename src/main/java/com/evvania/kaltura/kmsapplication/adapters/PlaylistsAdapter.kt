/*
 * Backs a RecyclerView of playlists made of an optional create-playlist header row, playlist rows,
 * and a trailing loading row that is stored as a null entry. Three lists are kept:
 * originalPlaylists in the order received, sortedPlaylists in the current sort order, and
 * filteredPlaylists, which is what positions index into, shifted by one while the header is
 * allowed. addData pages more items in, sort and the Filter rebuild the derived lists, and update
 * or deletePlaylist replace the source. In editable mode rows show checkboxes backed by
 * checkedPlaylistIds, and rows can also start playback of a whole playlist or open an options
 * dialog that can delete it.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.flurry.android.FlurryAgent
import com.google.android.material.checkbox.MaterialCheckBox
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.dialogs.PlaylistOptionsDialog
import com.evvania.kaltura.kmsapplication.services.MediaPlayerService
import com.evvania.kaltura.kmsapplication.utils.PlaylistComparator
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSChannel
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSFilter
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.Locale

import kotlin.comparisons.nullsLast

import org.apache.commons.lang3.StringUtils

/**
 * View type codes from getItemViewType; onCreateViewHolder treats any value other than the
 * playlist and header codes as the loading row.
 */
private const val VIEW_TYPE_PLAYLIST = 0
private const val VIEW_TYPE_HEADER = 1
private const val VIEW_TYPE_PROGRESS = 2

class PlaylistsAdapter @JvmOverloads constructor(
    private val isEditable: Boolean,
    hasMore: Boolean,
    private var mItemLimit: Int,
    private var originalPlaylists: ArrayList<KMSPlaylist?>,
    private val onItemClickListener: OnItemClickListener,
    private val onItemCheckListener: OnItemCheckListener? = null,
    private val channel: KMSChannel? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {

    /**
     * Ids whose checkbox shows as checked; rebinding reads this set because holders are reused
     * across items. Ids are only ever added, never removed.
     */
    private val checkedPlaylistIds: MutableSet<String> = mutableSetOf()
    /**
     * While true, position 0 is the header and every data position is offset by one. It is cleared
     * by removeCreatePlaylistButton and set again only by a filter published with a null term.
     */
    private var mAllowHeader = true
    /**
     * Remembered so that an empty search restores the list in the active order.
     */
    private var mCurrentSortType: SortType = SortType.RECENTLY_ADDED
    /**
     * These two flags are read only at bind time and setting them does not notify, so only rows
     * bound afterwards reflect a change.
     */
    private var mShowPlayPlaylist: Boolean = false
    private var mShowListMenuButton: Boolean = true
    private var sortedPlaylists: ArrayList<KMSPlaylist?> = arrayListOf()
    private var filteredPlaylists: ArrayList<KMSPlaylist?> = arrayListOf()

    /**
     * RECENTLY_ADDED means the order in originalPlaylists, as received.
     */
    enum class SortType {
        A_Z,
        Z_A,
        RECENTLY_ADDED,
        RECENTLY_UPDATED
    }

    /**
     * Pre-checks every playlist whose entriesCsvList string contains the listener's entryId. For
     * example, "a,b,c" with entryId "b" adds that playlist's id.
     */
    init {
        if (onItemCheckListener != null) {
            originalPlaylists.forEach {
                if (it != null && it.entriesCsvList.contains(onItemCheckListener.entryId())) {
                    checkedPlaylistIds.add(it.playlistId)
                }
            }
        }

        // A trailing null entry is shown as the loading row, in every order
        if (hasMore) {
            originalPlaylists.add(null)
        }
        // Copies, so in-place sorting never reorders originalPlaylists.
        sortedPlaylists = ArrayList(originalPlaylists)
        filteredPlaylists = ArrayList(originalPlaylists)
    }

    /**
     * Builds the checkbox drawable anew on each bind. mutate() gives these drawables their own
     * state, so tinting the unchecked background with the app color does not change other users of
     * the same resource.
     */
    private fun getCheckBoxListDrawable(context: Context): StateListDrawable {

        val checked = ContextCompat.getDrawable(context, R.drawable.checkbox_shape_checked)
            ?.mutate()

        val layerDrawable =
            ContextCompat.getDrawable(context, R.drawable.checkbox_shape_unchecked)?.mutate() as LayerDrawable

        // Assumes the layer with id background is a GradientDrawable; any other type fails this
        // cast.
        val shape = layerDrawable.findDrawableByLayerId(R.id.background) as GradientDrawable
        shape.setColor(Utils.getAppColor(context))

        val unChecked = layerDrawable

        val states = StateListDrawable()

        // StateListDrawable uses the first state that matches, so the checked state is tested
        // first and everything else falls through to the unchecked drawable.
        states.addState(intArrayOf(android.R.attr.state_checked), checked)
        states.addState(intArrayOf(-android.R.attr.state_checked), unChecked)

        return states

    }

    /**
     * Precondition: the last element is the loading null, which is removed before the new page is
     * appended. Both derived lists are reset to received order, which drops any sort or search.
     * Example: 20 playlists plus null, then 10 new items with hasMore true, gives oldItemCount 20
     * and 11 rows inserted at 20.
     */
    fun addData(data: ArrayList<KMSPlaylist?>, hasMore: Boolean) {
        originalPlaylists.removeAt(originalPlaylists.size - 1)
        notifyItemRemoved(originalPlaylists.size)

        val oldItemCount = originalPlaylists.size
        val newItemCount = data.size
        originalPlaylists.addAll(data)

        if (hasMore) {
            originalPlaylists.add(null)
        }
        filteredPlaylists = ArrayList(originalPlaylists)
        sortedPlaylists = ArrayList(originalPlaylists)
        notifyItemRangeInserted(
            oldItemCount, if (hasMore) {
                newItemCount + 1
            } else {
                newItemCount
            }
        )
    }

    /**
     * Replaces the list reference, so later addData and deletePlaylist calls change this new list.
     * Both derived lists go back to received order.
     */
    fun update(playlists: ArrayList<KMSPlaylist?>) {
        originalPlaylists = playlists
        filteredPlaylists = ArrayList(originalPlaylists)
        sortedPlaylists = ArrayList(originalPlaylists)
        notifyDataSetChanged()
    }

    /**
     * A_Z, Z_A and RECENTLY_UPDATED sort sortedPlaylists in place from whatever order it already
     * has, while RECENTLY_ADDED copies the received order. In every case the shown list is reset
     * to the sorted one, which drops any active search.
     */
    fun sort(sortType: SortType) {
        mCurrentSortType = sortType
        when (sortType) {
            // Example: lastUpdated values 100 and 200 give keys -100 and -200, so the playlist
            // updated at 200 comes first.
            SortType.RECENTLY_UPDATED -> {
                // Negating the timestamp gives newest first; the loading row stays last.
                sortedPlaylists.sortBy { if (it == null) Long.MAX_VALUE else -it.lastUpdated }
            }
            SortType.RECENTLY_ADDED -> {
                sortedPlaylists = ArrayList(originalPlaylists)

            }
            SortType.A_Z -> {
                // nullsLast puts the loading row after every playlist. Z_A uses the same
                // comparator built with true.
                sortedPlaylists.sortWith(nullsLast(PlaylistComparator()))
            }
            SortType.Z_A -> {
                sortedPlaylists.sortWith(nullsLast(PlaylistComparator(true)))
            }
        }
        filteredPlaylists = ArrayList(sortedPlaylists)
        notifyDataSetChanged()
    }

    /**
     * Picks the layout from the code given by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_PLAYLIST -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.playlist_item_layout, parent, false)
                PlaylistViewHolder(view, isEditable, onItemClickListener, onItemCheckListener)
            }
            VIEW_TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.playlist_header_item_layout, parent, false)
                HeaderViewHolder(view, onItemClickListener)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.progress_item, parent, false)
                ProgressViewHolder(view)
            }
        }

    /**
     * Counts the loading null when present and ignores both mItemLimit and the header.
     */
    fun getPlaylistCount() = filteredPlaylists.size

    /**
     * The cap applies first and the header is added after it. Example: 25 shown items with limit
     * 10 and the header gives 11, while limit -1 gives 26.
     */
    override fun getItemCount(): Int = if (mAllowHeader) {
        if (mItemLimit >= 0 && filteredPlaylists.size > mItemLimit) {
            mItemLimit
        } else {
            filteredPlaylists.size
        } + 1
    } else if (mItemLimit >= 0 && filteredPlaylists.size > mItemLimit) {
        mItemLimit
    } else {
        filteredPlaylists.size
    }

    /**
     * Subtracts the header offset to index filteredPlaylists, and a null there is the loading row.
     */
    override fun getItemViewType(position: Int): Int =
        if (position == 0 && mAllowHeader) {
            VIEW_TYPE_HEADER
        } else {
            if (filteredPlaylists[position - if (mAllowHeader) 1 else 0] == null) {
                VIEW_TYPE_PROGRESS
            } else {
                VIEW_TYPE_PLAYLIST
            }
        }

    /**
     * Uses the same index mapping as getItemViewType, so both must change together.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> holder.bind()
            is PlaylistViewHolder -> holder.bind(filteredPlaylists[position - if (mAllowHeader) 1 else 0])
            is ProgressViewHolder -> holder.bind()
        }
    }

    fun showListMenuButton(show: Boolean) {
        mShowListMenuButton = show
    }

    /**
     * Removes the check listener from the reused holder. Otherwise, setting isChecked during the
     * next bind would fire the previous item's listener.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is PlaylistViewHolder -> holder.recycle()
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this off the main thread and publishResults on it, so only
             * publishResults changes what the list shows.
             */
            override fun performFiltering(searchTerm: CharSequence?): FilterResults {
                // An empty or null term returns the full list in the active order, loading row
                // included. A non-empty term drops the null, so no loading row shows during a
                // search.
                val charString = searchTerm?.toString()
                val filtered = if (charString.isNullOrEmpty()) {
                    if (mCurrentSortType == SortType.RECENTLY_ADDED) {
                        // Returned by reference rather than copied.
                        originalPlaylists
                    } else {
                        sortedPlaylists
                    }
                } else {
                    val filteredList = ArrayList<KMSPlaylist?>()
                    sortedPlaylists.forEach {
                        if (it != null) {
                            // Case-insensitive substring match against the trimmed term. For
                            // example, "  Jazz " matches "Smooth jazz".
                            if (it.name.lowercase(Locale.getDefault())
                                    .contains(charString.lowercase(Locale.getDefault()).trim())
                            ) {
                                filteredList.add(it)
                            }
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                filterResults?.let {
                    // The header shows only when filtering was called with a null term; an empty
                    // string hides it.
                    mAllowHeader = charSequence == null
                    // This unchecked cast holds because performFiltering always stores an
                    // ArrayList.
                    filteredPlaylists = it.values as ArrayList<KMSPlaylist?>
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * The header stays hidden until a filter is published with a null term.
     */
    fun removeCreatePlaylistButton() {
        mAllowHeader = false
        notifyDataSetChanged()
    }

    /**
     * A null id does nothing. The loading null survives because its id never equals a non-null id.
     * update then resets sort and search and redraws every row.
     */
    fun deletePlaylist(playlistId: String?) {

        playlistId?.let {
            originalPlaylists.removeAll { playlist ->
                playlist?.playlistId == playlistId
            }
            update(originalPlaylists)
        }
    }

    /**
     * Counts non-empty comma-separated segments. For example, "a,,b," gives 2, and an empty list
     * gives 0.
     */
    private fun getTotalCount(kmsPlaylist: KMSPlaylist): Int {

        return if (TextUtils.isEmpty(kmsPlaylist.entriesCsvList)) {
            0
        } else {
            (kmsPlaylist.entriesCsvList).split(",").filter { it.isNotEmpty() }.size
        }

    }

    /**
     * An inner class, so it can read the adapter's checked set, display flags and channel.
     */
    inner class PlaylistViewHolder(
        view: View,
        private val isEditable: Boolean,
        private val onItemClickListener: OnItemClickListener,
        private val onItemCheckListener: OnItemCheckListener?
    ) : RecyclerView.ViewHolder(view) {

        fun bind(item: KMSPlaylist?) {
            if (item != null) {
                val context = itemView.context
                val totalCount = getTotalCount(item)
                itemView.findViewById<AppCompatTextView>(R.id.playlistNameText).text = item.name
                // Uses the singular string only for exactly one item.
                itemView.findViewById<AppCompatTextView>(R.id.playlistContentCountText).text =
                    if (totalCount == 1) {
                        context.getString(R.string.one_media)
                    } else {
                        context.getString(R.string.x_medias, totalCount)
                    }
                // Cancels any load still pending for this reused image view, so an earlier row's
                // thumbnail cannot arrive after rebinding.
                Picasso.with(context).cancelRequest(itemView.findViewById<RoundedImageView>(R.id.playlistImage))
                if (totalCount == 0) {
                    itemView.findViewById<RoundedImageView>(R.id.playlistImage)
                        .setImageResource(R.drawable.round_placeholder)
                } else {
                    // Passes the view's measured height as both requested dimensions.
                    val url = KMS.getThumbnailUrl(
                        item.thumbnailUrl,
                        itemView.findViewById<RoundedImageView>(R.id.playlistImage).measuredHeight,
                        itemView.findViewById<RoundedImageView>(R.id.playlistImage).measuredHeight
                    )
                    Picasso.with(context)
                        .load(url)
                        .into(itemView.findViewById<RoundedImageView>(R.id.playlistImage))
                }
                // Every row uses the same transition name.
                ViewCompat.setTransitionName(
                    itemView.findViewById<RoundedImageView>(R.id.playlistImage),
                    "playlistTransitionName"
                )

                itemView.findViewById<MaterialCheckBox>(R.id.checkBox)
                    .buttonDrawable = getCheckBoxListDrawable(context)
                // INVISIBLE keeps the checkbox's space, so the layout matches in both modes.
                itemView.findViewById<MaterialCheckBox>(R.id.checkBox).visibility =
                    if (isEditable) View.VISIBLE else View.INVISIBLE
                if (isEditable) {
                    // A checked box is also disabled, so the user cannot uncheck it. The listener
                    // records only true changes in the set.
                    val shouldChecked = checkedPlaylistIds.contains(item.playlistId)
                    itemView.findViewById<MaterialCheckBox>(R.id.checkBox).isChecked =
                        shouldChecked
                    itemView.findViewById<MaterialCheckBox>(R.id.checkBox).isEnabled = !shouldChecked
                    itemView.findViewById<MaterialCheckBox>(R.id.checkBox)
                        .setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked) {
                                checkedPlaylistIds.add(item.playlistId)
                                itemView.findViewById<MaterialCheckBox>(R.id.checkBox).isEnabled = false
                            }

                            // The listener is informed of both checked and unchecked changes.
                            onItemCheckListener?.onPlaylistChecked(isChecked, item)
                        }
                }
                itemView.setOnClickListener {
                    val transitionView: View = itemView.findViewById<RoundedImageView>(R.id.playlistImage)
                    onItemClickListener.onPlaylistClick(item, transitionView)
                }

                // Tapping play fetches the full playlist. An empty playlist shows a toast;
                // otherwise the entries are stored in the application before MediaPlayerService is
                // started, and an OPEN_MEDIA analytics event is logged.
                if (mShowPlayPlaylist) {
                    itemView.findViewById<ImageView>(R.id.play_playlist_icon).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.play_playlist_icon).setOnClickListener {

                        KMS.getInstance(context).playlistsController.getPlaylist(
                            item.playlistId, KMSFilter(),
                            object : KMSPlaylistsController.OnGetPlaylistListener {
                                override fun onGetPlaylistCompleted(playlist: KMSPlaylist) {

                                    // Assumes the returned objects collection is an ArrayList of
                                    // entries.
                                    val entries = playlist.entries.objects as ArrayList<KMSEntry>
                                    Log.d(
                                        "ChannelPlaylistListAda",
                                        "onGetPlaylistCompleted (): " + " " + playlist.entries.size()
                                    )

                                    if (entries.size == 0) {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.playlist_has_no_media),
                                            Toast.LENGTH_LONG
                                        )
                                            .show()
                                    } else {

                                        KMSApplication.get().setPlaylistData(
                                            entries,
                                            null, 0, playlist.playlistId, playlist.name,
                                            false
                                        )
                                        val serviceIntent = Intent(context, MediaPlayerService::class.java)
                                        serviceIntent.putExtra(MediaPlayerService.EXTRA_MEDIA, "media")
                                        context.startService(serviceIntent)

                                        val mediaParams = HashMap<String, String>()
                                        // The event reports the first entry's id together with the
                                        // playlist id.
                                        mediaParams["entryId"] = entries[0].id
                                        mediaParams["playlistId"] =
                                            playlist.playlistId

                                        FlurryAgent.logEvent("OPEN_MEDIA", mediaParams)
                                    }

                                }

                                override fun onGetPlaylistFailed() {
                                }
                            })
                    }
                }

                // Hidden in editable mode or when the menu button is turned off.
                itemView.findViewById<AppCompatImageView>(R.id.playlistMenuButton).visibility =
                    if (isEditable || !mShowListMenuButton) View.INVISIBLE else View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.playlistMenuButton).setOnClickListener {
                    // The dialog's callback removes the returned playlist from this adapter by id.
                    val dialog = PlaylistOptionsDialog(context, item, channel) {
                        deletePlaylist(it.playlistId)
                    }
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.show()
                }
            }
        }

        /**
         * Called from onViewRecycled.
         */
        fun recycle() {
            itemView.findViewById<MaterialCheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)
        }

    }

    /**
     * Capitalizes the first letter of the create-playlist label before showing it.
     */
    class HeaderViewHolder(
        view: View,
        private val onItemClickListener: OnItemClickListener
    ) : RecyclerView.ViewHolder(view) {

        fun bind() {
            itemView.findViewById<AppCompatTextView>(R.id.createPlaylistText)
                .text = StringUtils.capitalize(itemView.resources.getString(R.string.create_playlist))
            itemView.setOnClickListener { onItemClickListener.onHeaderClick() }
        }

    }

    /**
     * Tints the indeterminate spinner with the app color on each bind.
     */
    class ProgressViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {
            itemView.findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
            itemView.findViewById<ProgressBar>(R.id.progressBar)
                .indeterminateDrawable
                .setColorFilter(Utils.getAppColor(itemView.context), PorterDuff.Mode.SRC_ATOP)
        }

    }

    interface OnItemClickListener {
        fun onHeaderClick()
        fun onPlaylistClick(playlist: KMSPlaylist, transitionView: View)
    }

    /**
     * entryId is read only once, in init, to pre-check playlists.
     */
    interface OnItemCheckListener {
        fun onPlaylistChecked(isChecked: Boolean, playlist: KMSPlaylist)
        fun entryId(): String
    }

    /**
     * A negative value removes the cap; all rows are redrawn.
     */
    fun setItemLimit(limit: Int) {
        mItemLimit = limit
        notifyDataSetChanged()
    }

    /**
     * Takes effect only for rows bound afterwards, because nothing is redrawn.
     */
    fun showPlayPlaylistIcon(showPlayPlaylist: Boolean) {
        mShowPlayPlaylist = showPlayPlaylist
    }

}
