/*
 * Manages offline downloads of media entries. It starts them through the player's offline manager,
 * reports progress and results through app broadcasts and one progress notification per download,
 * and keeps a saved list of finished downloads. A video download runs through downloadEntry,
 * validation, downloadVideoEntry and prepareAsset, then startAssetDownload. From then until the
 * asset listener or a cancel broadcast removes it, the entry sits in currentDownloads. Completed
 * entries move into downloadedMap, a newest-first map that is loaded lazily from a file named
 * after the server address and user, and that is saved after each change. initialize must run
 * before getInstance, and reset drops the in-memory state so the next access reloads it under a
 * freshly built key.
 */
package com.evvania.kaltura.kmsapplication.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.flurry.android.FlurryAgent
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.tvplayer.KalturaPlayer
import com.kaltura.tvplayer.OVPMediaOptions
import com.kaltura.tvplayer.OfflineManager
import com.evvania.kaltura.kmsapplication.R
import com.evvania.kaltura.kmsapplication.activities.KMSActivity
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSEntry
import com.squareup.picasso.Picasso
import java.io.File
import java.util.regex.Pattern

/**
 * Holds the given context for its whole life and uses it for notifications, preferences,
 * broadcasts and files.
 */
class DownloadManager private constructor(private val context: Context) {

    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val offlineManager = OfflineManager.getInstance(context)

