/*
 * Shows a horizontal, paged row of partly watched entries, with a progress bar under each, and
 * plays the row from a tapped entry. initView must run first. It stores the activity, listener and
 * preview helper that addEntries, refresh and play rely on. It also resets the entries and total
 * and installs a new scroll listener. Near the row's end, that scroll listener asks the load-more
 * listener for the next page and passes this layout, so the caller can hand the results back
 * through addEntries. The inner adapter binds each entry and keeps a map from position to view,
 * which the preview helper reads to find the child to preview.
 */
package com.evvania.kaltura.kmsapplication.views

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.activities.KMSActivity
import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener
import com.evvania.kaltura.kmsapplication.services.ContinueWatchingDataFetcher
import com.evvania.kaltura.kmsapplication.utils.PreviewHelper
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmsapplication.views.preview.PreviewMediaView
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider
import com.evvania.kaltura.kmsapplication.views.preview.Viewable
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList

/**
 * My page's "continue watching" row: the entries the user started and did not finish, each with
 * how far it was watched, in a horizontal list that asks its listener for the next page near its
 * end. A tap plays the row from that entry in the bottom-sheet player.
 */
class ContinueWatchingSinglePlaylistLayout : LinearLayout {

    private val mProgress: ProgressBar
    private val mList: RecyclerView
    private val mAdapter = EntriesAdapter()
    private var mEntries = ArrayList<KMSEntry>()
    /**
     * Total reported with the entries; more pages are asked for only while mEntries is smaller
     * than this, and addEntries lowers it to the loaded size on an empty page.
     */
    private var mTotalCount = 0
    private var mActivity: Activity? = null
    private var mListener: OnLoadMoreContinueWatching? = null
    private var mPreviewHelper: PreviewHelper? = null
    private var mScrollListener: EndlessRecyclerOnScrollListener? = null
    /**
     * False until initView runs with initial set to false, that is, until real data has been
     * shown; refresh does nothing before then.
     */
    private var mIsLoaded = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    init {
        orientation = VERTICAL
        View.inflate(context, R.layout.continue_watching_layout, this)
        mProgress = findViewById(R.id.continue_watching_progress)
        mList = findViewById(R.id.continue_watching_list)
        mList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        mList.adapter = mAdapter
    }

    /**
     * With no entries the row shows its loading state while initial, and is hidden otherwise, as
     * there is nothing to continue.
     */
    fun initView(activity: Activity, entries: KMSEntriesList?, listener: OnLoadMoreContinueWatching, initial: Boolean, previewHelper: PreviewHelper) {
        // The helper is attached to the list only on the first call, because mPreviewHelper is set
        // below, so later calls from refresh do not attach it again.
        if (mPreviewHelper == null) {
            with(previewHelper) { mList.attachScrollParent(mAdapter) }
        }
        mActivity = activity
        mListener = listener
        mPreviewHelper = previewHelper
        mIsLoaded = !initial
        // While loading, the row shows even with no entries; after loading, null entries hide it,
        // and a non-null but empty list keeps it visible.
        visibility = if (entries == null && !initial) View.GONE else View.VISIBLE
        mProgress.visibility = if (initial) View.VISIBLE else View.GONE
        // Copied into a new list, so later addEntries calls grow this row's own list and not the
        // caller's.
        mEntries = ArrayList(entries?.objects ?: emptyList())
        mTotalCount = entries?.totalCount ?: 0
        mAdapter.notifyDataSetChanged()

        // The previous scroll listener is removed before a new one is added, so repeated calls do
        // not stack listeners that each ask for pages.
        mScrollListener?.let { mList.removeOnScrollListener(it) }
        mScrollListener = object : EndlessRecyclerOnScrollListener(mList.layoutManager as LinearLayoutManager) {
            override fun onLoadMore(currentPage: Int) {
                // Example: with 20 entries loaded and a total of 20, reaching the end asks for
                // nothing.
                if (mEntries.size < mTotalCount) {
                    listener.onLoadMoreContinueWatching(CONTINUE_WATCHING_ID, currentPage, this@ContinueWatchingSinglePlaylistLayout)
                }
            }
        }.also { mList.addOnScrollListener(it) }
        // Deferred with post to a later turn of the UI thread, so the list can first react to the
        // data change above before a preview is requested.
        mList.post { with(previewHelper) { mList.requestPreview(Rect(), mAdapter) } }
    }

