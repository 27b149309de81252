/*
 * Shows a playlist's header: a created-by line, a description with clickable links, a media count
 * and tags, with the description collapsing and expanding on tap. init fills the inflated child
 * views from a KMSPlaylist, then installs one click listener on both the container and the
 * description text. Each tap flips mIsDescriptionExpanded, swaps the description's maxLines,
 * changes whether the created-by and tag views show, and rotates the toggle image. The expanded
 * line count comes from measuring the text's pixel width against the description view's current
 * width. The media count comes from counting non-empty comma-separated entries.
 */
package com.evvania.kaltura.kmsapplication.views

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.Tag
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlinx.android.synthetic.main.playlist_description_layout.view.*
import org.apache.commons.lang3.StringUtils

/**
 * Line limit applied when the description collapses.
 */
private const val DESCRIPTION_COLLAPSED_NUM_OF_LINES = 1

class PlaylistDescriptionView: ConstraintLayout
{
    // Only the click listener flips this. It starts false, so the first tap runs the expand
    // branch.
    private var mIsDescriptionExpanded: Boolean = false
    private val mCreatedDateFormat = "MMM dd, yyyy"

    // When userDisplayName equals this marker, createdByText is left unchanged, and the later
    // checks on whether its text is non-empty decide if it shows.
    private val kmsInternalChannelPlaylistUser = "__kmsInternalChannelPlaylistUser__"

    constructor(context: Context) : super(context)
    {
        View.inflate(context, R.layout.playlist_description_layout, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    {
        View.inflate(context, R.layout.playlist_description_layout, this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    {
        View.inflate(context, R.layout.playlist_description_layout, this)
    }

    fun init(playlist: KMSPlaylist?)
    {
        // A null playlist leaves the view untouched. createdAt is treated as seconds and
        // multiplied by 1000 to get the milliseconds Date expects. The listener below captures
        // descriptionMaxLines and isDescriptionEmpty as computed here.
        playlist?.let { playlist ->

            // get description maxLines
            val descriptionMaxLines = calculateDescriptionMaxLines(playlist.description.orEmpty())

            // check if description is null or blank
            val isDescriptionEmpty = playlist.description.isNullOrBlank()

            // get created date
            val created = SimpleDateFormat(mCreatedDateFormat, Locale.getDefault()).format(Date(playlist.createdAt * 1000))

            // set created text
            if (playlist.userDisplayName != kmsInternalChannelPlaylistUser) {
                // The string resource receives the display name and the formatted date as its two
                // arguments.
                createdByText.text = context.getString(R.string.playlist_creation_details, playlist.userDisplayName, created)
            }

            // set created text visibility
            createdByText.visibility = if (isDescriptionEmpty && createdByText.text.isNotEmpty()) View.VISIBLE else View.GONE

            // set description text visibility
            descriptionText.visibility = if (isDescriptionEmpty) View.GONE else View.VISIBLE

            // set toggle description image visibility
            toggleDescriptionImage.visibility = if (!playlist.tags.isNullOrEmpty() || !isDescriptionEmpty) View.VISIBLE else View.GONE

            // set description text and make links clickable
            Utils.setTextWithLinks(descriptionText, playlist.description)

            // set media count visibility
            mediaCountText.visibility = if (playlist.totalCount > 0) View.VISIBLE else View.GONE

            // set media count text
            mediaCountText.text = StringUtils.capitalize(context.getString(R.string.x_medias, playlist.totalCount))

            // setup tag view
            setupTagView(playlist)

            // set onclick listeners to toggle description to be expanded/collapsed
            val toggleDescriptionClickListener = View.OnClickListener {
                // Collapsing restores the rule init applied: the created-by line shows only when
                // the description is blank and the line has text.
                if (mIsDescriptionExpanded) {
                    // set description maxLines
                    descriptionText.maxLines = DESCRIPTION_COLLAPSED_NUM_OF_LINES

                    // set created text visibility
                    createdByText.visibility = if (isDescriptionEmpty && createdByText.text.isNotEmpty()) View.VISIBLE else View.GONE

                    // set tag view visibility
                    tagView.visibility = View.GONE

                    // rotate down toggle description image
                    toggleDescriptionImage.animate().rotation(0.toFloat()).start()
                } else {
                    // set description maxLines
                    descriptionText.maxLines = descriptionMaxLines

                    // set created text visibility
                    if (createdByText.text.isNotEmpty()) {
                        // When expanded, the created-by line shows whenever it has text, even
                        // alongside a description.
                        createdByText.visibility = View.VISIBLE
                    }

                    // set tag view visibility
                    tagView.visibility = if (playlist.tags != null && !playlist.tags!!.isEmpty()) View.VISIBLE else View.GONE

                    // rotate up toggle description image
                    toggleDescriptionImage.animate().rotation(180.toFloat()).start()
                }

                // toggle description expanded
                mIsDescriptionExpanded = !mIsDescriptionExpanded
            }

            // The same listener instance goes on both views, so a tap on either toggles the one
            // shared flag.
            descriptionContainer.setOnClickListener(toggleDescriptionClickListener)
            descriptionText.setOnClickListener(toggleDescriptionClickListener)
        }
    }

    private fun calculateDescriptionMaxLines(description: String): Int
    {
        val r = Rect()
        val textPaint = Paint()
        textPaint.textSize = descriptionText.textSize
        textPaint.getTextBounds(description, 0, description.count(), r)
        // Estimates wrapped lines as the text's pixel width over the view width, rounded up. For
        // example, text 900px wide in a 400px view gives ceil(2.25) = 3 lines.
        return ceil(r.width().toFloat() / descriptionText.width).toInt()
    }

    private fun setupTagView(playlist: KMSPlaylist)
    {
        // create Tag list
        val grayScale2ColorHex = "#%06X".format(0xFFFFFF and ContextCompat.getColor(this.context, R.color.grayscale2))
        val tagList = ArrayList<Tag>()
        for (tagText in playlist.tags) {
            tagList.add(Tag(tagText, grayScale2ColorHex))
        }

        // The text size is set on the adapter before setTagList is called.
        tagView.adapter.setTagTextSize(14)

        // setup tag view
        tagView.setTagBackgroundRes(R.drawable.playlist_tag_shape_dark)
        tagView.setTagList(tagList)
    }

    // Counts non-empty entries in the comma-separated id list. For example, "a,,b" yields 2, and
    // an empty string yields 0.
    private val KMSPlaylist.totalCount: Int get() = if (TextUtils.isEmpty(entriesCsvList)) 0 else entriesCsvList.split(",").filter { it.isNotEmpty() }.count()
}
