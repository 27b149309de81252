/*
 * Holds the card view of a placeholder cue point row, found by id once when the holder is made.
 */
package com.evvania.kaltura.kmsapplication.adapters

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.evvania.kaltura.kmsapplication.R

class DummyCuePointsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val dummyCuePointCardView : CardView = view.findViewById(R.id.dummy_cue_point_card_view)
}