    fun addEntries(entries: ArrayList<KMSEntry>) {
        // The inserted range starts at the old size: with 10 entries and a page of 10, items 10 to
        // 19 are announced.
        val start = mEntries.size
        mEntries.addAll(entries)
        // An empty page ends the list, whatever the total said.
        if (entries.isEmpty()) {
            mTotalCount = mEntries.size
        }
        mAdapter.notifyItemRangeInserted(start, entries.size)
    }

    /**
     * Fetches the row again once it has been shown, as the user may have watched more meanwhile.
     */
    fun refresh() {
        val activity = mActivity ?: return
        if (!mIsLoaded) return
        // Cleared before fetching, so the new fetch does not start from what the earlier load
        // stored.
        ContinueWatchingDataFetcher.getInstance().clearCache()
        ContinueWatchingDataFetcher.getInstance().fetchData(activity, null, object : ContinueWatchingDataFetcher.ContinueWatchingNotifyDataInterface {
            override fun continueWatchingDataLoadCompleted(entriesList: KMSEntriesList) {
                // An empty result is passed as null so that initView hides the row; the stored
                // listener and helper are set, since mIsLoaded is true only after initView has
                // run.
                initView(activity, if (entriesList.objects.isEmpty()) null else entriesList, mListener!!, false, mPreviewHelper!!)
            }

            // A failed reload leaves the row as it was.
            override fun continueWatchingDataLoadFailed() {
            }
        })
    }

    private fun play(position: Int) {
        // The player gets a copy of the entries, so pages added to this row later do not change
        // the queue being played; position is the tapped index.
        KMSApplication.get().setPlaylistData(ArrayList(mEntries), null, position, null, context.getString(R.string.continue_watching_title), false)
        (mActivity as? KMSActivity)?.playPlaylist()
    }

    private inner class EntriesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), PreviewProvider {
        /**
         * Maps each adapter position to the preview view bound there; getPreviewChild reads it.
         */
        private val mViews = SparseArray<Viewable>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.continue_watching_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entry = mEntries[position]
            holder.itemView.run {
                val image = findViewById<PreviewMediaView>(R.id.continue_watching_image)
                image.init(entry)
                // A rebound view leaves the key of its former position.
                mViews.indexOfValue(image).let { if (it != -1) mViews.removeAt(it) }
                mViews.put(position, image)

                val history = entry.historyUserEntry
                findViewById<ProgressBar>(R.id.continue_watching_position).apply {
                    progressDrawable.setColorFilter(Utils.getAppColor(context), PorterDuff.Mode.SRC_ATOP)
                    // Percent watched, in integer arithmetic: 90 reached of a 360 duration gives
                    // 25. No history or a duration of 0 or less gives 0, which avoids dividing by
                    // zero.
                    progress = if (history == null || entry.duration <= 0) 0 else history.lastTimeReached * 100 / entry.duration
                }
                findViewById<TextView>(R.id.continue_watching_entry_title).text = entry.name
                // The position is read when the item is tapped, not when it is bound, so the
                // holder's current position is used.
                setOnClickListener { play(holder.adapterPosition) }
            }
        }

        override fun getItemCount() = mEntries.size

        /**
         * Returns null for a position with no view bound.
         */
        override fun getPreviewChild(position: Int): Viewable? = mViews.get(position)
    }

    interface OnLoadMoreContinueWatching {
        fun onLoadMoreContinueWatching(id: String, pageNum: Int, singlePlaylistLayout: ContinueWatchingSinglePlaylistLayout)
    }

    companion object {
        /**
         * Passed to the load-more listener as the id of this row's requests.
         */
        const val CONTINUE_WATCHING_ID = "continueWatching"
    }
}
