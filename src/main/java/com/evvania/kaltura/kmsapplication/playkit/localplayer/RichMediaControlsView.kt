/*
 * Drives an overlay of rich-media controls for a player: a close icon, a switch-source button, a
 * full-screen slide image and, when there are enough sources, a horizontal list of sources. The
 * constructor inflates the layout and uses the content data to decide what the switch button does:
 * open or close the source list, flip between two video sources, or flip between the video and the
 * slide image. Source changes go out through the listener's switchToSource and come back through
 * onSwitchSourceSuccess or onSwitchSourceFailure. Between the request and the result,
 * mIsOtherSourceLoading blocks new requests and mOtherSource holds the pending target.
 * mRichMediaFullScreenMode is kept in step with the slide image's visibility.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.kaltura.client.enums.ThumbCuePointSubType
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.activities.KMSActivity
import com.evvania.kaltura.kmsapplication.adapters.RichMediaMultiSourcesAdapter
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData
import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData
import com.evvania.kaltura.kmsapplication.data.ThumbExpandedCuePointData
import com.evvania.kaltura.kmsapplication.utils.MarginItemDecoration
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.squareup.picasso.Picasso

class RichMediaControlsView : CoordinatorLayout, OnSwitchSourceListener {
    /**
     * Drawable alpha runs from 0 to 255, so 90 leaves the card background at roughly a third
     * opacity.
     */
    private final val SWITCH_ICON_BACKGROUND_ALPHA = 90
    private lateinit var mCuePointsCloseIcon: ImageView
    private var mSwitchSourceCardView: CardView? = null
    private var mSwitchSourceImageView: ImageView? = null
    private var mBackgroundOpacityView: View? = null

    /**
     * Set once in the constructor; these two flags choose the switch button's behaviour and also
     * keep the button enabled in updateSwitchSourceAvailability.
     */
    private var mIsMultiSource = false
    private var mIsTwoVideoSources = false
    /**
     * True from a switchToSource request until the listener calls back; while it is set, further
     * switch clicks are ignored.
     */
    private var mIsOtherSourceLoading = false
    private lateinit var mSlideImageView: ImageView
    private var mCurrentEntry: KMSEntry? = null

    private var mMultiSourcesRecyclerView: RecyclerView? = null
    private var mMultiSourcesAdapter: RichMediaMultiSourcesAdapter? = null
    private var mControlsViewListener: RichMediaControlsViewListener? = null

    var richMediaContentData: RichMediaContentData? = null

    private var mRichMediaFullScreenMode = RichMediaFullScreenMode.VIDEO

    private var mCurrentSource: RichMediaSourceData? = null
    /**
     * Target of the pending switch, promoted to mCurrentSource only on success.
     */
    private var mOtherSource: RichMediaSourceData? = null

    constructor(context: Context) : this(context, null)

    /**
     * A view inflated from XML gets no entry, content data or listener, so both source flags stay
     * false and the switch button only toggles full-screen mode.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
            context,
            attrs,
            0,
    null, null, null)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, currentEntry: KMSEntry?,  richMediaContentData: RichMediaContentData?, richMediaCuePointsControlsListener: RichMediaControlsViewListener?) : super(context, attrs, defStyleAttr) {
        this.richMediaContentData = richMediaContentData
        this.mCurrentEntry = currentEntry
        mControlsViewListener = richMediaCuePointsControlsListener
        LayoutInflater.from(context).inflate(R.layout.rich_media_controls_layout, this)
        mCuePointsCloseIcon = findViewById(R.id.cue_points_close_icon)
        mCuePointsCloseIcon.setOnClickListener {
            mControlsViewListener?.showRichMediaBottomSheet(false)
        }

        // Null when there is no content data or no cue-point list, true if any cue point is a
        // slide.
        val hasSlides = richMediaContentData?.cuePoints?.any { it.thumbCuePoint.subType == ThumbCuePointSubType.SLIDE }
        // Slides count as one extra choice. For example, slides plus 2 sources gives multi-source,
        // while without slides at least 3 sources are needed.
        mIsMultiSource = (hasSlides == true && richMediaContentData!!.sources.size >= 2) || (richMediaContentData != null && richMediaContentData!!.sources != null && richMediaContentData.sources!!.size >= 3)
        // Requires a cue-point list with no slides and exactly two sources. A null cue-point list
        // makes hasSlides null, so this stays false.
        mIsTwoVideoSources = hasSlides != null && hasSlides == false && richMediaContentData!!.sources.size == 2
        mSlideImageView = findViewById(R.id.slide_image_view)
        mSwitchSourceImageView = findViewById(R.id.switch_source_image_view)
        mSwitchSourceCardView = findViewById(R.id.switch_source_card_view)
        mSwitchSourceCardView?.background?.alpha = SWITCH_ICON_BACKGROUND_ALPHA

        mSwitchSourceCardView?.setOnClickListener {
            if (mIsMultiSource) {
                // A null recycler never compares equal to INVISIBLE, so without setup each click
                // takes the closing branch.
                if (mMultiSourcesRecyclerView?.visibility == View.INVISIBLE) {
                    mMultiSourcesRecyclerView?.setVisibility(View.VISIBLE)
                    mSwitchSourceImageView?.setImageResource(R.drawable.switch_close)
                    mControlsViewListener?.onMultiSourceSwitchClick(true)
                } else {
                    mMultiSourcesRecyclerView?.setVisibility(View.INVISIBLE)
                    mSwitchSourceImageView?.setImageResource(R.drawable.switch_source)
                    mControlsViewListener?.onMultiSourceSwitchClick(false)
                }
            } else if (mIsTwoVideoSources) {
                if (!mIsOtherSourceLoading) {
                    var otherSource: RichMediaSourceData? = null
                    // The current source is built from the entry the first time, because it is
                    // only known from mCurrentEntry until a switch succeeds.
                    if (mCurrentSource == null && mCurrentEntry?.id != null) {
                        mCurrentSource = RichMediaSourceData(mCurrentEntry?.id!!, mCurrentEntry?.thumbnailUrl ?: "")
                    }
                    // The first source that is not the one currently playing
                    otherSource = richMediaContentData?.sources?.firstOrNull { it.sourceId != mCurrentSource?.sourceId }

                    // Kept so that onSwitchSourceSuccess can make it the current source. If no
                    // other source is found it becomes null and no request is sent.
                    this.mOtherSource = otherSource
                    otherSource?.let {
                        mIsOtherSourceLoading = true
                        mControlsViewListener?.switchToSource(otherSource, this)
                    }
                }
            } else {
                switchFullScreenMode()
            }
        }

        // Elevation is cleared only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSwitchSourceCardView?.cardElevation = 0f
        }

        mBackgroundOpacityView = findViewById(R.id.background_opacity_view)

        if (mIsMultiSource) {
            // hasSlides can be null here when the cue-point list is null but there are at least
            // three sources.
            if (hasSlides == null) {
                setupSourcesRecyclerView(context, false)
            } else {
                setupSourcesRecyclerView(context, hasSlides)
            }
        }
    }

    /**
     * The entry argument is not read; success simply makes the pending source current and clears
     * the loading flag.
     */
    override fun onSwitchSourceSuccess(entry: KMSEntry) {
        mCurrentSource = mOtherSource
        mOtherSource = null
        mIsOtherSourceLoading = false
    }

    /**
     * The current source is left unchanged, so a later click targets the same other source again.
     */
    override fun onSwitchSourceFailure() {
        mOtherSource = null
        mIsOtherSourceLoading = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Only the first cue point is checked. A slide loads its image and enables the button, any
        // other subtype disables it unless a source flag is set, and an empty list changes
        // nothing.
        if (richMediaContentData?.cuePoints?.size != null && richMediaContentData?.cuePoints?.size!! > 0) {
            val firstCuePointData = richMediaContentData?.cuePoints?.get(0)
            val cuePointSubType = firstCuePointData?.thumbCuePoint?.subType

            if (cuePointSubType == ThumbCuePointSubType.SLIDE) {
                updateSlideImage(firstCuePointData?.cuePointImageUrl)
            } else {
                updateSwitchSourceAvailability(false)
            }
        }
    }

    private fun setupSourcesRecyclerView(context: Context, isSlidesAvailable: Boolean) {
        // If the entry has no id, setup stops before an adapter exists, and every later adapter
        // call in this class does nothing.
        mMultiSourcesRecyclerView = findViewById(R.id.multi_sources_recycler_view)
        if(mCurrentEntry?.id != null) {
            mCurrentSource = RichMediaSourceData(mCurrentEntry?.id!!, mCurrentEntry?.thumbnailUrl ?: "")
        } else {
            return
        }

        var slideImageUrlToDisplay: String? = null
        if (richMediaContentData?.cuePoints?.firstOrNull()?.thumbCuePoint?.subType == ThumbCuePointSubType.SLIDE) {
            slideImageUrlToDisplay = richMediaContentData?.cuePoints?.firstOrNull()?.cuePointImageUrl
        }
        // Kotlin's filter returns an ArrayList, but the sources list itself may not be one. If so,
        // the cast yields null and setup stops without an adapter.
        val otherSources = richMediaContentData?.sources?.filter{ it.sourceId != mCurrentEntry?.id } as? ArrayList<RichMediaSourceData>
        val allSources = richMediaContentData?.sources as? ArrayList<RichMediaSourceData>
        if (otherSources == null || allSources == null || mCurrentSource == null) return
        mMultiSourcesAdapter = RichMediaMultiSourcesAdapter(context, slideImageUrlToDisplay, isSlidesAvailable, mCurrentSource!!, otherSources, allSources,
                object : RichMediaMultiSourcesAdapter.OnRichMediaSourceClickListener {
                    override fun onItemClick(isSlide: Boolean, clickedSource: RichMediaSourceData?) {
                        // A slide tile toggles between video and image and closes the overlay; it
                        // does not go through the listener.
                        if (isSlide) {
                            switchFullScreenMode()

                            show(false)
                        } else if (clickedSource != null && !mIsOtherSourceLoading) {
                            // While the slide is full-screen, a tap on a video tile first returns
                            // to video. If that tile is the current source, nothing more is
                            // needed.
                            if (mRichMediaFullScreenMode == RichMediaFullScreenMode.IMAGE) {
                                switchFullScreenMode()

                                if (clickedSource.sourceId == mCurrentSource?.sourceId) {
                                    show(false)
                                    return
                                }
                            }

                            show(false)
                            mOtherSource = clickedSource
                            mIsOtherSourceLoading = true
                            // The view itself is passed as the callback target, so the result
                            // arrives in onSwitchSourceSuccess or onSwitchSourceFailure.
                            mControlsViewListener?.switchToSource(clickedSource, this@RichMediaControlsView)
                        }
                    }
                }
        )
        // With reverseLayout true, items are laid out from the end edge, so the first source sits
        // at the right in a left-to-right layout.
        mMultiSourcesRecyclerView?.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true))
        mMultiSourcesRecyclerView?.setAdapter(mMultiSourcesAdapter)

        // The spacing dimension is read from the application's current activity rather than from
        // this view's context.
        val activity: KMSActivity = KMSApplication.get().currentActivity
        mMultiSourcesRecyclerView?.let {
            val itemSpacing = activity.resources.getDimension(R.dimen.DP8).toInt()
            it.addItemDecoration(MarginItemDecoration(itemSpacing))
        }
    }

    /**
     * Disabling greys the card to half alpha. It is skipped when a source flag is set because the
     * button then still switches sources.
     */
    fun updateSwitchSourceAvailability(isEnabled: Boolean) {
        if (!isEnabled) {
            // If it's a multi-source or 2 video sources scenario, the switch icon
            // button should stay enabled since it's still useable in that case (multi-source switch)
            if (!mIsMultiSource && !mIsTwoVideoSources) {
                mSwitchSourceCardView?.isEnabled = false
                mSwitchSourceCardView?.alpha = 0.5f
            }
        } else {
            mSwitchSourceCardView?.isEnabled = true
            mSwitchSourceCardView?.alpha = 1f
        }
    }

    /**
     * With only two modes this always flips, and the slide image's visibility follows: visible for
     * IMAGE, invisible for VIDEO.
     */
    private fun switchFullScreenMode() {
        if (mRichMediaFullScreenMode == RichMediaFullScreenMode.VIDEO) {
            mRichMediaFullScreenMode = RichMediaFullScreenMode.IMAGE
            mSlideImageView.visibility = View.VISIBLE
        } else if (mRichMediaFullScreenMode == RichMediaFullScreenMode.IMAGE) {
            mRichMediaFullScreenMode = RichMediaFullScreenMode.VIDEO
            mSlideImageView.visibility = View.INVISIBLE
        }
    }

    /**
     * A slide cue point forces image mode and reveals all video tiles, and a chapter forces video
     * mode. Any other subtype or null leaves the mode as it is, but the adapter is still
     * refreshed.
     */
    fun switchToModeForCuePoint(thumbExpandedCuePointData: ThumbExpandedCuePointData?) {
        if (thumbExpandedCuePointData?.thumbCuePoint?.subType == ThumbCuePointSubType.SLIDE) {
            mRichMediaFullScreenMode = RichMediaFullScreenMode.VIDEO
            mRichMediaFullScreenMode = RichMediaFullScreenMode.IMAGE
            mSlideImageView.visibility = View.VISIBLE
            mMultiSourcesAdapter?.showAllVideoSources()
        } else if (thumbExpandedCuePointData?.thumbCuePoint?.subType == ThumbCuePointSubType.CHAPTER) {
            mRichMediaFullScreenMode = RichMediaFullScreenMode.VIDEO
            mSlideImageView.visibility = View.INVISIBLE
        }

        mMultiSourcesAdapter?.notifyDataSetChanged()
    }

    /**
     * Showing reveals the close icon and dim layer and hides the switch button. Hiding closes the
     * source list and tells the listener it is closed, but it does not bring the switch button
     * back.
     */
    fun show(show: Boolean) {
        if (show) {
            mCuePointsCloseIcon.visibility = View.VISIBLE
            mBackgroundOpacityView?.visibility = View.VISIBLE
            showSwitchSourceIcon(false)
        } else {
            mCuePointsCloseIcon.visibility = View.INVISIBLE
            mBackgroundOpacityView?.visibility = View.INVISIBLE
            mMultiSourcesRecyclerView?.visibility = View.INVISIBLE
            mSwitchSourceImageView?.setImageResource(R.drawable.switch_source)
            mControlsViewListener?.onMultiSourceSwitchClick(false)
        }
    }

    /**
     * Whether the button is shown or hidden, the icon is reset to its closed state and the
     * listener is told the list is closed.
     */
    fun showSwitchSourceIcon(show: Boolean) {
        mSwitchSourceCardView?.visibility = if(show) View.VISIBLE else View.INVISIBLE
        if (!show) {
            mMultiSourcesRecyclerView?.visibility = View.INVISIBLE
        }
        mSwitchSourceImageView?.setImageResource(R.drawable.switch_source)
        mControlsViewListener?.onMultiSourceSwitchClick(false)
    }

    /**
     * Closes the source list without touching the switch button's visibility.
     */
    fun hideMultiSourceView() {
        mMultiSourcesRecyclerView?.visibility = View.INVISIBLE
        mSwitchSourceImageView?.setImageResource(R.drawable.switch_source)
        mControlsViewListener?.onMultiSourceSwitchClick(false)
    }

    /**
     * A null URL is ignored. Otherwise the slide is loaded, its URL is passed to the source tiles,
     * and the switch button is enabled.
     */
    fun updateSlideImage(thumbnailUrl: String?) {
        if (thumbnailUrl != null) {
            Picasso.with(context).load(thumbnailUrl).into(mSlideImageView)
            updateSourceSlideImageIfNeeded(thumbnailUrl)
            updateSwitchSourceAvailability(true)
        }
    }

    private fun updateSourceSlideImageIfNeeded(thumbnailUrl: String?) {
        if (thumbnailUrl != null) {
            mMultiSourcesAdapter?.slideImageUrl = thumbnailUrl
            mMultiSourcesAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Implemented by the host. switchToSource must later call back on the given
     * OnSwitchSourceListener, or the loading flag stays set and every further switch is blocked.
     */
    public interface RichMediaControlsViewListener {
        fun onItemSelected(position: Int)
        fun showSwitchSourceIcon(show: Boolean): Boolean
        fun onMultiSourceSwitchClick(isOpened: Boolean)
        fun showRichMediaBottomSheet(show: Boolean)
        fun switchToSource(clickedSource: RichMediaSourceData, listener: OnSwitchSourceListener)
    }

    enum class RichMediaFullScreenMode {
        VIDEO,
        IMAGE,
    }
}
