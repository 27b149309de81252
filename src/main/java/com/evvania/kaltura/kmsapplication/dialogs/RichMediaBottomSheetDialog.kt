/*
 * Shows a media entry's cue points as a horizontal, snapping carousel inside a bottom sheet
 * dialog, with the selected cue point's time, type label, title and HTML description above it.
 * Construction inflates the layout, ties a BottomSheetBehavior to the container's parent and sizes
 * it for the entry's orientation. Sheet state changes swap the arrow icon and the title's line
 * mode, and reaching the hidden state cancels the dialog, which tells the controls listener to
 * hide the sheet. Snapping refreshes the text, while a click also scrolls, picks the latest slide
 * image and hands the cue point to the bottom sheet listener. Playback position, new data and
 * orientation changes arrive through the three public methods.
 */
package com.evvania.kaltura.kmsapplication.dialogs

import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.os.Build
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.kaltura.client.enums.ThumbCuePointSubType
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.adapters.RichMediaCuePointsAdapter
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData
import com.evvania.kaltura.kmsapplication.data.ThumbExpandedCuePointData
import com.evvania.kaltura.kmsapplication.playkit.localplayer.RichMediaControlsView
import com.evvania.kaltura.kmsapplication.utils.MarginItemDecoration
import com.evvania.kaltura.kmsapplication.utils.OnSnapPositionChangeListener
import com.evvania.kaltura.kmsapplication.utils.SnapOnScrollListener
import com.evvania.kaltura.kmsapplication.utils.attachSnapHelperWithListener
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSEntry

import java.util.Locale

/**
 * Setup calls !! on richMediaContentData and reads the first cue point, so it needs non-null data
 * with at least one cue point at construction.
 */
