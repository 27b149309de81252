/*
 * Builds a three-option menu for one entry and carries out two of the options itself. Sharing goes
 * through Utils, and the watch-later add or remove goes through the entries controller of KMS,
 * with the outcome shown in a snackbar on the activity. Removing from a playlist is only passed on
 * to the listener. Every option dismisses the dialog before it acts, and the dismiss listener set
 * at the end of onCreate tells the listener whenever the dialog closes.
 */
package com.evvania.kaltura.kmsapplication.dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.activities.KMSActivity
import com.evvania.kaltura.kmsapplication.services.WatchLaterDataFetcher
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSCategory
import com.evvania.kaltura.kmssdk.Models.KMSEntry

/**
 * An entry's options: share it; add it to the watch-later list, or take it off there when shown
 * from that list, where the portal offers one to a signed-in user; and, for the owner of the
 * playlist or channel playlist it is shown in, remove it from there, which the listener does.
 */
class EntryOptionsDialog(
    private val activity: Activity,
    private val entry: KMSEntry,
    fromCategory: KMSCategory?,
    private val isFromPlaylist: Boolean,
    private val isFromChannel: Boolean,
    private val isFromWatchLater: Boolean,
    private val isOwner: Boolean,
    private val listener: EntryOptionsDialogListener
) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.options_dialog_layout)

        findViewById<TextView>(R.id.optionsTitleText).text = entry.name
        findViewById<TextView>(R.id.shareOptionText).setOnClickListener {
            dismiss()
            // The activity passed in must be a KMSActivity; with any other Activity this cast
            // throws when share is tapped.
            Utils.onShareClick(activity as KMSActivity, entry)
        }

        val kms = KMS.getInstance(context)
        findViewById<TextView>(R.id.watchLaterOptionText).apply {
            // Shown only when the portal config enables watch later and a user is logged in; a
            // null config or null user access counts as false and hides the option.
            visibility = if (kms.config?.isWatchLaterEnabled == true && kms.userAccess?.isUserLoggedIn == true) View.VISIBLE else View.GONE
            text = context.getString(if (isFromWatchLater) R.string.remove_from_watch_later else R.string.add_to_watch_later)
            setOnClickListener {
                dismiss()
                updateWatchLater(kms)
            }
        }

        findViewById<TextView>(R.id.removeOptionText).apply {
            // Removal needs both ownership and a playlist or channel context; an owner who sees
            // the entry anywhere else does not get the option.
            visibility = if (isOwner && (isFromPlaylist || isFromChannel)) View.VISIBLE else View.GONE
            text = context.getString(R.string.remove_from_playlist)
            setOnClickListener {
                dismiss()
                listener.onEntryOptionsDialogRemovedFromPlaylist(entry)
            }
        }

        setOnDismissListener { listener.onEntryOptionsDialogDismissed(entry) }
    }

    /**
     * Runs after the dialog has been dismissed, so the callbacks use the activity, not the dialog,
     * to show their snackbars. The isFromWatchLater flag picks both the request and the success
     * message, so the two always match.
     */
    private fun updateWatchLater(kms: KMS) {
        val updateListener = object : KMSEntriesController.OnUpdateWatchLaterListener {
            override fun onUpdateWatchLaterCompleted() {
                // My page fetches the list again instead of showing the one it had.
                WatchLaterDataFetcher.getInstance().clearCache()
                Utils.showSnackBar(activity, activity.getString(if (isFromWatchLater) R.string.removed_from_watch_later else R.string.added_to_watch_later))
            }

            override fun onUpdateWatchLaterFailed() {
                Utils.showSnackBar(activity, activity.getString(R.string.watch_later_failed))
            }
        }
        if (isFromWatchLater) {
            kms.entriesController.removeFromWatchLater(entry.id, updateListener)
        } else {
            kms.entriesController.addToWatchLater(entry.id, updateListener)
        }
    }

    interface EntryOptionsDialogListener {
        fun onEntryOptionsDialogRemovedFromPlaylist(entryToRemove: KMSEntry?)
        fun onEntryOptionsDialogDismissed(entry: KMSEntry?)
    }
}
