/*
 * Shows a cancelable dialog without a title that offers to upload video, audio or an image, with a
 * label and a tinted icon for each. onCreate inflates the layout and fills the three labels and
 * the title from string resources, capitalized. It tints the three icons with the app color. It
 * then wires each row to dismiss the dialog and pass its media type to the listener given at
 * construction.
 */
package com.evvania.kaltura.kmsapplication.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.FileUtils
import com.evvania.kaltura.kmsapplication.utils.Utils

class UploadDialog(context: Context, private val onUploadClickListener: OnUploadClickListener) :
    Dialog(context) {
    init {
        // Back press closes the dialog without a choice, so onUploadMediaClick is not called in
        // that case.
        setCancelable(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before setContentView, since a window feature requested after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.upload_dialog_layout)

        val uploadTitleTextView = findViewById<TextView>(R.id.uploadTitleTextView)
        // The !! requires the layout to contain this ID; capitalize raises only the first letter,
        // so "upload" becomes "Upload".
        uploadTitleTextView!!.text = context.getString(R.string.upload).capitalize()

        val uploadVideoTextView = findViewById<TextView>(R.id.uploadVideoTextView)
        uploadVideoTextView!!.text = context.getString(R.string.video).capitalize()

        val uploadAudioTextView = findViewById<TextView>(R.id.uploadAudioTextView)
        uploadAudioTextView!!.text = context.getString(R.string.audio).capitalize()

        val uploadImageTextView = findViewById<TextView>(R.id.uploadImageTextView)
        uploadImageTextView!!.text = context.getString(R.string.image).capitalize()

        findViewById<ImageView>(R.id.uploadVideoImageView)!!.setColorFilter(Utils.getAppColor(context))

        findViewById<ImageView>(R.id.uploadAudioImageView)!!.setColorFilter(Utils.getAppColor(context))

        findViewById<ImageView>(R.id.uploadImageImageView)!!.setColorFilter(Utils.getAppColor(context))

        findViewById<LinearLayout>(R.id.uploadVideoLinearLayout)!!.setOnClickListener {
            // Dismisses first and then reports the choice, so the listener runs with the dialog
            // already closing.
            dismiss()
            onUploadClickListener.onUploadMediaClick(FileUtils.MediaType.VIDEO)
        }

        findViewById<LinearLayout>(R.id.uploadAudioLinearLayout)!!.setOnClickListener {
            dismiss()
            onUploadClickListener.onUploadMediaClick(FileUtils.MediaType.AUDIO)
        }

        findViewById<LinearLayout>(R.id.uploadImageLinearLayout)!!.setOnClickListener {
            dismiss()
            onUploadClickListener.onUploadMediaClick(FileUtils.MediaType.IMAGE)
        }
    }

    /**
     * The listener passed at construction receives the media type of the tapped row.
     */
    interface OnUploadClickListener {
        fun onUploadMediaClick(mediaType: FileUtils.MediaType)
    }

    interface OnUploadDialogDismissListener {
        fun onUploadDialogDismiss()
    }
}
