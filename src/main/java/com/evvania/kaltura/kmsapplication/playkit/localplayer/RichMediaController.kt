/*
 * Puts a rich media control layer into the player controls and keeps it, an optional bottom sheet
 * of cue points, and the owner's listener in step. Cue point data comes in at construction and,
 * once started, from a timer that refetches it every ten seconds; each refresh is pushed to the
 * controls view and the sheet. Player progress selects the current cue point in the sheet. Clicks
 * from the view and the sheet arrive through their two listener interfaces and are forwarded to
 * the owner or back to the view.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer

import android.content.Context
import android.view.ViewGroup
import com.kaltura.client.enums.ThumbCuePointSubType
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData
import com.evvania.kaltura.kmsapplication.data.RichMediaDatasource
import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData
import com.evvania.kaltura.kmsapplication.data.ThumbExpandedCuePointData
import com.evvania.kaltura.kmsapplication.dialogs.RichMediaBottomSheetDialog
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import java.util.Timer
import java.util.TimerTask

/**
 * Class which adds Rich Media controls and control events.
 */
class RichMediaController(
    playerControlsContainer: ViewGroup,
    var richMediaContentData: RichMediaContentData,
    val currentEntry: KMSEntry,
    val context: Context,
    val richMediaControllerListener: RichMediaControllerListener,
) : RichMediaControlsView.RichMediaControlsViewListener, RichMediaBottomSheetDialog.RichMediaBottomSheetListener {

    /**
     * Created in init; every view update below goes through it.
     */
    private var mRichMediaControlsView: RichMediaControlsView
    /**
     * Built lazily by showRichMediaBottomSheet, and only when cue points exist, so each call on it
     * does nothing before then.
     */
    private var mRichMediaBottomSheetDialog: RichMediaBottomSheetDialog? = null
    private var mRichMediaDataSource: RichMediaDatasource? = null
    private var mRichMediaFetcherTimer: Timer? = null
    /**
     * Together with mIsMultiSourceMenuOpened, stops showSwitchSourceIcon from showing the icon
     * while a panel is open.
     */
    private var mIsBottomSheetOpened = false
    /**
     * Set by the owner; while true, showSwitchSourceIcon keeps the icon hidden.
     */
    var isAdDisplayed = false
    private var mIsMultiSourceMenuOpened = false
    private var mRichControlsClickListener : RichControlsClickListener? = null

    init {
        mRichMediaControlsView = RichMediaControlsView(context, null, 0, currentEntry, richMediaContentData, this)
        // Index 0 places the view first among the container's children, so it is drawn beneath the
        // controls already there.
        playerControlsContainer.addView(mRichMediaControlsView, 0,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun getControlsListener(): RichControlsClickListener? {
        return mRichControlsClickListener
    }

    fun setControlsListener(mRichControlsClickListener: RichControlsClickListener?){
        this.mRichControlsClickListener = mRichControlsClickListener
    }

    /**
     * Receives the cue point choices and source switch requests that the view and bottom sheet
     * report to this class.
     */
    interface RichMediaControllerListener {
        fun onCuePointItemClick(thumbExpandedCuePointData: ThumbExpandedCuePointData)
        fun onSwitchSourceClick(clickedSource: RichMediaSourceData, listener: OnSwitchSourceListener)
    }

    fun updatePlayerProgress(currentPlayerTime: Long) {
        if (richMediaContentData.cuePoints.isNotEmpty()) {

            // Takes the last cue point in list order whose start is at or before the playhead;
            // with starts 0, 5000 and 12000 and a time of 7000, it picks index 1. Cue points
            // without a start time are skipped.
            val item = richMediaContentData.cuePoints.findLast {
                it.thumbCuePoint.startTime != null && it.thumbCuePoint.startTime!!.toLong() <= currentPlayerTime
            }

            item?.let {
                // Only an existing sheet is told; progress reported before it is built is dropped.
                mRichMediaBottomSheetDialog?.let {
                    it.updateCurrentCuePoint(richMediaContentData.cuePoints.indexOf(item))
                }
            }

        }
    }

    /**
     * Same as showSwitchSourceIcon with its slide result discarded.
     */
    fun showSwitchSourceIconIfNeeded(show:Boolean) {
        showSwitchSourceIcon(show)
    }

    fun startLiveRichMediaFetcherTimer() {
        mRichMediaFetcherTimer = Timer()
        KMSApplication.get().getCurrentActivity()?.let {
            mRichMediaDataSource = RichMediaDatasource(it, currentEntry.id, true, currentEntry.thumbnailUrl,currentEntry.entryPlayerKs)
            // First runs after 10000 ms and then every 10000 ms on the timer's own background
            // thread, refetching the content each time.
            mRichMediaFetcherTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    mRichMediaDataSource?.let {
                        // A null result keeps the old data; otherwise the new data replaces it
                        // here, in the view and in the sheet.
                        it.getRichMediaContent { richData, _, _ ->
                            if(richData != null){
                                richMediaContentData = richData
                                mRichMediaControlsView.richMediaContentData = richData
                                mRichMediaBottomSheetDialog?.let {
                                    it.updateCuePointsAndRefresh(richData)
                                }
                            }
                        }
                    }
                }
            }, 10000, 10000)
        }
    }

    fun stopAndInvalidateFetcherTimerIfNeeded() {
        // The timer is cancelled only for live entries; for other types it keeps running.
        if (currentEntry.type == LocalPlayerPresenterController.LIVE_TYPE) {
            mRichMediaFetcherTimer?.let {
                it.cancel()
                mRichMediaFetcherTimer = null
            }

        }
    }

    override fun onMultiSourceSwitchClick(isOpened: Boolean) {
        // Kept for showSwitchSourceIcon, which will not show the icon while this menu is open.
        mIsMultiSourceMenuOpened = isOpened
        mRichControlsClickListener?.onMultiSourceClick(isOpened)
    }

    override fun onItemSelected(position: Int) {
        // The position must be a valid cue point index, or get throws. For the slide check, with a
        // non-slide, a slide and a non-slide, position 0 gives false and position 2 gives true.
        richMediaControllerListener.onCuePointItemClick(richMediaContentData.cuePoints.get(position))
        // switching is available once any cue point up to the selected one is a slide
        val containsSlide = richMediaContentData.cuePoints.subList(0,position+1).any { it.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE }
        mRichMediaControlsView.updateSwitchSourceAvailability(containsSlide)
    }

    override fun showRichMediaBottomSheet(show: Boolean) {
        KMSApplication.get().getCurrentActivity()?.let {
            if(!it.isFinishing) {
                // The sheet is built once, on the first call with cue points present, and reused
                // for every later show and hide.
                if(mRichMediaBottomSheetDialog == null) {
                    if (richMediaContentData.cuePoints.isNotEmpty()) {
                        mRichMediaBottomSheetDialog = RichMediaBottomSheetDialog(
                            it, currentEntry, R.style.BottomSheetDialog, richMediaContentData,
                            this, this
                        )
                    }
                }
                if (show) {
                    mRichMediaBottomSheetDialog?.show()
                } else {
                    mRichMediaBottomSheetDialog?.hide()
                    // Hiding the sheet is followed by hiding the system UI of the current
                    // activity.
                    Utils.hideSystemUI(it)
                }
                // Recorded even when no sheet exists, and it still blocks showing the icon.
                mIsBottomSheetOpened = show
            }
        }
        // Runs even without a current activity, so the controls view follows the request in every
        // case.
        mRichMediaControlsView.show(show)
    }

    override fun showSwitchSourceIcon(show: Boolean): Boolean {
        // This value is returned whatever happens to the icon.
        val isSlideModeShowing =  richMediaContentData.cuePoints.any { it.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE }
        // While the sheet or multi-source menu is open, a request to show is ignored; requests to
        // hide still go through.
        if (show && (mIsBottomSheetOpened || mIsMultiSourceMenuOpened)) return isSlideModeShowing
        val multiSource = (richMediaContentData.sources.isNotEmpty() && richMediaContentData.sources.size >= 2)
        // The icon is touched only when there is something to switch between: with two sources, no
        // slides, show true and no ad, it is shown and false is returned.
        if (isSlideModeShowing || multiSource) {
            mRichMediaControlsView.showSwitchSourceIcon(show && !isAdDisplayed)
        }
        return isSlideModeShowing
    }

    override fun switchToSource(clickedSource: RichMediaSourceData, listener: OnSwitchSourceListener) {
        // Forwarded to the owner together with the caller's listener.
        richMediaControllerListener.onSwitchSourceClick(clickedSource,listener)
    }

    override fun updateSlideImage(url: String) {
        // Both this and switchToMode pass sheet requests straight to the controls view.
        mRichMediaControlsView.updateSlideImage(url)
    }

    override fun switchToMode(thumbExpandedCuePointData: ThumbExpandedCuePointData?) {
        mRichMediaControlsView.switchToModeForCuePoint(thumbExpandedCuePointData)
    }

    fun handlePortraitEntryFullScreen(isPortrait:Boolean) {
        // Does nothing until the sheet has been built.
        mRichMediaBottomSheetDialog?.handlePortraitEntryFullScreen(isPortrait)
    }

    fun hideMultiSourceView() {
        mRichMediaControlsView.hideMultiSourceView()
    }


}
