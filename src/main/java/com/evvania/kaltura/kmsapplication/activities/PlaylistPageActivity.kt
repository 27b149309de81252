/*
 * Shows one playlist and lets its owner change it. The playlist id, name and thumbnail address
 * come from the launching intent. loadEntries asks the KMS playlists controller for pages of 500
 * entries, and each reply goes through onGetPlaylistCompleted into mPlaylist, the toolbar, the
 * options menu and populateList. populateList builds the RecyclerView adapter on page 1 and
 * appends later pages to it. Removing, adding and reordering entries each send the whole
 * comma-joined id list through updatePlaylist, and every path except reordering then reloads page
 * 1. isOwner dereferences mPlaylist, so owner checks must wait until a load has completed.
 */
package com.evvania.kaltura.kmsapplication.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.flurry.android.FlurryAgent
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.adapters.PlaylistEntryListAdapter
import com.evvania.kaltura.kmsapplication.dialogs.EntryOptionsDialog
import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener
import com.evvania.kaltura.kmsapplication.utils.ImageUtils
import com.evvania.kaltura.kmsapplication.utils.ItemTouchHelperCallback
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSChannel
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.evvania.kaltura.kmssdk.Models.KMSFilter
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_playlist_page.*

import org.apache.commons.lang3.StringUtils

import kotlin.math.abs

/**
 * Acts as the swipe-to-refresh listener and as the adapter's listener for clicks, menu taps and
 * drag results.
 */
class PlaylistPageActivity : KMSActivity(), SwipeRefreshLayout.OnRefreshListener, PlaylistEntryListAdapter.OnItemListener {
    private lateinit var mPlaylistId: String
    private lateinit var mPlaylistName: String
    private lateinit var mPlaylistThumbnailUrl: String
    private lateinit var mPlaylistShareUrl: String
    /**
     * Rebuilt on every page-1 load; later pages are appended to it through addData.
     */
    internal var mAdapter: PlaylistEntryListAdapter? = null
    /**
     * Replaced on each page-1 load that has more to fetch, and removed once a later page reports
     * there is nothing more.
     */
    private var mEndlessRecyclerOnScrollListener: EndlessRecyclerOnScrollListener? = null
    private var mLayoutManager: LinearLayoutManager? = null
    /**
     * Null until the first load completes. isOwner reads it with !!, so any owner check has to
     * follow a completed load or test this field for null first.
     */
    private var mPlaylist: KMSPlaylist? = null
    /**
     * Lazy, so the colour is read on first use, after the activity has a context.
     */
    private val mAppColor by lazy { Utils.getAppColor(this) }
    /**
     * One filter is reused across loads; loadEntries overwrites its page and page size on every
     * call.
     */
    private val mKmsFilter = KMSFilter()
    private var mMenu: Menu? = null
    /**
     * Kept so the preview helper can detach it from the list before a rebuilt adapter attaches a
     * new one.
     */
    private var mPreviewScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Set only when the activity is opened from a channel playlist; its id, or null, goes to every
     * edit, add-media and update call.
     */
    private var channel: KMSChannel? = null
    private var mIsFromChannelPlaylist = false
    /**
     * Held so that onDestroy can unregister it from the app bar.
     */
    private lateinit var mAppBarChangeListener: AppBarLayout.OnOffsetChangedListener
    private var mTouchCallback: ItemTouchHelperCallback? = null
    /**
     * Held so a rebuilt list can detach the old helper before it attaches a new one.
     */
    private var mTouchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before setContentView, which is why this runs first.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        setContentView(R.layout.activity_playlist_page)

        // Kotlin's toString on a null extra gives the text "null", so these lateinit fields are
        // set even when an extra is missing.
        mPlaylistId = intent.getStringExtra(INTENT_PLAYLIST_ID).toString()
        mPlaylistName = intent.getStringExtra(INTENT_PLAYLIST_NAME).toString()
        mPlaylistThumbnailUrl = intent.getStringExtra(INTENT_PLAYLIST_THUMBNAIL_URL).toString()
        // The share path is derived from the id alone and is never rebuilt after a rename.
        mPlaylistShareUrl = "/playlist/$mPlaylistId"
        mIsFromChannelPlaylist = intent.getBooleanExtra(INTENT_PLAYLIST_IS_FROM_CHANNEL_PLAYLIST, false)
        if (mIsFromChannelPlaylist)
            this.channel = (applicationContext as KMSApplication).currentChannel