    /**
     * One builder is shared by every download; each notify call overwrites its title, text and
     * progress before building.
     */
    private val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.mipmap.app_icon)
        .setTicker("Downloading")
        .setOngoing(true)
        .setProgress(100, 0, true)

    /**
     * Downloaded entries keyed by entry id, newest first; null until validateDownloadMap loads it
     * and again after reset.
     */
    private var downloadedMap: LinkedHashMap<String, KMSEntry>? = null
    private var downloadMapKey: String? = null

    /**
     * Entries whose asset has been prepared and started, keyed by asset id; only these get
     * progress notifications.
     */
    private val currentDownloads = mutableMapOf<String, KMSEntry>()

    private val assetStateListener = object : OfflineManager.AssetStateListener {
        override fun onAssetDownloadFailed(assetId: String, error: java.lang.Exception) {
            // The entry may already be gone, for example after reset(); the asset is still
            // removed and the failure reported.
            val entry = currentDownloads.remove(assetId)
            offlineManager.removeAsset(assetId)
            entry?.let { deleteDownloadedEntry(context, it) }
            sendDownloadFinishedBroadcast(assetId, DownloadResult.FAIL)

            // Every notification for a download uses the asset id's hash code as its id, so this
            // cancel matches the one posted in showProgress.
            notificationManager.cancel(assetId.hashCode())
        }

        override fun onAssetDownloadComplete(assetId: String) {
            // The list update runs later on the main thread, and the finished broadcast after it,
            // so the rows that receive it find the entry downloaded.
            Handler(Looper.getMainLooper()).post {
                currentDownloads.remove(assetId)?.let { addEntryToDownloads(it) }
                sendDownloadFinishedBroadcast(assetId)
            }

            notificationManager.cancel(assetId.hashCode())
        }

        override fun onAssetDownloadPaused(assetId: String) {
        }

        override fun onAssetDownloadPending(assetId: String) {
        }

        override fun onAssetRemoved(assetId: String) {
        }

        override fun onRegistered(assetId: String, drmStatus: OfflineManager.DrmStatus) {
        }

        override fun onRegisterError(assetId: String, error: java.lang.Exception) {
            Log.e(TAG, "Asset register error : ${error.message ?: "Unknown error"}")
        }

        override fun onStateChanged(assetId: String, assetInfo: OfflineManager.AssetInfo) {
        }
    }

    init {
        createNotificationChannel()
        // The listener is set before start and before the state listener, so progress for resumed
        // downloads is reported as well.
        offlineManager.setDownloadProgressListener { assetId, downloadedBytes, estimatedTotalBytes, _ ->
            // Percentage computed from whole kilobytes
            val progress = ((downloadedBytes / 1000).toDouble() / (estimatedTotalBytes / 1000) * 100 - 1).toInt()
            showProgress(progress, assetId)
        }

        offlineManager.start {
        }

        // The finished broadcast for a completed download is sent from this listener.
        offlineManager.setAssetStateListener(assetStateListener)

        // The download rows ask to stop a download with this broadcast; other apps cannot send it.
        val cancelReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getStringExtra(EXTRA_ENTRY_ID)?.let { cancelDownload(it) }
            }
        }
        Utils.registerAppReceiver(context, cancelReceiver, IntentFilter(BROADCAST_DOWNLOAD_ENTRY_CANCEL))
    }

    /**
     * Ignores ids that are not in progress. The entry is removed before the asset, so progress
     * ticks that are already queued no longer notify.
     */
    private fun cancelDownload(assetId: String) {
        currentDownloads.remove(assetId) ?: return
        offlineManager.removeAsset(assetId)
        notificationManager.cancel(assetId.hashCode())
        sendDownloadFinishedBroadcast(assetId, DownloadResult.CANCEL)
    }

    /**
     * rawValue is used as the preferred video width when tracks are selected.
     */
    enum class Quality(val rawValue: Int, val stringValue: String) {
        P320(320, "320p"),
        P480(480, "480p"),
        P720(720, "720p"),
        P1080(1080, "1080p");

        override fun toString(): String = stringValue

        companion object {
            /**
             * A stored or configured value outside this list gives 1080p, the default quality.
             */
            fun fromString(stringValue: String) = values().firstOrNull { it.stringValue == stringValue } ?: P1080
        }
    }

    /**
     * Selection used when an asset is prepared; the width follows the quality currently chosen by
     * getDownloadQuality.
     */
    private fun getPrefs() = OfflineManager.SelectionPrefs().apply {
        videoBitrate = 600000
        videoWidth = Quality.fromString(getDownloadQuality()).rawValue
        allAudioLanguages = true
        allTextLanguages = true
        allowInefficientCodecs = false
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions post to the builder's
        // channel id without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = context.getString(R.string.player_channel)

            val mChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Download notifications channel"
                enableLights(false)
                enableVibration(false)
                setShowBadge(false)
                setSound(null, null)
            }

            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * The progress broadcast goes out for any asset id, but the notification only while the entry
     * is still in currentDownloads.
     */
    private fun showProgress(progress: Int, assetId: String) {
        val downloadingIntent = Intent().apply {
            action = BROADCAST_DOWNLOAD_ENTRY_PROGRESS
            putExtra(EXTRA_ENTRY_ID, assetId)
            putExtra(EXTRA_DOWNLOAD_PROGRESS, progress)
        }
        context.sendBroadcast(downloadingIntent)

        val entry = currentDownloads[assetId] ?: return

        with(notificationBuilder) {
            setProgress(100, progress, false)
            setContentTitle(entry.name)
            setContentText(String.format("%d%% downloaded", progress))

            notificationManager.notify(assetId.hashCode(), build())
        }
    }

    /**
     * Saves a 400x224 thumbnail to the file named after the entry id. The thumbnail is loaded
     * asynchronously, while the list entry is added at once.
     */
    private fun addEntryToDownloads(entry: KMSEntry) {
        val fileName = "${entry.id}.jpeg"

        val url = KMS.getThumbnailUrl(entry.thumbnailUrl, 400, 224)

        Picasso.with(context).load(url).into(Utils.picassoImageTarget(context, fileName))

        addToDownloadedList(context, entry)
    }

    private fun downloadVideoEntry(entry: KMSEntry) {
        // The partner id and server URL come from the current config and are set on the offline
        // manager before each prepare.
        val partnerId = KMS.getInstance(context).config.partnerId.toInt()
        offlineManager.setKalturaParams(KalturaPlayer.Type.ovp, partnerId)

        offlineManager.setKalturaServerUrl(KMS.getInstance(context).config.serviceUrl)
        val mediaOptions = OVPMediaOptions(entry.id, entry.entryPlayerKs)

        offlineManager.prepareAsset(mediaOptions, getPrefs(), object : OfflineManager.PrepareCallback {
            override fun onPrepared(assetId: String, assetInfo: OfflineManager.AssetInfo, selected: MutableMap<OfflineManager.TrackType, MutableList<OfflineManager.Track>>?) {
                offlineManager.startAssetDownload(assetInfo)
                // The entry is recorded only once preparation succeeds, so a prepare error leaves
                // no trace in currentDownloads.
                currentDownloads[assetId] = entry
            }
            override fun onPrepareError(assetId: String, error: java.lang.Exception) {
                Log.e(TAG, "Prepare error${error.message ?: "Unknown Error"}")
                // This reports with the entry id, while the listener callbacks report with the
                // asset id.
                sendDownloadFinishedBroadcast(entry.id, DownloadResult.FAIL)
            }
        })
    }

    /**
     * Receivers tell the three results apart by the two flags: both false means success.
     */
    private fun sendDownloadFinishedBroadcast(entryId: String, result: DownloadResult = DownloadResult.SUCCESS) {
        Intent().apply {
            action = BROADCAST_DOWNLOAD_ENTRY_FINISHED
            putExtra(EXTRA_ENTRY_ID, entryId)
            putExtra(EXTRA_DOWNLOAD_FAILED, result == DownloadResult.FAIL)
            putExtra(EXTRA_DOWNLOAD_CANCELED, result == DownloadResult.CANCEL)
            context.sendBroadcast(this)
        }
    }

    fun downloadEntry(activity: KMSActivity, entry: KMSEntry) {
        // Media type 2 has no video file to download
        if (entry.mediaType == 2) {
            addEntryToDownloads(entry)

            sendDownloadFinishedBroadcast(entry.id)
        } else {
            DownloadUtils.validateDownload(entry, activity, object : DownloadUtils.OnValidateDownloadListener {
                override fun onValidateDownloadSucceeded() {
                    downloadVideoEntry(entry)
                }

                override fun onValidateDownloadFailed(messageResourceId: Int) {
                    // A failed validation is reported as a cancel, not a failure, and the alert
                    // always shows the Wi-Fi-only message whatever resource id was passed.
                    sendDownloadFinishedBroadcast(entry.id, DownloadResult.CANCEL)
                    Utils.generateAlert(activity, R.string.download_on_wifi_only_message)
                }
            })
        }
    }

    /**
     * Removes the list entry and local files first, then the offline asset.
     */
    fun deleteEntry(entry: KMSEntry) {
        deleteDownloadedEntry(context, entry)
        offlineManager.removeAsset(entry.id)
    }

    enum class DownloadResult {
        SUCCESS,
        FAIL,
        CANCEL,
    }

    /**
     * This reads only the in-memory map and returns false before the map has been loaded.
     */
    fun isDownloaded(id: String) = downloadedMap?.containsKey(id) == true

    /**
     * Asks the offline manager for the asset state rather than checking currentDownloads.
     */
    fun isDownloading(id: String) = offlineManager.getAssetInfo(id)?.state == OfflineManager.AssetDownloadState.started

    fun getEntry(id: String): PKMediaEntry = offlineManager.getLocalPlaybackEntry(id)

    fun getDownloads() = getDownloadList(context)

    /**
     * Puts a new entry first by re-inserting the rest after it, so a LinkedHashMap {a, b} plus c
     * becomes {c, a, b}. An entry that is already present keeps its place, but the list is still
     * saved and the change broadcast.
     */
    private fun addToDownloadedList(context: Context, entry: KMSEntry) {
        validateDownloadMap(context)
        downloadedMap?.let { map ->
            if (!map.containsKey(entry.id)) {
                val newMap = map.clone() as LinkedHashMap<String, KMSEntry>
                map.clear()
                map[entry.id] = entry
                map.putAll(newMap)
            }
            saveDownloadedList(context)
        }
        context.sendBroadcast(Intent("broadcast_download_list_changed"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun validateDownloadMap(context: Context) {
        if (downloadedMap == null) {
            // A missing or unreadable file, or any other stored type, gives an empty map.
            val list = Utils.getObjectFromFile(getDownloadMapKey(context), context) as? LinkedHashMap<String, KMSEntry>
            downloadedMap = list ?: LinkedHashMap()
        }
    }

    private fun deleteDownloadedEntry(context: Context, entry: KMSEntry) {
        // The analytics event is logged even when the entry is not in the list.
        FlurryAgent.logEvent("DELETE DOWNLOADED", HashMap<String, String>().apply { put("entryId", entry.id) })
        validateDownloadMap(context)
        downloadedMap?.let { map ->
            if (map.containsKey(entry.id)) {
                map.remove(entry.id)
            }
            // The mp4 file is deleted for every type except media type 2, while the thumbnail is
            // deleted for every type.
            if (entry.mediaType != 2) {
                File(context.filesDir, "${entry.id}.mp4").delete()
            }
            File(context.filesDir, "${entry.id}.jpeg").delete()
        }
        saveDownloadedList(context)

        Intent().apply {
            action = "broadcast_download_list_changed"
            context.sendBroadcast(this)
        }
    }

    /**
     * Returns the live map, so callers see later additions and removals.
     */
    fun getDownloadingMap(): Map<String, KMSEntry> = currentDownloads

    private fun saveDownloadedList(context: Context) {
        downloadedMap?.let { downloadedMap ->
            Utils.saveObjectToFile(getDownloadMapKey(context), downloadedMap, context)
        }
    }

    private fun getDownloadList(context: Context): ArrayList<KMSEntry>? {
        validateDownloadMap(context)
        return downloadedMap?.let { ArrayList(it.values) }
    }

    /**
     * The key is built once and cached until reset. Every character except letters and spaces is
     * stripped from the server URL, so "a-b.c/1" becomes "abc", and then "_" plus the user id is
     * appended. When no URL is known it returns "" without caching, so the next call tries again.
     */
    private fun getDownloadMapKey(context: Context): String? {
        if (TextUtils.isEmpty(downloadMapKey)) {
            val kmsOriginalUrl = KMS.getInstance(context).kmsOriginalUrl
            val originalUrl = if (TextUtils.isEmpty(kmsOriginalUrl)) Utils.getLastKmsOriginalUrl(context) else kmsOriginalUrl

            if (TextUtils.isEmpty(originalUrl)) return ""

            // The signed-in user's id is preferred; otherwise the last stored user id is used.
            val lastUserId = if (KMS.getInstance(context).userAccess != null) KMS.getInstance(context).userAccess.userId else Utils.getLastUserId(context)
            downloadMapKey = Pattern.compile("[^a-z A-Z]").matcher(originalUrl).replaceAll("") + "_" + lastUserId
        }

        return downloadMapKey
    }

    /**
     * Clears only in-memory state; assets and files stay on disk and the map is reloaded on next
     * use.
     */
    fun reset() {
        currentDownloads.clear()
        downloadMapKey = null
        downloadedMap = null
    }

    /**
     * Resolution order: the stored user choice, then the configured quality, then 1080p.
     */
    fun getDownloadQuality(): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val kmsClientDownloadQuality = KMS.getInstance(context).config?.downloadToGoQuality

        val defaultQuality = if (kmsClientDownloadQuality.isNullOrBlank()) Quality.P1080.toString() else kmsClientDownloadQuality
        return prefs.getString(EXTRA_QUALITY, defaultQuality)!!
    }

    fun setDownloadQuality(quality: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(EXTRA_QUALITY, quality)
            .apply()
    }

    companion object {
        private const val TAG = "DownloadManager"
        private const val CHANNEL_ID = "Download Notification"
        private const val PREFS = "download_prefs"
        private const val EXTRA_QUALITY = "download_quality"

        const val EXTRA_ENTRY_ID = "EntryId"
        const val EXTRA_DOWNLOAD_FAILED = "downloadFailed"
        const val EXTRA_DOWNLOAD_CANCELED = "downloadCanceled"
        const val EXTRA_DOWNLOAD_PROGRESS = "DownloadProgress"
        const val BROADCAST_DOWNLOAD_ENTRY_FINISHED = "com.kaltura.DownloadEntryFinishedBroadcast"
        const val BROADCAST_DOWNLOAD_ENTRY_PROGRESS = "com.kaltura.DownloadEntryProgressBroadcast"
        const val BROADCAST_DOWNLOAD_ENTRY_CANCEL = "com.kaltura.DownloadEntryCancelBroadcast"

        private var instance: DownloadManager? = null

        /**
         * Throws until initialize has run.
         */
        @JvmStatic
        fun getInstance() = instance ?: throw UninitializedPropertyAccessException("You must call initialize first")

        @JvmStatic
        fun initialize(context: Context) {
            instance = DownloadManager(context)
        }

        @JvmStatic
        fun getSupportedQualities() = Quality.values().map { it.toString() }
    }
}
