/*
 * Builds a two-option menu for a playlist, reusing the entry options layout. Share builds the link
 * path from the playlist id. Delete asks the playlists controller of KMS to remove the playlist,
 * passing the channel id when there is a channel, and only a successful delete reaches onDeleted.
 */
package com.evvania.kaltura.kmsapplication.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSChannel
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist

/**
 * A playlist's options in a list of playlists: share it and, for its owner, delete it; onDeleted
 * runs once the portal has deleted it.
 */
class PlaylistOptionsDialog(
    // The dialog's own context wraps this one, so the activity is kept for sharing.
    private val host: Context,
    private val playlist: KMSPlaylist,
    private val channel: KMSChannel?,
    private val onDeleted: (KMSPlaylist) -> Unit
) : Dialog(host) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.options_dialog_layout)

        findViewById<TextView>(R.id.optionsTitleText).text = playlist.name
        // When host is not an Activity, the share tap only closes the dialog.
        findViewById<TextView>(R.id.shareOptionText).setOnClickListener {
            dismiss()
            (host as? Activity)?.let { Utils.onShareClick(it, playlist, "/playlist/${playlist.playlistId}") }
        }

        findViewById<TextView>(R.id.removeOptionText).apply {
            // The delete option stays hidden unless Utils reports that the user owns the playlist,
            // so only an owner can reach the request below.
            visibility = if (Utils.isUserOwnerOfThePlaylist(context, playlist, channel)) View.VISIBLE else View.GONE
            text = context.getString(R.string.playlist_delete)
            setOnClickListener {
                dismiss()
                KMS.getInstance(context).playlistsController.deletePlaylist(playlist.playlistId, channel?.id, object : KMSPlaylistsController.OnDeletePlaylistListener {
                    override fun onDeletePlaylistCompleted() = onDeleted(playlist)

                    // The dialog is already dismissed when the answer arrives, so the failure
                    // toast uses host.
                    override fun onDeletePlaylistFailed() = Toast.makeText(host, R.string.playlist_delete_failed, Toast.LENGTH_LONG).show()
                })
            }
        }
    }
}
