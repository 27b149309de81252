/*
 * Previews a media entry by cycling its thumbnail slices in an image view. init stores the entry's
 * thumbnail URL, records whether previewing is allowed, and shows the default thumbnail. start
 * launches a background loop that requests the next slice URL each second, and each image is
 * loaded through Picasso on the main dispatcher. stop clears the playing flag, cancels the loop
 * and restores the default thumbnail. init must come first, otherwise start does nothing.
 */
package com.evvania.kaltura.kmsapplication.views.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.evvania.kaltura.kmsapplication.utils.ImageUtils
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PreviewMediaView : AppCompatImageView, Viewable {

    /**
     * Despite its name, this holds the Job of the slice loop so that stop can cancel it.
     */
    private var mScope: Job? = null
    private val mUiScope = CoroutineScope(Dispatchers.Main)
    private lateinit var mBaseUrl: String
    private var mCanPlay: Boolean = false
    private var mIsPlaying: Boolean = false
    // Picasso holds a target weakly, so the slice being loaded is held here.
    private var mSliceTarget: Target? = null

    private val MAX_SLICE_COUNT = 16

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun init(entry: KMSEntry) {
        mBaseUrl = entry.thumbnailUrl
        mCanPlay = entry.isRaptEntry || 1 == entry.mediaType
        showDefaultImage()
    }

    override fun start() {
        // Before init has run, mBaseUrl is unset, so no loop starts.
        if (this::mBaseUrl.isInitialized) {
            mIsPlaying = true
            var slice = 0
            // The loop waits before each load, so the first slice appears after one second. The
            // index runs from 0 to 16: after slice 16 is requested, slice becomes 17, which
            // exceeds MAX_SLICE_COUNT, so it resets to 0.
            mScope = GlobalScope.launch {
                // cycle through the slice thumbnails once per second while playing
                while (mIsPlaying) {
                    delay(1000)

                    showSliceImage(getSliceThumbnailUrl(mBaseUrl, slice++))
                    if (slice > MAX_SLICE_COUNT) {
                        slice = 0
                    }
                }
            }
        }
    }

    override fun stop() {
        mIsPlaying = false
        // Cancelling interrupts a pending delay, and the loop also exits on the cleared flag at
        // its next check.
        mScope?.cancel()
        if (this::mBaseUrl.isInitialized) {
            showDefaultImage()
        }
    }

    override fun isSlicesPlaying(): Boolean {
        return mIsPlaying
    }

    override fun canShow(): Boolean {
        return mCanPlay
    }

    private fun showDefaultImage() {
        mUiScope.launch {
            ImageUtils.postShowThumbnail(context, this@PreviewMediaView, mBaseUrl)
        }
    }

    private fun showSliceImage(url: String) {
        // Runs on Dispatchers.Main, because Picasso's into and setImageBitmap must be called on
        // the main thread.
        mUiScope.launch {
            // Each new slice replaces the field, so only the most recent request's target stays
            // strongly referenced.
            mSliceTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    bitmap?.let {
                        setImageBitmap(bitmap)
                    }
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                }
            }
            Picasso.with(context).load(url).into(mSliceTarget)
        }
    }

    /**
     * Requests slices at two-thirds of the view's current size. For example, a 300x150 view asks
     * for width 200 and height 100.
     */
    private fun getSliceThumbnailUrl(baseUrl: String, slice: Int): String
            = "${baseUrl}/vid_slices/" +
            "${MAX_SLICE_COUNT}/" +
            "vid_slice/${slice}" +
            "/width/${(this.width / 1.5f).toInt()}" +
            "/height/${(this.height / 1.5f).toInt()}/type/3"
}
