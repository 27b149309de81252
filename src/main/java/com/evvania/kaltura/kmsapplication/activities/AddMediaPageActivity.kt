/*
 * Lets the user pick media entries and hands their ids back to the activity that started it.
 * Entries come page by page from the user's own media when no channel id was passed, or otherwise
 * from that channel's entries. onCreate sets up the toolbar and requests page 1. Each request
 * callback passes its page number to populateList, which builds the adapter and scroll listeners
 * on page 1 and appends on later pages. The done button returns the selected ids as one
 * comma-joined string with RESULT_OK.
 */
package com.evvania.kaltura.kmsapplication.activities

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.adapters.AddMediaListAdapter
import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSChannel
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSFilter
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList
import kotlinx.android.synthetic.main.activity_add_media_page.*
import org.apache.commons.lang3.StringUtils

class AddMediaPageActivity : KMSActivity(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Computed once on first use and shared by the done text, the refresh spinner colors and the
     * select-all text.
     */
    private val mAppColor by lazy { Utils.getAppColor(this) }
    /**
     * Read lazily from the launching intent; a null value makes loadEntries ask for the user's own
     * media instead of a channel.
     */
    private val mChannelId by lazy { intent.getStringExtra(INTENT_CHANNEL_ID) }
    /**
     * One filter instance is reused for every request, and only its page is changed, so refreshes
     * and load-more calls keep the same other settings.
     */
    private val mKmsFilter = KMSFilter()

    /**
     * Assigned only when page 1 arrives in populateList, so anything that can run earlier must
     * check isInitialized first.
     */
    private lateinit var mMediaAdapter: AddMediaListAdapter

    /**
     * Kept so a later page-1 load can remove the old load-more listener before adding a new one,
     * rather than stacking listeners on the same list.
     */
    private var mEndlessRecyclerOnScrollListener: EndlessRecyclerOnScrollListener? = null
    /**
     * Held so the preview helper's listener can be detached before a new one is attached when page
     * 1 is loaded again.
     */
    private var mPreviewScrollListener: RecyclerView.OnScrollListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_media_page)

        setupPage()

        // Select all stays hidden until populateList shows it after the first response.
        selectAllText.visibility = View.GONE

        // The spinner is hidden by whichever callback, success or failure, answers the request.
        progressBar.visibility = View.VISIBLE
        loadEntries(1)
    }

    companion object {
        const val INTENT_CHANNEL_ID = "channelId"
        /**
         * The calling activity must match this code when it reads the result.
         */
        const val ADD_MEDIA_REQUEST_CODE = 5458

        /**
         * Starts the page for a result; passing a null channelId makes it list the user's own
         * media.
         */
        fun startActivity(activity: AppCompatActivity, channelId: String?){
            activity.startActivityForResult(Intent(activity, AddMediaPageActivity::class.java).apply {
                putExtra(INTENT_CHANNEL_ID, channelId)
            }, ADD_MEDIA_REQUEST_CODE)
        }
    }

    private fun setupPage() {
        Utils.setStatusBarColor(ContextCompat.getColor(this, R.color.white), this)

        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        toolbar.title = getString(R.string.playlist_add_media)
        toolbar.ellipsizeTitle()
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.grayscale1))

        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.close_icon)?.apply {
            setColorFilter(ContextCompat.getColor(applicationContext, R.color.grayscale1), PorterDuff.Mode.SRC_ATOP)
            mutate()
        }
        toolbar.setNavigationOnClickListener { onBackPressed() }

        doneText.text = StringUtils.capitalize(getString(R.string.ivq_done))
        doneText.setTextColor(mAppColor)
        doneText.setOnClickListener {
            // Tapping done before the first page has arrived does nothing and sets no result.
            if (::mMediaAdapter.isInitialized) {
                val resultIntent = Intent()
                val entriesIds = mMediaAdapter.getSelectedEntriesIds()
                // Selected ids a, b and c are returned as the single string "a,b,c" under the key
                // "entriesIds".
                resultIntent.putExtra("entriesIds", entriesIds.joinToString(","))
                setResult(Activity.RESULT_OK, resultIntent)

                finish()
            }
        }

        swipeRefreshLayout.setColorSchemeColors(mAppColor)
        swipeRefreshLayout.setOnRefreshListener(this)
    }

    override fun onRefresh() {
        // A pull to refresh restarts at page 1, which rebuilds the adapter in populateList instead
        // of appending.
        loadEntries(1)
        lastUpdateTime = System.currentTimeMillis()
    }

    fun loadEntries(page: Int) {
        // The page is written into the shared filter before the request, and the same number is
        // handed to populateList to choose between rebuilding and appending.
        mKmsFilter.setPage(page)
        // A playlist outside a channel takes its media from the user's own.
        if (mChannelId == null) {
            KMS.getInstance(this).entriesController.getMyMediaEntries(mKmsFilter, object : KMSEntriesController.OnGetEntryListListener {
                override fun onGetEntryListCompleted(entriesList: KMSEntriesList) {
                    progressBar.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                    populateList(entriesList, page)
                }

                override fun onGetEntryListFailed() {
                    progressBar.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                    Utils.generateAlert(this@AddMediaPageActivity, R.string.failed_to_load_entry)
                }
            })
            return
        }
        KMS.getInstance(this).channelsController.getChannel(mChannelId, mKmsFilter, object : KMSChannelsController.OnGetChannelsListener {
            override fun onGetChannelCompleted(channel: KMSChannel) {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                // A channel without an entries list is treated as an empty result, so the count
                // and list still update.
                val list = channel.entries ?: KMSEntriesList()
                populateList(list, page)
            }

            override fun onGetChannelFailed() {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                Utils.generateAlert(this@AddMediaPageActivity, R.string.failed_to_load_entry)
            }
        })
    }

    private fun populateList(entries: KMSEntriesList, page: Int) {
        if (page == 1) {
            // A total of exactly 1 uses the singular string; any other total, including 0, uses
            // the formatted plural.
            countMediaText.text = if (entries.totalCount == 1) getString(R.string.one_media) else getString(R.string.x_medias, entries.totalCount)

            // For example, 20 loaded objects with a totalCount of 45 gives true, so more pages
            // will be requested on scroll.
            val hasAdditionalPage = entries.objects.size < entries.totalCount
            mMediaAdapter = AddMediaListAdapter(entries.objects as ArrayList<KMSEntry?>, hasAdditionalPage)

            val recyclerView = media_recycler_view.apply {
                layoutManager = LinearLayoutManager(this@AddMediaPageActivity)
                adapter = mMediaAdapter
            }

            mPreviewScrollListener?.let {
                mPreviewHelper.detachScrollParent(recyclerView, it)
            }
            mPreviewScrollListener = with(mPreviewHelper) { recyclerView.attachScrollParent(mMediaAdapter) }
            // Posted so the preview request runs after the recycler view has laid out its new
            // adapter.
            recyclerView.post {
                val rect = Rect()
                with(mPreviewHelper) { recyclerView.requestPreview(rect, mMediaAdapter) }
            }

            if (hasAdditionalPage) {
                mEndlessRecyclerOnScrollListener?.let {
                    recyclerView.removeOnScrollListener(it)
                }
                mEndlessRecyclerOnScrollListener = object : EndlessRecyclerOnScrollListener(recyclerView.layoutManager as LinearLayoutManager){
                    override fun onLoadMore(page: Int) {
                        loadEntries(page)
                    }
                }
                recyclerView.addOnScrollListener(mEndlessRecyclerOnScrollListener as EndlessRecyclerOnScrollListener)
            }
        } else {
            mMediaAdapter.let {
                // Takes one off the adapter's item count before adding the new page size; with 21
                // items, 20 new objects and a total of 45, 40 < 45 gives true.
                val hasAdditionalPage = (it.itemCount - 1) + entries.objects.size < entries.totalCount
                it.addEntries(entries.objects as ArrayList<KMSEntry>, hasAdditionalPage)

                // Once the last page has arrived, the load-more listener is removed so scrolling
                // stops requesting pages.
                if(!hasAdditionalPage){
                    mEndlessRecyclerOnScrollListener?.let {
                        media_recycler_view.removeOnScrollListener(it)
                    }
                }
            }
        }

        // Select all text view, hidden until the entries have loaded
        var isSelectedAll = false
        // We display select all at the beginning
        selectAllText.visibility = View.VISIBLE
        // This block runs after every page, so the toggle state and label reset to select all and
        // the previous click listener is replaced.
        selectAllText.text = getString(R.string.select_all)
        selectAllText.setTextColor(mAppColor)
        selectAllText.setOnClickListener {
            if (isSelectedAll) {
                selectAllText.text = getString(R.string.select_all)
                mMediaAdapter.unselectAll()
            } else {
                selectAllText.text = getString(R.string.unselect_all)
                mMediaAdapter.selectAll()
            }
            // The flag lives only in this listener's closure, so each label tap switches between
            // selecting and unselecting.
            isSelectedAll = !isSelectedAll
        }
    }
}
