package com.evvania.kaltura.kmsapplication.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.ContentViewCallback
import com.evvania.kaltura.kmsapplication.R

class KMSSnackBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), ContentViewCallback {

    /**
     * Set the listener for the action button
     *
     */
    var actionListener: View.OnClickListener? = null
        set(value) {
            field = value
            this.findViewById<AppCompatButton>(R.id.actionButton).setOnClickListener(value)
        }

    init {
        // Must run before any setter, since every setter finds its child views inside this
        // inflated layout.
        inflate(context, R.layout.snackbar_view, this)
    }

    /**
     * Set the message text to be displayed to the user
     *
     */
    var message: String = ""
        set(value) {
            field = value
            findViewById<AppCompatTextView>(R.id.messageText).text = value
        }

    /**
     * Set the action text to be displayed to the user
     *
     */
    var actionText: String? = ""
        set(value) {
            field = value
            val actionButton: AppCompatButton = findViewById(R.id.actionButton)
            actionButton.text = value
            // Null or blank text hides the button, so the message-only bar shows no empty action.
            actionButton.visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }

    /**
     * When the content is just starting to be displayed to the user
     *
     * @param duration amount of time the animation should last
     */
    override fun animateContentIn(delay: Int, duration: Int) {
        // Scale is reset first so the bar always grows from zero, even if a previous animation was
        // interrupted.
        this.scaleY = 0f
        this.animate().scaleY(1f).setDuration(duration.toLong()).startDelay = delay.toLong()
    }

    /**
     * When the content is just starting to be removed from view
     *
     * @param duration amount of time the animation should last
     */
    override fun animateContentOut(delay: Int, duration: Int) {
        // Starts from full scale so the bar always shrinks to zero height.
        this.scaleY = 1f
        this.animate().scaleY(0f).setDuration(duration.toLong()).startDelay = delay.toLong()
    }
}