        setupToolbar()
        setupEmptyLayout()
        // The progress bar stays visible until this first request succeeds or fails.
        loadEntries(1)
    }

    /**
     * Hides the progress bar and rebuilds the toolbar. The entries were already requested in
     * onCreate.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        findViewById<ProgressBar>(R.id.contentProgress)?.visibility = View.GONE
        setupToolbar()
    }

    /**
     * Runs again after every completed load, so both toolbar titles show the name the server
     * returned.
     */
    private fun setupToolbar() {
        swipeRefreshLayout.setColorSchemeColors(mAppColor)
        swipeRefreshLayout.setOnRefreshListener(this)

        contentProgress.indeterminateDrawable.setColorFilter(mAppColor, PorterDuff.Mode.SRC_ATOP)

        setSupportActionBar(toolbar)
        toolbar.title = mPlaylistName
        collapsingToolbar.title = mPlaylistName
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.navigationIcon = ResourcesCompat.getDrawable(resources, R.drawable.back_icon, null)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val screenSize = Utils.getScreenSize(windowManager)

        // Example: collapsing height 600 and toolbar 150 give a range of 450. An offset of -45
        // gives 0.9, which is above .8, so the alpha becomes 1. An offset of -90 gives exactly
        // 0.8, and -450 gives 0. The progress bar's y moves up by the same offset.
        mAppBarChangeListener = AppBarLayout.OnOffsetChangedListener { _, offset ->
            val alpha = (1 - abs(offset.toFloat() /
                    (collapsingToolbar.height - toolbar.height))).let { if (it > .8) 1f else it }
            parallaxLayout.alpha = alpha
            contentProgress.y = screenSize.y - collapsingToolbar.height + offset.toFloat()
        }
        appbar.addOnOffsetChangedListener(mAppBarChangeListener)

        setupPlaylistThumbnail()

        // Plays from index 0 using play's default list, the loaded entries; before the first load
        // mPlaylist is null and the tap does nothing.
        playAllButton.setOnClickListener { mPlaylist?.apply { play(this, 0) } }
        playAllButton.backgroundTintList = ColorStateList.valueOf(mAppColor)

        playlistNameText.text = mPlaylistName
        playAllButton.text = StringUtils.capitalize(getString(R.string.playlist_play_all))

        editButton.text = StringUtils.capitalize(getString(R.string.playlist_edit))
        editButton.setOnClickListener {
            mPlaylist?.apply {
                // Sends the current name, description and comma-joined tags, and the ids of the
                // loaded rows with the null loading row left out.
                NewPlaylistActivity.startEditActivity(this@PlaylistPageActivity, playlistId, name, description, tags.joinToString(","),
                        entries.objects.filterNotNull().joinToString { it.id }, channel?.id)
            }
        }

        addMediaButton.text = StringUtils.capitalize(getString(R.string.playlist_add_media))
        // The picked media come back through onActivityResult under ADD_MEDIA_REQUEST_CODE and are
        // merged by addEntries.
        addMediaButton.setOnClickListener { AddMediaPageActivity.startActivity(this, channel?.id) }
    }

    /**
     * With no thumbnail address, or when loading fails, the image and the collapsed-toolbar scrim
     * both fall back to bluescale4.
     */
    private fun setupPlaylistThumbnail() {
        val color = ContextCompat.getColor(this, R.color.bluescale4)

        // Gives the header image the shared-element name used by the transition options passed to
        // startActivity.
        ViewCompat.setTransitionName(playlistBackgroundImage, TRANSITION_NAME)

        if (mPlaylistThumbnailUrl.isBlank()) {
            playlistBackgroundImage.setBackgroundColor(color)
            collapsingToolbar?.setContentScrimColor(color)
        } else {
            // Posted so the image has been laid out; before layout its measured width and height
            // are 0.
            playlistBackgroundImage.post {
                val thumbUrl = KMS.getThumbnailUrl(mPlaylistThumbnailUrl, playlistBackgroundImage.measuredWidth,
                        playlistBackgroundImage.measuredHeight, 3)

                Picasso.with(this)
                        .load(thumbUrl)
                        .into(playlistBackgroundImage, object: Callback {
                            override fun onSuccess() {
                                // Reads the bitmap Picasso has just placed in the view.
                                val drawable = playlistBackgroundImage.drawable as BitmapDrawable

                                val bitmap = drawable.bitmap

                                // The palette is generated asynchronously from the unblurred
                                // bitmap, and the scrim takes its vibrant colour or the fallback
                                // colour.
                                Palette.from(bitmap)
                                        .generate { palette ->
                                            collapsingToolbar?.setContentScrimColor(palette?.getVibrantColor(color) ?: color)
                                        }
                                val blurBitmap = ImageUtils
                                        .blurRenderScript(this@PlaylistPageActivity,
                                                bitmap, 25)
                                // The blurred copy replaces the original in the view, and a
                                // translucent black filter is laid over it.
                                playlistBackgroundImage.setImageBitmap(blurBitmap)
                                playlistBackgroundImage.setColorFilter(ContextCompat
                                        .getColor(this@PlaylistPageActivity, R.color.black_translucent), PorterDuff.Mode.SRC_ATOP)
                            }

                            override fun onError() {
                                playlistBackgroundImage.setBackgroundColor(color)
                                collapsingToolbar?.setContentScrimColor(color)
                            }
                        })
            }
        }
    }

    /**
     * The browse image returns SHOW_HOME_RESULT_CODE to the caller and closes this page.
     */
    private fun setupEmptyLayout() {
        browse_image_view.setColorFilter(Utils.getAppColor(this))
        browse_image_view.setOnClickListener {
            setResult(MyPageActivity.SHOW_HOME_RESULT_CODE)
            this.finish()
        }
        empty_title_text_view.text = getString(R.string.your_playlist_is_empty)
        empty_description_text_view.text = getString(R.string.empty_playlist_description)
        empty_browse_media_text_view.text = getString(R.string.browse_media)
    }

    /**
     * Also runs after a successful edit, through onActivityResult. Without a connection it only
     * stops the spinner and shows a snackbar.
     */
    override fun onRefresh() {
        if (hasConnection()) {
            loadEntries(1)
        } else {
            swipeRefreshLayout.isRefreshing = false
            showNoConnectionSnackbar()
        }
    }

    /**
     * Every reply also updates the toolbar, the menu and the owner buttons. A failure only clears
     * the spinners and shows an alert, so the list stays as it was.
     */
    internal fun loadEntries(page: Int) {
        mKmsFilter.setPage(page)
        mKmsFilter.setPageSize(500)
        val playlistsController = KMS.getInstance(this).playlistsController
        playlistsController.getPlaylist(mPlaylistId, mKmsFilter, object : KMSPlaylistsController.OnGetPlaylistListener {
            override fun onGetPlaylistCompleted(playlist: KMSPlaylist) {
                contentProgress.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false

                // A first page, as after an edit, replaces mPlaylist with its new name and tags; the
                // adapter built from it shares its entries list, to which later pages are added.
                if (mPlaylist == null || 1 == page) {
                    mPlaylist = playlist
                }

                // Updated on every page, so a rename made elsewhere appears after the next
                // refresh.
                mPlaylistName = playlist.name
                setupToolbar()

                // Only when the intent gave no thumbnail; once filled from the server, it is not
                // fetched again.
                if (mPlaylistThumbnailUrl.isBlank()) {
                    mPlaylistThumbnailUrl = playlist.thumbnailUrl
                    setupPlaylistThumbnail()
                }

                // The share and delete group becomes visible only after page 1 has loaded; the menu
                // is made again so that delete follows the owner check.
                if (1 == page) {
                    invalidateOptionsMenu()
                }

                // mPlaylist is tested first because isOwner dereferences it. These buttons are
                // shown here and never hidden again.
                if (null != mPlaylist && isOwner) {
                    editButton.visibility = View.VISIBLE
                    addMediaButton.visibility = View.VISIBLE
                }

                populateList(playlist, page)
            }

            override fun onGetPlaylistFailed() {
                contentProgress.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                Utils.generateAlert(this@PlaylistPageActivity, R.string.failed_to_refresh)
            }
        })
    }

    /**
     * Emptiness comes from the count of ids in entriesCsvList, not from loaded rows. A null
     * mPlaylist counts as not empty. INVISIBLE keeps the play button's space in the layout.
     */
    private fun changeEmptyLayoutVisibility(): Boolean {
        val empty = mPlaylist != null && getTotalCount(mPlaylist!!) == 0
        emptyListContainer.visibility = if (empty) View.VISIBLE else View.GONE
        emptyStateDescriptionView.visibility = if (empty) View.VISIBLE else View.GONE
        playlistEntriesList.visibility = if (!empty) View.VISIBLE else View.GONE
        playAllButton.visibility = if (empty) View.INVISIBLE else View.VISIBLE
        if (empty)
            emptyStateDescriptionView.init(mPlaylist)

        return empty
    }

    /**
     * Page 1 builds a new adapter, touch helper, preview wiring and scroll listener; later pages
     * only append rows.
     */
    private fun populateList(playlist: KMSPlaylist, page: Int) {
        if (changeEmptyLayoutVisibility())
            return

        var loadMore: Boolean

        if (1 == page) {
            if (playlist.entries == null)
                return

            // Example: entriesCsvList holds 1200 ids and page 1 returns 500 entries, so 500 < 1200
            // and loadMore is true.
            loadMore = playlist.entries!!.size() < getTotalCount(playlist)

            // The adapter gets the playlist's own list object, so rows appended later are visible
            // through mPlaylist as well.
            val entries = playlist.entries!!.objects as ArrayList<KMSEntry?>
            mAdapter = PlaylistEntryListAdapter(playlist, entries, this, isOwner, loadMore)

            mTouchCallback = ItemTouchHelperCallback(mAdapter)
            mTouchCallback?.apply {
                // The helper of the previous list would move that list's entries.
                mTouchHelper?.attachToRecyclerView(null)
                mTouchHelper = ItemTouchHelper(this).apply { attachToRecyclerView(playlistEntriesList) }
                // Receives the owner flag and false.
                enable(isOwner, false)
            }

            playlistEntriesList?.also {
                it.visibility = View.VISIBLE

                mLayoutManager = LinearLayoutManager(this)
                it.layoutManager = mLayoutManager
                it.adapter = mAdapter
                // Setting a null item animator turns off row change animations.
                it.itemAnimator = null

                // Detaching the old listener first keeps only one preview scroll listener on the
                // list.
                mPreviewScrollListener?.let { listener -> mPreviewHelper.detachScrollParent(it, listener) }

                mPreviewScrollListener = with(mPreviewHelper) { it.attachScrollParent(mAdapter as PreviewProvider) }

                // Posted so the first preview request runs after the new rows are laid out.
                it.post { with(mPreviewHelper) { it.requestPreview(Rect(), mAdapter as PreviewProvider) } }

                if (loadMore) {
                    // The previous endless listener is removed so only one listener triggers page
                    // loads.
                    if (null != mEndlessRecyclerOnScrollListener)
                        it.removeOnScrollListener(mEndlessRecyclerOnScrollListener!!)

                    mEndlessRecyclerOnScrollListener = object : EndlessRecyclerOnScrollListener(mLayoutManager) {
                        override fun onLoadMore(currentPage: Int) {
                            // Page numbering is kept by EndlessRecyclerOnScrollListener and passed
                            // straight to loadEntries.
                            loadEntries(currentPage)
                        }
                    }

                    it.addOnScrollListener(mEndlessRecyclerOnScrollListener!!)
                }
            }
        } else {
            val entries = playlist.entries.objects
            if (entries != null && mAdapter != null) {
                // Example: if itemCount is 500, this page brings 500 and the total is 1200, then
                // 1000 < 1200 and more is loaded. An empty page always stops loading.
                loadMore = entries.size != 0 && mAdapter!!.itemCount + entries.size < getTotalCount(playlist)
                mAdapter!!.addData(entries as ArrayList<KMSEntry>, loadMore)
            } else {
                loadMore = false
            }

            // With nothing more to fetch, the scroll listener is removed so scrolling requests no
            // further pages.
            if (!loadMore && mEndlessRecyclerOnScrollListener != null && playlistEntriesList != null) {
                playlistEntriesList!!.removeOnScrollListener(mEndlessRecyclerOnScrollListener!!)
            }
        }
    }

    override fun onEntryClick(position: Int, entry: KMSEntry, entries: ArrayList<KMSEntry?>) {
        // Only the loading row, last, is null, so the positions stay.
        mPlaylist?.apply { play(this, position, entry, ArrayList(entries.filterNotNull())) }
    }

    /**
     * On removal, the id list without the chosen entry is sent as a full update. On success the
     * row is dropped locally, page 1 is reloaded, and the caller is told the playlist changed.
     */
    override fun onEntryMenuClick(position: Int, entry: KMSEntry) {
        val dialog = EntryOptionsDialog(this, entry, (application as KMSApplication).playlistData?.fromCategory,
                !mIsFromChannelPlaylist, mIsFromChannelPlaylist, false,
                isOwner, object : EntryOptionsDialog.EntryOptionsDialogListener {
            override fun onEntryOptionsDialogRemovedFromPlaylist(entryToRemove: KMSEntry?) {
                val playlist = mPlaylist

                // If the entry list is not an ArrayList, the safe cast yields null and the update
                // is sent with null ids.
                val entriesIds = playlist?.entries?.objects
                        ?.let { it as? ArrayList<KMSEntry?> }
                        ?.filter { it?.id != entryToRemove?.id }
                        ?.joinToString(",", transform = { it!!.id })

                playlist?.let {
                    playlist.run {
                        KMS.getInstance(this@PlaylistPageActivity)
                                .playlistsController
                                ?.updatePlaylist(playlistId,
                                        name,
                                        description,
                                        tags.joinToString(","),
                                        entriesIds,
                                        channel?.id,
                                        object : KMSPlaylistsController.OnUpdatePlaylistListener {
                                            override fun onUpdatePlaylistCompleted() {
                                                mAdapter?.removeEntryFromPlaylist(entryToRemove)

                                                loadEntries(1)
                                                setResult(DELETE_ENTRY_FROM_PLAYLIST_CODE)

                                                Utils.showSnackBar(this@PlaylistPageActivity, getString(R.string.media_successfully_removed_from_playlist))
                                            }

                                            override fun onUpdatePlaylistFailed() {
                                                Utils.showSnackBar(this@PlaylistPageActivity, getString(R.string.media_couldnt_be_removed))
                                            }
                                        })
                    }
                }
            }

            override fun onEntryOptionsDialogDismissed(entry: KMSEntry?) {
            }
        })

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.show()
    }

    /**
     * Only a finished drag is saved to the server; NONE and SWIPE change nothing, and null ids are
     * ignored.
     */
    override fun onEntryMoved(entriesIds: String?, state: ItemTouchHelperCallback.MovementState) {
        if (entriesIds == null) return

        when (state) {
            ItemTouchHelperCallback.MovementState.NONE,
            ItemTouchHelperCallback.MovementState.SWIPE -> {
            }

            ItemTouchHelperCallback.MovementState.DRAG -> {
                mPlaylist?.apply { reorderEntries(this, entriesIds) }
            }
        }
    }

    /**
     * Shows the progress bar until the server answers. No reload follows, so the adapter keeps the
     * order the user dragged to, whether the update succeeds or fails.
     */
    private fun reorderEntries(playlist: KMSPlaylist, entriesIds: String) {
        contentProgress?.visibility = View.VISIBLE
        playlist.run {
            KMS.getInstance(this@PlaylistPageActivity)
                    .playlistsController
                    ?.updatePlaylist(playlistId, name, description, tags.joinToString(","), entriesIds, channel?.id,
                            object : KMSPlaylistsController.OnUpdatePlaylistListener {
                        override fun onUpdatePlaylistCompleted() {
                            contentProgress?.visibility = View.GONE
                        }

                        override fun onUpdatePlaylistFailed() {
                            contentProgress?.visibility = View.GONE
                        }
                    })
        }
    }

    /**
     * Example: "a,b,,c" gives 3 because empty pieces are dropped; TextUtils.isEmpty returns 0 for
     * both null and "".
     */
    private fun getTotalCount(playlist: KMSPlaylist): Int {
        return if (TextUtils.isEmpty(playlist.entriesCsvList))
            0
        else
            playlist.entriesCsvList.split(",").filter { it.isNotEmpty() }.size
    }

    /**
     * An empty list returns without playing. The list and position are stored on the application
     * before playPlaylist runs. kmsEntry, or the first entry when it is null, only supplies the
     * entry id for the OPEN_MEDIA analytics event.
     */
    private fun play(playlist: KMSPlaylist, position: Int,
                     kmsEntry: KMSEntry? = null,
                     entries: ArrayList<KMSEntry>? = playlist.entries.objects as ArrayList<KMSEntry>) {

        entries?.let { kmsEntries ->
            if (kmsEntries.isEmpty()) return

            val kmsEntryToPlay = kmsEntry ?: kmsEntries[0]

            val application = this.application as KMSApplication
            application.setPlaylistData(kmsEntries, null, position, playlist.playlistId, playlist.name, false)
            playPlaylist()
            val flurryParams = HashMap<String, String>()
            flurryParams["entryId"] = kmsEntryToPlay.id ?: ""
            flurryParams["playlistId"] = playlist.playlistId
            FlurryAgent.logEvent("OPEN_MEDIA", flurryParams)
        }
    }

    /**
     * Built before the first load with the group hidden; invalidateOptionsMenu after page 1 builds
     * it again. Delete also needs a user role other than viewerRole, compared without regard to
     * case.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.playlist_page_menu, menu)
        mMenu = menu

        menu?.setGroupVisible(R.id.menuGroup, null != mPlaylist)
        val delete = menu?.findItem(R.id.delete)
        val userAccess: KMSUserAccess? = KMS.getInstance(this).userAccess
        delete?.isVisible = (null != mPlaylist && isOwner && userAccess != null && !userAccess.userRole.equals("viewerRole", ignoreCase = true))

        mMenu?.apply {
            // The titles are set by item position, so share must come first and delete second in
            // the menu resource.
            getItem(0)?.title = getString(R.string.playlist_share)
            getItem(1)?.title = getString(R.string.playlist_delete)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                sharePlaylist()
                true
            }

            R.id.delete -> {
                deletePlaylist()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun sharePlaylist() {
        Utils.onShareClick(this, mPlaylist, mPlaylistShareUrl)
    }

    /**
     * On Yes, the delete request is sent with no listener. The caller gets
     * DELETE_PLAYLIST_RESULT_CODE and the id without waiting for the server's answer.
     */
    private fun deletePlaylist() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.delete_playlist_dialog_layout, null)
        val dialog = builder.setView(view).create()

        view.findViewById<AppCompatTextView>(R.id.messageText)
                .text = getString(R.string.playlist_delete_message)

        view.findViewById<MaterialButton>(R.id.positiveButton).setTextColor(mAppColor)
        // Lowercasing and then capitalizing turns, for example, "YES" into "Yes".
        view.findViewById<MaterialButton>(R.id.positiveButton).text = StringUtils.capitalize(getString(R.string.yes).toLowerCase())

        view.findViewById<MaterialButton>(R.id.negativeButton).setTextColor(mAppColor)
        view.findViewById<MaterialButton>(R.id.negativeButton).text = StringUtils.capitalize(getString(R.string.cancel).toLowerCase())

        view.findViewById<MaterialButton>(R.id.negativeButton).setOnClickListener { dialog.dismiss() }

        view.findViewById<MaterialButton>(R.id.positiveButton).setOnClickListener {
            KMS.getInstance(this)
                    .playlistsController
                    .deletePlaylist(mPlaylistId, null)

            dialog.dismiss()

            setResult(DELETE_PLAYLIST_RESULT_CODE, Intent().putExtra(INTENT_PLAYLIST_ID, mPlaylistId))
            finish()
        }

        dialog.show()
    }

    /**
     * Only RESULT_OK is handled: an edit reloads page 1, and added media come in the "entriesIds"
     * extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == NewPlaylistActivity.EDIT_PLAYLIST_REQUEST_CODE) {
                onRefresh()
            } else if (requestCode == AddMediaPageActivity.ADD_MEDIA_REQUEST_CODE) {
                addEntries(data?.getStringExtra("entriesIds"))
            }
        }
    }

    /**
     * Appends the media picked in AddMediaPageActivity (comma-separated ids) to the playlist,
     * leaving out those it holds already. The entries shown keep the order they were dragged to.
     */
    private fun addEntries(entriesIds: String?) {
        // Example: shown rows [a, b] and entriesCsvList "b,a,c" give ids [a, b, c]. A pick of
        // "c,d,,a" gives added [d], so "a,b,c,d" is sent. When nothing new is picked, no request
        // is made.
        val playlist = mPlaylist ?: return
        val shown = playlist.entries.objects.filterNotNull().map { it.id }
        val ids = shown + playlist.entriesCsvList.orEmpty().split(",").filter { it.isNotEmpty() && it !in shown }
        val added = entriesIds.orEmpty().split(",").filter { it.isNotEmpty() && it !in ids }
        if (added.isEmpty()) return

        playlist.run {
            KMS.getInstance(this@PlaylistPageActivity).playlistsController.updatePlaylist(playlistId, name, description,
                    tags.joinToString(","), (ids + added).joinToString(","), channel?.id, object : KMSPlaylistsController.OnUpdatePlaylistListener {
                override fun onUpdatePlaylistCompleted() {
                    loadEntries(1)
                    // As after a removal, the result tells the caller that the playlist changed.
                    setResult(DELETE_ENTRY_FROM_PLAYLIST_CODE)
                }

                override fun onUpdatePlaylistFailed() {
                    Utils.generateAlert(this@PlaylistPageActivity, R.string.playlist_save_failed)
                }
            })
        }
    }

    /**
     * Unregisters the app bar listener held in mAppBarChangeListener before the activity is
     * destroyed.
     */
    override fun onDestroy() {
        appbar?.removeOnOffsetChangedListener(mAppBarChangeListener)
        super.onDestroy()
    }

    /**
     * Needs mPlaylist to be loaded; the channel, or null, is passed to the ownership check.
     */
    private val isOwner: Boolean
        get() = Utils.isUserOwnerOfThePlaylist(this, mPlaylist!!, channel)

    /**
     * The intent extra keys and the result codes returned to the caller.
     */
    companion object {
        const val INTENT_PLAYLIST_ID = "playlistId"
        const val INTENT_PLAYLIST_NAME = "playlistName"
        const val INTENT_PLAYLIST_THUMBNAIL_URL = "playlistThumbnailUrl"
        const val INTENT_PLAYLIST_IS_FROM_CHANNEL_PLAYLIST = "isFromChannelPlaylist"
        const val DELETE_PLAYLIST_RESULT_CODE = 12
        const val DELETE_ENTRY_FROM_PLAYLIST_CODE = 13
        const val TRANSITION_NAME = "playlistTransitionName"

        // Starts this page for a result with MyPageActivity.SHOW_HOME_RESULT_CODE as the request
        // code; options, when given, carry the shared-element transition.
        fun startActivity(activity: AppCompatActivity,
                          playlistId: String,
                          playlistName: String,
                          playlistThumbnailUrl: String,
                          options: ActivityOptionsCompat? = null,
                          isFromChannelPlaylist: Boolean) {
            val intent = Intent(activity, PlaylistPageActivity::class.java)
                    .putExtra(INTENT_PLAYLIST_ID, playlistId)
                    .putExtra(INTENT_PLAYLIST_NAME, playlistName)
                    .putExtra(INTENT_PLAYLIST_THUMBNAIL_URL, playlistThumbnailUrl)
                    .putExtra(INTENT_PLAYLIST_IS_FROM_CHANNEL_PLAYLIST, isFromChannelPlaylist)
            activity.startActivityForResult(intent, MyPageActivity.SHOW_HOME_RESULT_CODE, options?.toBundle())
        }
    }
}
