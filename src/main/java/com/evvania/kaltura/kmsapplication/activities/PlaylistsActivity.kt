/*
 * Shows the user's playlists in a paged list that can be searched and sorted. onCreate sets up the
 * toolbar, spinner, sort button and search bar, then loadPlaylists asks the SDK's playlists
 * controller for page 1. populatePlaylists builds or refills the adapter on page 1 and appends
 * later pages, which PlaylistsScrollListener requests as the list scrolls. Every change of data,
 * sort or search ends in performSearchAndSort, which stores the sort, sorts the adapter, applies
 * the typed text only while the search bar is open, and refreshes the count label. Results from
 * child screens either finish this screen, drop a deleted playlist locally, or reload page 1.
 */
package com.evvania.kaltura.kmsapplication.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.adapters.PlaylistsAdapter
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSFilter
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSPlaylistList

import kotlinx.android.synthetic.main.activity_playlists.*
import kotlinx.android.synthetic.main.sort_playlist_popup_layout.view.*

import org.apache.commons.lang3.StringUtils

class PlaylistsActivity : KMSActivity(), PlaylistsAdapter.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lazy, so the color is read on first use in onCreate rather than while the activity is being
     * constructed.
     */
    private val mAppColor : Int by lazy{ Utils.getAppColor(this) }

    /**
     * Stays null until the first page arrives, so every use before then is skipped through the
     * safe call.
     */
    var mPlaylistsAdapter: PlaylistsAdapter? = null

    /**
     * The last sort the user chose, reapplied after every load or delete so new data keeps the
     * same order; the popup highlights this value.
     */
    private var mCurrentSortType = PlaylistsAdapter.SortType.RECENTLY_UPDATED
    /**
     * Kept so the old listener can be detached before a page-1 reload adds a new one, and when the
     * last page arrives.
     */
    private var mEndlessRecyclerOnScrollListener : RecyclerView.OnScrollListener? = null
    /**
     * Decides whether performSearchAndSort filters by the typed text or by null; it is true only
     * between a tap on the search icon and a tap on the search back button.
     */
    private var mIsSearchViewOpened = false

    companion object {
        fun startActivity(activity: AppCompatActivity){
            val intent = Intent(activity, PlaylistsActivity::class.java)
            // The request code reuses MyPageActivity.SHOW_HOME_RESULT_CODE; onActivityResult
            // returns that same value to the caller as a result code before finishing.
            activity.startActivityForResult(intent, MyPageActivity.SHOW_HOME_RESULT_CODE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlists)

        Utils.setStatusBarColor(mAppColor, this)

        toolbar.title = StringUtils.upperCase(getString(R.string.playlists))
        toolbar.ellipsizeTitle()
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
        toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.back_icon, null)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Shows zero until a filter callback calls updatePlaylistCountText with the real count.
        playlistsCount.text = StringUtils.capitalize(getString(R.string.x_playlists, 0))
        swipeRefreshLayout.setColorSchemeColors(mAppColor)
        swipeRefreshLayout.setOnRefreshListener(this)

        // The spinner stays visible until the first load callback hides it, on success or on
        // failure.
        progressBar.isIndeterminate = true
        progressBar.indeterminateDrawable.setColorFilter(mAppColor,  PorterDuff.Mode.SRC_ATOP)
        progressBar.visibility = View.VISIBLE

        setupSortView()
        setupSearchView()
        loadPlaylists()
    }

    private fun setupSortView(){
        sortText.text = StringUtils.capitalize(getString(R.string.sort))
        sortButton.setOnClickListener { showPopupView() }
    }

    // region search view

    private fun setupSearchView(){

        // Filters as the user types; the count is updated in the filter's completion callback
        // because the adapter's filtering finishes asynchronously.
        val textWatcher = object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                this@PlaylistsActivity.mPlaylistsAdapter?.let { adapter ->
                    adapter.filter.filter(s) {
                        updatePlaylistCountText(adapter.getPlaylistCount())
                    }
                }
            }
        }

        searchImage.setOnClickListener {

            mIsSearchViewOpened = true

            searchLayout.visibility = View.VISIBLE

            // Paired with removeTextChangedListener in the back handler, so typing filters only
            // while the bar is open.
            searchEditText.addTextChangedListener(textWatcher)
            searchEditText.requestFocus()
            Utils.openKeyboard(searchEditText, this)
            mPlaylistsAdapter?.removeCreatePlaylistButton()
        }

        searchBackButton.setOnClickListener {

            // The flag is cleared first so that the performSearchAndSort call below passes a null
            // filter and shows the full list in the current sort.
            mIsSearchViewOpened = false

            Utils.closeKeyboard(this)
            // The text is cleared while the watcher is still attached, so the watcher runs once
            // more with empty text before it is removed.
            searchEditText.text?.clear()
            searchEditText.removeTextChangedListener(textWatcher)
            searchEditText.clearFocus()
            searchLayout.visibility = View.INVISIBLE

            performSearchAndSort(mCurrentSortType)
        }

        searchEditText.setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Setting the same text again makes the attached watcher filter once more on
                    // the current query; returning true consumes the search action.
                    searchEditText.setText(searchEditText.text)
                    Utils.closeKeyboard(this@PlaylistsActivity)
                    return true
                }
                return false
            }
        })

    }

    // endregion

    // region load playlists methods
    internal fun loadPlaylists(pageIndex: Int = 1){

        // If the SDK has no playlists controller, nothing is requested and the spinner keeps
        // showing.
        KMS.getInstance(this).playlistsController?.apply {

            val filter = KMSFilter()
            // Pages start at 1; page 1 is the default used by onCreate, refresh and reloads.
            filter.setPage(pageIndex)

            this.getMyPlaylists(filter, object : KMSPlaylistsController.OnGetMyPlaylistsListener {

                override fun onGetMyPlaylistsCompleted(playlistList: KMSPlaylistList?, totalCount: Int) {

                    // A null list or null objects leaves the spinner and the refresh indicator
                    // unchanged; the cast to nullable items lets populatePlaylists append a null
                    // loading row.
                    playlistList?.let { list ->
                        list.objects?.let { playlistsArray ->
                            progressBar.visibility = View.GONE
                            populatePlaylists(playlistsArray as ArrayList<KMSPlaylist?>, pageIndex, totalCount)
                        }
                    }
                }

                // On failure the spinner and the refresh indicator both stop, and an alert is
                // shown.
                override fun onGetMyPlaylistsFailed() {
                    progressBar.visibility = View.GONE
                    Utils.generateAlert(this@PlaylistsActivity, R.string.failed_to_refresh)
                    swipeRefreshLayout.isRefreshing = false
                }
            })
        }
    }

    private fun populatePlaylists(playlists: ArrayList<KMSPlaylist?>, pageIndex: Int, totalCount: Int){

        // Page 1 means the first load or a full reload, so the adapter's data is replaced rather
        // than extended.
        if(pageIndex == 1){

            swipeRefreshLayout.isRefreshing = false

            val layoutManager = LinearLayoutManager(this)
            // For example, 20 playlists returned with totalCount 45 gives true and a paging
            // listener is attached; 45 of 45 gives false and none is attached.
            val hasMore = playlists.size < totalCount

            if(mPlaylistsAdapter == null){

                mPlaylistsAdapter = PlaylistsAdapter(
                        isEditable = false,
                        hasMore = hasMore,
                        mItemLimit = -1,
                        originalPlaylists = playlists,
                        onItemClickListener = this)

                mPlaylistsAdapter!!.showListMenuButton(false)
                playlistsRecyclerView.adapter = mPlaylistsAdapter
                playlistsRecyclerView.layoutManager = layoutManager
            } else {
                // The trailing null is the loading row, as the constructor adds it.
                if (hasMore) playlists.add(null)
                mPlaylistsAdapter!!.update(playlists)
            }

            // A new paging listener for each first page, so that its page count starts over.
            mEndlessRecyclerOnScrollListener?.let { playlistsRecyclerView.removeOnScrollListener(it) }
            // The cast uses the manager already attached to the RecyclerView; the local
            // layoutManager is only attached when the adapter is first built.
            mEndlessRecyclerOnScrollListener = if (hasMore) PlaylistsScrollListener(playlistsRecyclerView.layoutManager as LinearLayoutManager, this) else null
            mEndlessRecyclerOnScrollListener?.let { playlistsRecyclerView.addOnScrollListener(it) }

            // Reapplies the stored sort and any open search to the fresh data and updates the
            // count.
            performSearchAndSort(mCurrentSortType)
        } else {

            mPlaylistsAdapter?.let { adapter ->

                var canLoadMore = true

                // For example, with itemCount 21, a page of 20 and totalCount 39, 21 - 1 + 20 - 1
                // = 39, so canLoadMore becomes false; the test is for equality only, so any other
                // sum keeps loading enabled.
                if((adapter.itemCount - 1 + playlists.size - 1) == totalCount) //Array size +/- offset
                    canLoadMore = false

                adapter.addData(playlists, canLoadMore)
                // The new page takes the current sort, search and count too.
                performSearchAndSort(mCurrentSortType)

                // The field still holds the detached listener, and the next page-1 load removes it
                // once more before replacing it.
                if(!canLoadMore && mEndlessRecyclerOnScrollListener != null)
                    playlistsRecyclerView.removeOnScrollListener(mEndlessRecyclerOnScrollListener!!)
            }
        }

    }
    // endregion load playlists methods

    // region PlaylistAdapter

    internal fun updatePlaylistCountText(number: Int){
        // Called from filter completion callbacks, so the number matches the adapter after sorting
        // and filtering.
        playlistsCount.text = getString(R.string.x_playlists, number)
    }

    /**
     * When that screen returns with CREATE_PLAYLIST_REQUEST_CODE, onActivityResult reloads page 1.
     */
    override fun onHeaderClick() {
        NewPlaylistActivity.startActivity(this, null)
    }

    /**
     * The playlist's entries are stored on the application before the page screen opens; the
     * shared transition uses the row's transition name, or PlaylistPageActivity.TRANSITION_NAME
     * when the row has none.
     */
    override fun onPlaylistClick(playlist: KMSPlaylist, transitionView: View) {

        (applicationContext as KMSApplication).setCurrentEntryList(playlist.entries)

        val transitionName = ViewCompat.getTransitionName(transitionView)
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, transitionView, transitionName
                ?: PlaylistPageActivity.TRANSITION_NAME)

        PlaylistPageActivity.startActivity(
                this,
                playlist.playlistId,
                playlist.name,
                playlist.thumbnailUrl,
                options,
                false)
    }

    // endregion


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The branches are checked in order: a home result finishes this screen and passes it
        // back, a delete result removes one playlist locally, and otherwise page 1 is reloaded if
        // the application's lastUpdateTime is newer than this screen's, if the create screen
        // returned, or if an entry was removed from a playlist.
        val application = application as KMSApplication

        if(resultCode == MyPageActivity.SHOW_HOME_RESULT_CODE){
            setResult(MyPageActivity.SHOW_HOME_RESULT_CODE)
            finish()
        } else if(resultCode == PlaylistPageActivity.DELETE_PLAYLIST_RESULT_CODE){
            // A deleted playlist is dropped from the adapter without a network reload; a missing
            // id is passed on as null.
            deletePlaylist(data?.getStringExtra(PlaylistPageActivity.INTENT_PLAYLIST_ID))
        }
        else if(application.lastUpdateTime > lastUpdateTime || requestCode == NewPlaylistActivity.CREATE_PLAYLIST_REQUEST_CODE || resultCode == PlaylistPageActivity.DELETE_ENTRY_FROM_PLAYLIST_CODE)
            loadPlaylists()
    }

    private fun deletePlaylist(playlistId: String?) {
        mPlaylistsAdapter?.deletePlaylist(playlistId)
        // Reapplies sort and search so the list and the count reflect the removal.
        performSearchAndSort(mCurrentSortType)
    }

    override fun onPause() {
        super.onPause()
        Utils.closeKeyboard(this)
    }

    override fun onBackPressed() {
        Utils.closeKeyboard(this)
        super.onBackPressed()
    }

    //swipe to refresh
    override fun onRefresh() {
        // Without a connection the refresh indicator is stopped at once, since no load callback
        // would stop it.
        if(hasConnection()) {
            loadPlaylists()
        } else {
            swipeRefreshLayout.isRefreshing = false
            showNoConnectionSnackbar()
        }
    }

    //region sort methods

    @SuppressLint("InflateParams")
    private fun showPopupView() {
        // The popup is inflated anew on each tap with no parent view, which is why the inflate
        // lint warning is suppressed.
        val layoutInflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = layoutInflater.inflate(R.layout.sort_playlist_popup_layout, null)

        val width = ViewGroup.LayoutParams.WRAP_CONTENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        val popupWindow = PopupWindow(popupView, width, height)

        popupView.sortAtoZText.text = getString(R.string.alphabetically_a_to_z)
        popupView.sortZtoAText.text = getString(R.string.alphabetically_z_to_a)
        popupView.sortRecentlyAddedText.text = getString(R.string.recently_added_sort_option)
        popupView.sortRecentlyUpdatedText.text = getString(R.string.recently_updated_sort_option)

        popupView.sortRecentlyAddedText.isSelected = false
        popupView.sortAtoZText.isSelected = false
        popupView.sortZtoAText.isSelected = false

        //sort highlight
        when(mCurrentSortType){
            PlaylistsAdapter.SortType.RECENTLY_ADDED -> popupView.sortRecentlyAddedText.isSelected = true
            PlaylistsAdapter.SortType.RECENTLY_UPDATED -> popupView.sortRecentlyUpdatedText.isSelected = true
            PlaylistsAdapter.SortType.A_Z -> popupView.sortAtoZText.isSelected = true
            PlaylistsAdapter.SortType.Z_A -> popupView.sortZtoAText.isSelected = true
        }


        // Picking the sort already in use only closes the popup, without sorting or filtering
        // again.
        popupView.sortAtoZText.setOnClickListener {
            if (mCurrentSortType != PlaylistsAdapter.SortType.A_Z)
                performSearchAndSort(PlaylistsAdapter.SortType.A_Z)
            popupWindow.dismiss()
        }

        popupView.sortZtoAText.setOnClickListener {
            if (mCurrentSortType != PlaylistsAdapter.SortType.Z_A)
                performSearchAndSort(PlaylistsAdapter.SortType.Z_A)
            popupWindow.dismiss()
        }

        popupView.sortRecentlyAddedText.setOnClickListener {
            if (mCurrentSortType != PlaylistsAdapter.SortType.RECENTLY_ADDED)
                performSearchAndSort(PlaylistsAdapter.SortType.RECENTLY_ADDED)
            popupWindow.dismiss()
        }

        popupView.sortRecentlyUpdatedText.setOnClickListener {
            if (mCurrentSortType != PlaylistsAdapter.SortType.RECENTLY_UPDATED)
                performSearchAndSort(PlaylistsAdapter.SortType.RECENTLY_UPDATED)
            popupWindow.dismiss()
        }

        // Set an elevation value for popup window
        // Call requires API level 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.elevation = 5.0f
        }

        popupWindow.isOutsideTouchable = true // Finally, show the popup window at the anchor view

        popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val location = IntArray(2)
        // The location is in window coordinates, so the popup's top-left corner is placed on the
        // button's top-left corner.
        sortButton.getLocationInWindow(location) // Get the view's(the clicked button which invoked the popup window) location
        popupWindow.showAtLocation(sortButton, Gravity.NO_GRAVITY, location[0], location[1])
    }

    private fun performSearchAndSort(sortType: PlaylistsAdapter.SortType){

        // The text is read on every call but is used only while the search bar is open.
        val searchTerm: String? = searchEditText.text?.toString()

        // Stored even while the adapter is still null, so the first page is sorted this way when
        // it arrives.
        mCurrentSortType = sortType
        this@PlaylistsActivity.mPlaylistsAdapter?.let { adapter ->

            adapter.sort(sortType)

            // With the search bar closed, null is passed instead of any leftover text, so the
            // whole list is shown.
            adapter.filter.filter(if(mIsSearchViewOpened) searchTerm else null) {
                updatePlaylistCountText(adapter.getPlaylistCount())
            }
        }
    }

    //endregion

}