class RichMediaBottomSheetDialog(
    context: Context,
    var currentEntry: KMSEntry,
    theme: Int,
    var richMediaContentData: RichMediaContentData?,
    val richMediaControlsViewListener: RichMediaControlsView.RichMediaControlsViewListener?,
    val richMediaBottomSheetListener: RichMediaBottomSheetListener)
    : BottomSheetDialog(context, theme) {

    /**
     * Its parent view carries the BottomSheetBehavior, and its height is set to five sixths of the
     * screen height.
     */
    private var mCuePointContainer: LinearLayout? = null
    internal var mCuePointTitleTextView: TextView? = null
    private var mCuePointDescriptionTextView: TextView? = null
    private var mBottomSheetBehavior: BottomSheetBehavior<*>? = null
    /**
     * Both lateinit fields are assigned inside init, so the public update methods can be called as
     * soon as the constructor returns.
     */
    private lateinit var mCuePointsAdapter: RichMediaCuePointsAdapter
    private lateinit var mSnapHelper: GravitySnapHelper
    private var mCurrentThumbExpandedCuePointData: ThumbExpandedCuePointData? = null
    /**
     * Starts at 0, so a first updateCurrentCuePoint(0) changes nothing.
     */
    private var mCurrentCuePointPosition: Int = 0

    init {
        // Runs after the constructor properties are assigned, so setup can read currentEntry and
        // richMediaContentData.
        setupUI()
    }

    private fun setupUI() {

        setContentView(layoutInflater.inflate(R.layout.rich_media_bottom_sheet_layout, null))

        // Tints the selection marker with the app color.
        findViewById<ImageView>(R.id.cue_point_selected)?.setColorFilter(Utils.getAppColor(context), PorterDuff.Mode.MULTIPLY)

        mCuePointContainer = findViewById(R.id.cue_point_container) as LinearLayout?
        mCuePointTitleTextView = findViewById(R.id.cue_point_title_text_view) as TextView?
        mCuePointDescriptionTextView = findViewById(R.id.cue_point_description_text_view) as TextView?

        val openClosePanelIcon: ImageView? = findViewById(R.id.open_close_panel_icon) as ImageView?
        openClosePanelIcon?.setOnClickListener {
            changeDialogState()
        }
        mCuePointTitleTextView?.setOnClickListener {
            changeDialogState()
        }
        // The container's parent must be a view with a BottomSheetBehavior; a missing container
        // makes the cast throw.
        mBottomSheetBehavior = BottomSheetBehavior.from(mCuePointContainer?.parent as View)
        // Lets a downward drag reach STATE_HIDDEN, which the callback turns into cancel().
        mBottomSheetBehavior?.isHideable = true
        setupDialogHeightForOrientation(currentEntry.isPortrait)

        mBottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> {
                        openClosePanelIcon?.setImageResource(R.drawable.arrow_up)
                        mCuePointTitleTextView?.isSingleLine = true
                        // Cancelling fires the cancel listener set below, so a hidden sheet also
                        // updates the player controls.
                        cancel()
                    }
                    BottomSheetBehavior.STATE_COLLAPSED -> {
                        openClosePanelIcon?.setImageResource(R.drawable.arrow_up)
                        mCuePointTitleTextView?.isSingleLine = true
                    }
                    BottomSheetBehavior.STATE_EXPANDED -> {
                        openClosePanelIcon?.setImageResource(R.drawable.arrow_down)
                        mCuePointTitleTextView?.isSingleLine = false
                        // When expanded, the title gets two lines, where it stays on a single line
                        // in the collapsed and hidden states.
                        mCuePointTitleTextView?.setLines(2)
                    }
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        mCuePointDescriptionTextView?.movementMethod = ScrollingMovementMethod()
        // Keep the bottom sheet from stealing scroll gestures meant for the description
        mCuePointDescriptionTextView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Returning false still lets the TextView's ScrollingMovementMethod handle the
                // event after the parent is told not to intercept.
                mCuePointDescriptionTextView?.parent?.requestDisallowInterceptTouchEvent(true)
                return false
            }
        })

        setOnCancelListener {
            // Hides the sheet flag on the controls and restores the switch source icon.
            richMediaControlsViewListener?.showRichMediaBottomSheet(false)
            richMediaControlsViewListener?.showSwitchSourceIcon(true)
        }

        setOnShowListener {
            // Each show starts at peek height, whatever state the sheet was left in.
            mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        setupCuePointsRecyclerView(context)
    }

    /**
     * Example: a portrait 1080x1920 screen gives a container of 5*1920/6 = 1600 px, and a
     * landscape 1920x1080 screen gives min = 1080, so 900 px. The peek height is 260 dp in
     * portrait and 175 dp in landscape.
     */
    private fun setupDialogHeightForOrientation(portrait: Boolean) {
        val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val height: Int = if (portrait) metrics.heightPixels else Math.min(metrics.heightPixels, metrics.widthPixels)
        mCuePointContainer?.layoutParams?.height = 5*height/6
        val peekHeight: Int = if (portrait) Utils.dpToPx(260) else Utils.dpToPx(175)
        mBottomSheetBehavior?.peekHeight = peekHeight
    }

    private fun changeDialogState() {
        // Toggles only between collapsed and expanded; dragging, settling and hidden states are
        // left alone.
        if (mBottomSheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
            mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } else if (mBottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun setupCuePointsRecyclerView(context: Context) {

        val cuePointsRecyclerView = findViewById<RecyclerView>(R.id.cue_points_recycler_view)
        // The first cue point is the current one until the user snaps or clicks.
        mCurrentThumbExpandedCuePointData = richMediaContentData?.cuePoints?.get(0)
        // A click scrolls the carousel to the item, shows the latest slide up to it, reports the
        // index to the controls, then hands the cue point to the bottom sheet listener.
        mCuePointsAdapter = RichMediaCuePointsAdapter(richMediaContentData!!, context, object : RichMediaCuePointsAdapter.OnRichMediaCuePointClickListener {
            override fun onItemClick(position: Int) {
                richMediaControlsViewListener?.showRichMediaBottomSheet(false)
                mCurrentThumbExpandedCuePointData = richMediaContentData?.cuePoints?.get(position)
                // mSnapHelper is assigned further down, but this only runs on a click, after setup
                // has finished.
                mSnapHelper.smoothScrollToPosition(position)
                updateSlide(position)
                richMediaControlsViewListener?.onItemSelected(position)
                richMediaBottomSheetListener.switchToMode(mCurrentThumbExpandedCuePointData)
            }
        })
        cuePointsRecyclerView?.adapter = mCuePointsAdapter
        cuePointsRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayout.HORIZONTAL, false)

        // Snaps the item nearest the start edge into place.
        mSnapHelper = GravitySnapHelper(Gravity.START)
        mSnapHelper.attachToRecyclerView(cuePointsRecyclerView)
        // NOTIFY_ON_SCROLL reports position changes while scrolling, not only once scrolling has
        // settled.
        cuePointsRecyclerView?.attachSnapHelperWithListener(mSnapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, object: OnSnapPositionChangeListener {
            override fun onSnapPositionChange(position: Int) {
                if (richMediaContentData == null) {
                    return
                }
                // Out-of-range snap positions fall back to the last cue point
                if (position < 0 || position >= richMediaContentData!!.cuePoints.size) {
                    mSnapHelper.scrollToPosition(richMediaContentData!!.cuePoints.size - 1)
                } else {
                    // Resets the description to its top so the new text isn't shown already
                    // scrolled.
                    mCuePointDescriptionTextView?.scrollTo(0, 0)
                    mCurrentThumbExpandedCuePointData = richMediaContentData!!.cuePoints[position]
                    updateCuePointMetadataText(mCurrentThumbExpandedCuePointData)
                }
            }
        })

        cuePointsRecyclerView?.addItemDecoration(MarginItemDecoration(context.resources.getDimension(R.dimen.DP8).toInt()))
    }

    private fun updateCuePointMetadataText(cuePointData: ThumbExpandedCuePointData?) {

        // startTime is divided by 1000 before it is formatted as seconds, so 65000 becomes 65; a
        // missing cue point counts as 0.
        val startTimeText = Utils.secondsToFormattedTime((cuePointData?.thumbCuePoint?.startTime ?: 0) / 1000)
        var cuePointTypeDescription = ""
        // Only chapters and slides get an uppercase label plus their number string; other subtypes
        // get an empty label.
        if (cuePointData?.thumbCuePoint?.subType == ThumbCuePointSubType.CHAPTER) {
            cuePointTypeDescription = "${context.getString(R.string.chapter).uppercase(Locale.getDefault())} ${cuePointData?.cuepointTypeRelatedNumberString}"
        } else if (cuePointData?.thumbCuePoint?.subType == ThumbCuePointSubType.SLIDE) {
            cuePointTypeDescription = "${context.getString(R.string.slide).uppercase(Locale.getDefault())} ${cuePointData?.cuepointTypeRelatedNumberString}"
        }
        mCuePointTitleTextView?.text = "$startTimeText $cuePointTypeDescription ${cuePointData?.thumbCuePoint?.title}"

        if (cuePointData?.thumbCuePoint?.description != null) {
            // HTML rendering collapses raw CRLF line breaks, so they become <br/> tags.
            val fixedDescription = cuePointData?.thumbCuePoint?.description?.replace("\r\n", "<br/>")
            // API 24 and higher needs the overload that takes flags; LEGACY mode matches the older
            // single-argument call.
            mCuePointDescriptionTextView?.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                fixedDescription, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(fixedDescription)
        } else {
            // A cue point without a description shows none, not the previous one's.
            mCuePointDescriptionTextView?.text = null
        }
    }

    // Shows the latest slide at or before the given position
    private fun updateSlide(position: Int){
        // subList's end index is exclusive, so position+1 includes the given position. Example:
        // with the types [slide, chapter, slide, chapter] and position 3, this picks index 2.
        val slide = richMediaContentData?.cuePoints?.subList(0, position+1)?.lastOrNull {
            it.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE
        }
        // With no slide at or before the position, the listener is not called and the current
        // image stays.
        if (slide != null) {
            // Requests a 400x224 thumbnail for the slide image.
            val image = KMS.getThumbnailUrl(slide.cuePointImageUrl, 400, 224)
            richMediaBottomSheetListener.updateSlideImage(image)
        }
    }

    fun updateCurrentCuePoint(position: Int) {
        // Repeated reports of the same position skip the full adapter rebind.
        if (position != mCurrentCuePointPosition) {
            mCurrentCuePointPosition = position
            mCuePointsAdapter.currentCuePointPosition = position
            // Rebinds every item so the adapter can move its highlight to the new position.
            mCuePointsAdapter.notifyDataSetChanged()
            updateSlide(position)
        }
    }

    fun updateCuePointsAndRefresh(richMediaContentData: RichMediaContentData) {
        // Both this dialog and the adapter get the new data; the current cue point and position
        // are kept as they are.
        this.richMediaContentData = richMediaContentData
        mCuePointsAdapter.richMediaContentData = richMediaContentData
        mCuePointsAdapter.notifyDataSetChanged()
    }

    fun handlePortraitEntryFullScreen(isPortrait: Boolean) {
        // Only recomputes the container height and peek height; the sheet's state is not changed.
        setupDialogHeightForOrientation(isPortrait)
    }

    /**
     * Implemented by the owner to show slide images and react when a cue point is chosen.
     */
    interface RichMediaBottomSheetListener {
        fun updateSlideImage(url: String)
        fun switchToMode(thumbExpandedCuePointData: ThumbExpandedCuePointData?)
    }
}
