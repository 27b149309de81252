/*
 * Lets the user fill in a playlist's name, description, tags and media, then saves it as a new
 * playlist or as an update. The playlist id extra picks the mode: it is absent for create and
 * present for edit. Entry ids gather in mEntriesIds, from the start extra and from each RESULT_OK
 * that the media picker returns, and ids already held are skipped. Saving first checks the name
 * and the connection, then keeps the save button disabled until the controller answers. On failure
 * the button comes back and an alert shows.
 */
package com.evvania.kaltura.kmsapplication.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist
import kotlinx.android.synthetic.main.activity_new_playlist.*

/**
 * Creates a playlist (request 5456) or edits one (request 5457): its name, description, tags
 * (comma-separated) and media, to which AddMediaPageActivity adds. Saving goes through
 * KMSPlaylistsController and closes the screen with RESULT_OK.
 */
class NewPlaylistActivity : KMSActivity() {

    // Read on first use, once the activity has a context; it tints the save and add-media labels.
    private val mAppColor by lazy { Utils.getAppColor(this) }
    // Null when the screen is opened by startActivity, which passes no playlist id. That null
    // selects create mode for both the title and save.
    private val mPlaylistId by lazy { intent.getStringExtra(EXTRA_PLAYLIST_ID) }
    // May be null, since startActivity accepts a null channel. It is passed on to
    // AddMediaPageActivity and to both the create and update calls.
    private val mChannelId by lazy { intent.getStringExtra(EXTRA_CHANNEL_ID) }
    // Ids in the order they were added; save joins them with commas.
    private val mEntriesIds = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_playlist)

        Utils.setStatusBarColor(ContextCompat.getColor(this, R.color.white), this)
        toolbar.title = getString(if (mPlaylistId == null) R.string.create_playlist else R.string.edit_playlist)
        // ellipsizeTitle walks the toolbar's TextView children, so it must run after the title is
        // set, which is when Toolbar adds its title view.
        toolbar.ellipsizeTitle()
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.grayscale1))
        toolbar.navigationIcon = ContextCompat.getDrawable(this, R.drawable.close_icon)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        saveText.setTextColor(mAppColor)
        saveText.setOnClickListener { save() }
        addMediaText.setTextColor(mAppColor)
        // Picked ids come back in onActivityResult, under ADD_MEDIA_REQUEST_CODE with RESULT_OK.
        addMediaText.setOnClickListener { AddMediaPageActivity.startActivity(this, mChannelId) }

        // In create mode these extras are absent, and setText with null leaves each field empty.
        nameEditText.setText(intent.getStringExtra(EXTRA_NAME))
        descriptionEditText.setText(intent.getStringExtra(EXTRA_DESCRIPTION))
        tagsEditText.setText(intent.getStringExtra(EXTRA_TAGS))
        // Also sets the media count label, so a new playlist shows a count of zero.
        addEntriesIds(intent.getStringExtra(EXTRA_ENTRIES_IDS))
    }

    /**
     * Adds the ids of a comma-separated list that the playlist does not hold yet.
     */
    private fun addEntriesIds(entriesIds: String?) {
        // Example: with b already held, " a, ,b" splits into " a", " " and "b". Trimming and
        // dropping blanks leaves a and b; b is already held, so only a is added. A null string
        // adds nothing.
        entriesIds?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() && it !in mEntriesIds }?.let { mEntriesIds.addAll(it) }
        // A count of one uses the singular text; every other count, zero included, uses the plural
        // format with the number.
        mediaCountText.text = if (mEntriesIds.size == 1) getString(R.string.one_media) else getString(R.string.x_medias, mEntriesIds.size)
    }

    private fun save() {
        val name = nameEditText.text.toString().trim()
        // A blank or whitespace-only name stops here with an error on the field. Nothing is sent
        // and the button stays enabled.
        if (name.isEmpty()) {
            nameEditText.error = getString(R.string.playlist_name_required)
            return
        }
        // Checked after the name, so an offline user with a blank name sees the name error first.
        if (!hasConnection()) {
            showNoConnectionSnackbar()
            return
        }
        val description = descriptionEditText.text.toString().trim()
        // Example: "x, ,y ," becomes "x,y", with blank pieces dropped and the spaces around each
        // tag removed.
        val tags = tagsEditText.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(",")
        // No entries gives an empty string.
        val entries = mEntriesIds.joinToString(",")

        progressBar.visibility = View.VISIBLE
        // The button stays disabled until a listener answers, so a second tap cannot send a second
        // request.
        saveText.isEnabled = false
        val controller = KMS.getInstance(this).playlistsController
        // Copied into a local val so the smart cast to non-null holds for updatePlaylist, since a
        // delegated property cannot be smart cast.
        val playlistId = mPlaylistId
        if (playlistId == null) {
            controller.createPlaylist(name, mChannelId, description, tags, entries, object : KMSPlaylistsController.OnCreatePlaylistListener {
                override fun onCreatePlaylistCompleted(playlist: KMSPlaylist) = onSaved()

                override fun onCreatePlaylistFailed() = onSaveFailed()
            })
        } else {
            // updatePlaylist takes the channel id last, while createPlaylist takes it second.
            controller.updatePlaylist(playlistId, name, description, tags, entries, mChannelId, object : KMSPlaylistsController.OnUpdatePlaylistListener {
                override fun onUpdatePlaylistCompleted() = onSaved()

                override fun onUpdatePlaylistFailed() = onSaveFailed()
            })
        }
    }

    private fun onSaved() {
        // The screens behind reload, as the application's update time passes theirs.
        lastUpdateTime = System.currentTimeMillis()
        setResult(Activity.RESULT_OK)
        finish()
    }

    // Undoes the busy state that save set, so the user can retry; the typed fields stay as they
    // are.
    private fun onSaveFailed() {
        progressBar.visibility = View.GONE
        saveText.isEnabled = true
        Utils.generateAlert(this, R.string.playlist_save_failed)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored. A result without the extra adds
        // nothing but still redraws the count.
        if (requestCode == AddMediaPageActivity.ADD_MEDIA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            addEntriesIds(data?.getStringExtra("entriesIds"))
        }
    }

    companion object {
        /**
         * The two codes let the caller's onActivityResult tell a create from an edit; both end
         * with RESULT_OK after a successful save.
         */
        const val CREATE_PLAYLIST_REQUEST_CODE = 5456
        const val EDIT_PLAYLIST_REQUEST_CODE = 5457
        private const val EXTRA_PLAYLIST_ID = "playlistId"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_DESCRIPTION = "description"
        private const val EXTRA_TAGS = "tags"
        private const val EXTRA_ENTRIES_IDS = "entriesIds"
        private const val EXTRA_CHANNEL_ID = "channelId"

        /**
         * Opens in create mode: no playlist id, name, tags or entries are passed.
         */
        fun startActivity(activity: AppCompatActivity, channelId: String?) {
            activity.startActivityForResult(Intent(activity, NewPlaylistActivity::class.java)
                    .putExtra(EXTRA_CHANNEL_ID, channelId), CREATE_PLAYLIST_REQUEST_CODE)
        }

        /**
         * tags and entriesIds are comma-separated.
         */
        fun startEditActivity(activity: AppCompatActivity, playlistId: String, name: String, description: String?,
                              tags: String, entriesIds: String, channelId: String?) {
            // The playlist id extra puts the screen in edit mode, and the other extras prefill its
            // fields.
            activity.startActivityForResult(Intent(activity, NewPlaylistActivity::class.java)
                    .putExtra(EXTRA_PLAYLIST_ID, playlistId)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_DESCRIPTION, description)
                    .putExtra(EXTRA_TAGS, tags)
                    .putExtra(EXTRA_ENTRIES_IDS, entriesIds)
                    .putExtra(EXTRA_CHANNEL_ID, channelId), EDIT_PLAYLIST_REQUEST_CODE)
        }
    }
}
