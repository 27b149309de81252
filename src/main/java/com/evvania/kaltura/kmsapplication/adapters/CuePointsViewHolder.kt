/*
 * Holds one cue point row's views, found by id once when the holder is made, so binding code can
 * set the timestamp, active marker and images without looking them up again.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvania.kaltura.kmsapplication.R

class CuePointsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val cuePointTimeStampView : TextView = view.findViewById(R.id.cue_point_time_stamp_view)
    val activeCircleIcon : View = view.findViewById(R.id.active_circle_icon)
    val cuePointImageView : ImageView = view.findViewById(R.id.cue_point_image_view)
    val chapterImageView : ImageView = view.findViewById(R.id.chapter_image_view)
}
