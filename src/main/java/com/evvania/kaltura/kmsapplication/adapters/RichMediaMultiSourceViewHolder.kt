/*
 * Holds the one image view of a single source or slide thumbnail item in the multi-source list.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.evvania.kaltura.kmsapplication.R

class RichMediaMultiSourceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val sourceImageView: ImageView = view.findViewById(R.id.source_image_view)
}
