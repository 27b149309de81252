/*
 * Binds the cue points of a RichMediaContentData to cards that show a timestamp, a thumbnail, a
 * chapter marker and an active-point icon, then adds blank filler cards after them.
 * getItemViewType splits positions at cuePoints.size, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. getItemCount works out how many filler cards to add from
 * the screen width of the current activity. A click reports the card's adapter position to the
 * listener. currentCuePointPosition, which callers set, picks the card that shows the active icon.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.kaltura.client.enums.ThumbCuePointSubType
import com.evvania.kaltura.kmsapplication.KMSApplication
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData
import com.evvania.kaltura.kmsapplication.data.ThumbExpandedCuePointData
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.KMS
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

class RichMediaCuePointsAdapter(
    var richMediaContentData: RichMediaContentData,
    val context: Context?,
    val onRichMediaCuePointClickListener: OnRichMediaCuePointClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types: every position below cuePoints.size is a real cue point, and every position from
     * there on is a filler card.
     */
    private val CUE_POINT_ITEM = 1
    private val DUMMY_CUE_POINT_ITEM = 2

    private val ITEM_BACKGROUND_ALPHA = 90

    /**
     * Only the card at this position shows activeCircleIcon; after changing it, callers must
     * rebind the cards for the icon to move.
     */
    var currentCuePointPosition = 0


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var backgroundColor: Drawable? = null
        if (holder.itemViewType == CUE_POINT_ITEM) {
            // The cast requires every element of cuePoints to be a ThumbExpandedCuePointData; any
            // other type throws here.
            val currentCuePointData =
                richMediaContentData.cuePoints[position] as ThumbExpandedCuePointData
            val cuePointsViewHolder = (holder as? CuePointsViewHolder)
            // startTime is divided by 1000 before formatting, so 125000 becomes 125, and a null
            // startTime shows as 0.
            cuePointsViewHolder?.cuePointTimeStampView?.text =
                Utils.secondsToFormattedTime((currentCuePointData.thumbCuePoint.startTime?.div(1000)) ?: 0)

            val cuePointImageUrl =
                KMS.getThumbnailUrl(currentCuePointData.cuePointImageUrl, 400, 224)

            // Once the image loads, the image view's background is cleared; if loading fails, the
            // background stays and is dimmed below.
            Picasso.with(context).load(cuePointImageUrl)
                .into(cuePointsViewHolder?.cuePointImageView, object : Callback {
                    override fun onSuccess() {
                        cuePointsViewHolder?.cuePointImageView?.background = null
                    }

                    override fun onError() {}
                })
            cuePointsViewHolder?.chapterImageView?.visibility =
                if (currentCuePointData.thumbCuePoint.subType == ThumbCuePointSubType.CHAPTER)
                    View.VISIBLE else
                    View.INVISIBLE

            cuePointsViewHolder?.activeCircleIcon?.visibility =
                if (position == currentCuePointPosition) View.VISIBLE else View.GONE

            // The listener receives the position that was captured at bind time, not a position
            // read at click time.
            cuePointsViewHolder?.itemView?.setOnClickListener {
                onRichMediaCuePointClickListener.onItemClick(position)
            }
            // Alpha 90 out of 255 leaves the background at about 35% opacity; the filler cards get
            // the same value.
            backgroundColor = cuePointsViewHolder?.cuePointImageView?.background
            backgroundColor?.alpha = ITEM_BACKGROUND_ALPHA

            // Tints the active icon's background green, whatever colour the layout drawable has.
            cuePointsViewHolder?.activeCircleIcon?.background
                ?.setColorFilter(Color.parseColor("#4ED866"),
                    PorterDuff.Mode.SRC_ATOP)
        } else if (holder.itemViewType == DUMMY_CUE_POINT_ITEM) {
            val dummyCuePointsViewHolder = (holder as? DummyCuePointsViewHolder)
            backgroundColor = dummyCuePointsViewHolder?.dummyCuePointCardView?.background
            backgroundColor?.alpha = ITEM_BACKGROUND_ALPHA

        }
    }

    /**
     * Any view type other than CUE_POINT_ITEM gets the filler layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == CUE_POINT_ITEM) {
            val rootView =
                LayoutInflater.from(context).inflate(R.layout.rich_media_cue_point_item, parent, false)
            return CuePointsViewHolder(rootView)
        } else {
            val rootView = LayoutInflater.from(context)
                .inflate(R.layout.dummy_rich_media_cue_point_item, parent, false)
            return DummyCuePointsViewHolder(rootView)
        }
    }

    /**
     * Without a current activity the count is 0, so nothing is shown. Otherwise the count is the
     * cue points plus one card fewer than the number that span the screen: with 1080 px of width
     * and a 534 px card, ceil(2.02) - 1 = 1 filler card is added.
     */
    override fun getItemCount(): Int {
        val activity = KMSApplication.get().currentActivity
        activity?.let {
            val cardWidth = Utils.dpToPx(178)
            val displayMetrics = DisplayMetrics()
            it.windowManager.defaultDisplay.getMetrics(displayMetrics)
            val screenWidth = displayMetrics.widthPixels
            val numCardsInScreen = Math.ceil((screenWidth.toFloat() / cardWidth).toDouble()).toInt() - 1
            return numCardsInScreen + richMediaContentData.cuePoints.size
        }
        return 0
    }

    override fun getItemViewType(position: Int): Int {
        return if (position < richMediaContentData.cuePoints.size) {
            CUE_POINT_ITEM
        } else {
            DUMMY_CUE_POINT_ITEM
        }
    }

    interface OnRichMediaCuePointClickListener {
        fun onItemClick(position: Int)
    }
}
