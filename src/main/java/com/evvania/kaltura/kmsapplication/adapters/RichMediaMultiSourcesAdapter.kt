/*
 * Shows thumbnails of a slide entry and video sources, and lets the user switch between them. When
 * slides exist and isShowingSlide is false, position 0 is the slide and source positions shift by
 * one; otherwise positions map straight onto sourcesToShow. A click goes through onSourceClick,
 * which changes sourcesToShow, isShowingSlide and currentSource, tells the listener, and rebinds
 * the whole list. getItemCount and both index mappings in onBindViewHolder rely on the same
 * condition, so they must stay in step.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData
import com.evvania.kaltura.kmsapplication.utils.ImageUtils

class RichMediaMultiSourcesAdapter(
    val context: Context?,
    var slideImageUrl: String?,
    var isSlidesAvailable: Boolean,
    var currentSource: RichMediaSourceData,
    var sourcesToShow: ArrayList<RichMediaSourceData>,
    val allSources: ArrayList<RichMediaSourceData>,
    val onRichMediaSourceClickListener: OnRichMediaSourceClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * False means the slide thumbnail is listed at position 0, when slides exist; true hides it.
     */
    private var isShowingSlide: Boolean = false

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val richMediaMultiSourceViewHolder = holder as? RichMediaMultiSourceViewHolder ?: return
        // With slides listed, position 3 shows sourcesToShow[2].
        if (!isShowingSlide && isSlidesAvailable) {
            when(position){
                0 -> {
                    loadThumbnail(slideImageUrl,
                        richMediaMultiSourceViewHolder)
                }
                else -> {
                    val source = sourcesToShow[position - 1]
                    loadThumbnail(source.thumbnailURL, richMediaMultiSourceViewHolder)
                }
            }
        } else {
            loadThumbnail(sourcesToShow[position].thumbnailURL,
                richMediaMultiSourceViewHolder)
        }
        // This mapping repeats the one above, so a click reaches the same item whose thumbnail was
        // bound.
        richMediaMultiSourceViewHolder.itemView.setOnClickListener {
            if (!isShowingSlide && isSlidesAvailable) {
                when(position){
                    0 -> onSourceClick(true, null)
                    else -> {
                        onSourceClick(false, sourcesToShow[position - 1])
                    }
                }
            } else {
                onSourceClick(false, sourcesToShow[position])
            }
        }
    }

    /**
     * Three sources with slides available and not showing the slide give 4 items.
     */
    override fun getItemCount(): Int {
        var itemsCount = sourcesToShow.size
        if (isSlidesAvailable && !isShowingSlide) {
            itemsCount += 1
        }
        return itemsCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RichMediaMultiSourceViewHolder {
        val rootView = LayoutInflater.from(context)
            .inflate(R.layout.rich_media_multi_source_item, parent, false)
        return RichMediaMultiSourceViewHolder(rootView)
    }

    /**
     * load the given thumbnail url into the holder's image view
     */
    private fun loadThumbnail(imageUrl: String?, richMediaMultiSourceViewHolder: RichMediaMultiSourceViewHolder) {
        // A null URL clears the view, which may still show the image of an earlier item.
        if (imageUrl != null) {
            ImageUtils.postShowThumbnail(
                context,
                richMediaMultiSourceViewHolder.sourceImageView,
                imageUrl
            )
        } else {
            richMediaMultiSourceViewHolder.sourceImageView.setImageDrawable(null)
        }
    }

    /**
     * sourcesToShow is set to the same list object as allSources, not to a copy, and the slide
     * entry is hidden.
     */
    fun showAllVideoSources() {
        sourcesToShow = allSources
        isShowingSlide = true
        notifyDataSetChanged()
    }

    /**
     * Clicking the slide hides the slide entry and lists every source. Clicking a source brings
     * the slide entry back and lists every other source: with sources A, B and C, clicking B
     * leaves A and C, plus the slide at position 0 when slides exist.
     */
    private fun onSourceClick(isSlide: Boolean, clickedSource: RichMediaSourceData?) {
        if (isSlide) {
            sourcesToShow = allSources
            isShowingSlide = true
            onRichMediaSourceClickListener.onItemClick(true, null)
        } else {
            if (clickedSource != null) {
                isShowingSlide = false
                currentSource = clickedSource
                // filter builds a new list, so allSources itself is left unchanged.
                sourcesToShow = ArrayList(allSources.filter { it.sourceId != currentSource.sourceId })
                onRichMediaSourceClickListener.onItemClick(false, currentSource)
            }
        }
        // The whole list is rebound even when clickedSource is null and nothing changed.
        notifyDataSetChanged()
    }

    interface OnRichMediaSourceClickListener {
        fun onItemClick(isSlide: Boolean, clickedSource: RichMediaSourceData?)
    }
}
