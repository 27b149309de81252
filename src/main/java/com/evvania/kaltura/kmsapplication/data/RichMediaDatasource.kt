/*
 * Starts a background fetch of one entry's cue points and media sources through
 * FetchCuePointsAndMultiSourcesTask. It uses the client from KMS.getInstance with the given ks.
 */
package com.evvania.kaltura.kmsapplication.data

import android.content.Context
import android.os.AsyncTask
import com.kaltura.client.Client
import com.evvania.kaltura.kmsapplication.tasks.FetchCuePointsAndMultiSourcesTask
import com.evvania.kaltura.kmssdk.KMS

class RichMediaDatasource(context: Context, private val entryId: String, private val isLiveEntry: Boolean, private val thumbnailUrl: String, ks: String) {

    private val mClient: Client = KMS.getInstance(context).client

    /**
     * The ks is set on the client during construction, so it is in place before any fetch runs.
     */
    init {
        mClient.ks = ks
    }

    /**
     * The completion also receives entryId, so a caller can match results to the entry. Either
     * result may be null.
     */
    fun getRichMediaContent(completion: (RichMediaContentData?, String, HotspotContentData?) -> Unit) {

        try {
            FetchCuePointsAndMultiSourcesTask(mClient, entryId, isLiveEntry, thumbnailUrl) { richMediaContentData, hotspotContentData ->
                completion(richMediaContentData, entryId, hotspotContentData)
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } catch (e: Exception) { }
    }

}
