package com.evvania.kaltura.kmsapplication.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.evvania.kaltura.kmsapplication.R

/**
 * The content view also serves as the ContentViewCallback, so its own animateContentIn and
 * animateContentOut drive show and hide.
 */
class KMSSnackBar(parent: ViewGroup, content: KMSSnackBarView) :
    BaseTransientBottomBar<KMSSnackBar>(parent, content, content) {

    init {
        // Clears the wrapper's background and padding so only the inflated layout is visible.
        view.apply {
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
            setPadding(0, 0, 0, 0)
        }
    }

    companion object {

        /**
         * Make a Snackbar to display a message
         *
         * @param view          The view to findSuitableParent() from
         * @param message       The text to show.
         */
        fun make(view: View, message: String): KMSSnackBar? {
            // Returns null when no parent is found, so callers must handle a missing snackbar.
            val parent = findSuitableParent(view) ?: return null

            return setupSnackBarView(
                view.context,
                parent,
                messageText = message,
                null,
                null
            )

        }

        fun make(
            view: View,
            message: String,
            actionText: String,
            onClickListener: View.OnClickListener
        ): KMSSnackBar? {
            val parent = findSuitableParent(view) ?: return null

            return setupSnackBarView(
                view.context,
                parent,
                messageText = message,
                actionText = actionText,
                onClickListener
            )

        }

        /**
         * Inflates layout into snackbar view.
         *
         * @param context The view context
         * @param parent The parent the snackbar is attached to
         * @param messageText The message to show on the SnackBarView
         * @param actionText The action button text, hidden when blank
         * @param onClickListener Listener for the action button
         */
        private fun setupSnackBarView(
            context: Context,
            parent: ViewGroup,
            messageText: String,
            actionText: String?,
            onClickListener: View.OnClickListener?
        ): KMSSnackBar {
            val inflater = LayoutInflater.from(context)
            // Inflated without attaching, so the parent only supplies layout params. The cast
            // fails if the layout root is not a KMSSnackBarView.
            val content = inflater.inflate(
                R.layout.snackbar_layout,
                parent, false
            ) as KMSSnackBarView
            // These setters look up child views by id, which exist once the constructor has
            // inflated snackbar_view.
            content.apply {
                message = messageText
                this.actionText = actionText
                this.actionListener = onClickListener
            }
            return KMSSnackBar(parent, content)
        }

        /**
         * Walk up the tree looking for a CoordinatorLayout or the content FrameLayout,
         * falling back to the outermost FrameLayout found
         */
        private fun findSuitableParent(view: View): ViewGroup? {
            var currentView = view
            var fallback: ViewGroup? = null

            // A CoordinatorLayout or the content FrameLayout ends the search at once. Other
            // FrameLayouts overwrite fallback, so the outermost one wins.
            while (true) {
                when (currentView) {
                    is CoordinatorLayout -> return currentView
                    is FrameLayout -> {
                        if (currentView.id == android.R.id.content) {
                            return currentView
                        }

                        fallback = currentView
                    }
                }

                val parent = currentView.parent
                // Once the parent is no longer a View, the top has been reached; this returns null
                // if no FrameLayout was seen.
                currentView = if (parent is View) parent else return fallback
            }
        }
    }
}
