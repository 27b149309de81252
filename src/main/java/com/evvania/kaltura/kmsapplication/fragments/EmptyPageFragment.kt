/*
 * Shows an empty-state page: the fragment inflates its layout, and then setup fills in the icon,
 * the title, the optional description and an optional action button. setup reads from the inflated
 * view, so it works only after onCreateView has returned. If it is called earlier, it throws
 * IllegalStateException.
 */
package com.evvania.kaltura.kmsapplication.fragments

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.Utils

class EmptyPageFragment: Fragment() {

    /**
     * Content for the page. A null description is assigned to the description TextView as it is.
     */
    data class PageData(
            val iconResId: Int,
            val title: String,
            val description: String? = null,
    )
    data class Action(
            val name: String,
            val callback: () -> Unit,
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_empty_downloads, container, false)
    }

    /**
     * Call after the view exists. A null action hides the button. Otherwise the button shows the
     * action's name, is tinted with the color from Utils.getAppColor for the host activity, and
     * runs the callback on each click.
     */
    fun setup(pageData: PageData, action: Action? = null) {
        view?.let {
            it.findViewById<ImageView>(R.id.empty_page_icon).setImageResource(pageData.iconResId)
            it.findViewById<TextView>(R.id.empty_page_title).text = pageData.title
            it.findViewById<TextView>(R.id.empty_page_description).text = pageData.description
            val actionButton = it.findViewById<Button>(R.id.empty_page_action_btn)
            if (action == null) {
                // GONE also removes the button's space from the layout, not just its drawing.
                actionButton.visibility = View.GONE
            } else {
                actionButton.text = action.name
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(Utils.getAppColor(activity)))
                actionButton.setOnClickListener { action.callback.invoke() }
            }
        } ?: throw IllegalStateException("You should call setup function after the view is inflated")
    }
}
