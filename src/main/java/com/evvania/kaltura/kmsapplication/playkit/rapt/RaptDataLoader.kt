/*
 * Loads the graph data of one entry in two steps: it lists the entry's file assets, then fetches
 * the content of the asset named GRAPH_DATA and parses it with Gson into a RaptDataResponse.
 * awaitDataComponent turns each callback-based controller request into a suspending call, and both
 * steps run in order on the IO dispatcher inside a coroutine started on the main scope. A success
 * is delivered through onRaptDataLoaded on the main thread. A failed request reports
 * onRaptDataFailed and cancels the loader. execute must run first, because the failure path reads
 * mListener.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt

import android.content.Context

import com.google.gson.Gson
import com.kaltura.client.types.FileAsset
import com.evvania.kaltura.kmsapplication.data.rapt.RaptDataResponse
import com.evvania.kaltura.kmssdk.Controllers.KMSRaptController
import com.evvania.kaltura.kmssdk.KMS
import com.evvania.kaltura.kmssdk.Models.KMSEntry

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class RaptDataLoader(val context: Context,
                     val entry: KMSEntry) : IRaptDataTask {

    private object Constants {
        const val GRAPH_DATA_SYSTEM_NAME = "GRAPH_DATA"
    }

    private val mGson: Gson = Gson()
    /**
     * init sets this loader's entry as the current entry on this instance before it takes the RAPT
     * controller from it.
     */
    private val kmsInstance: KMS = KMS.getInstance(context)

    private val mRaptApiController: KMSRaptController

    /**
     * Bridges the controller's listener callbacks to awaitDataComponent: onComplete resumes the
     * suspended request with its result, and onError aborts the whole load.
     */
    interface Callback<T> {
        /**
         * On completion callback
         *
         * @param result the requested object
         */
        fun onComplete(result: T)

        /**
         * On error callback
         */
        fun onError()
    }

    /**
     * Coroutines launched here start on the main thread, so execute calls the listener there, and
     * cancel() cancels this scope.
     */
    private val mUiScope = CoroutineScope(Dispatchers.Main)

    internal lateinit var mListener: RaptDataListener

    init {
        kmsInstance.setCurrentEntry(entry)
        mRaptApiController = kmsInstance.getRaptController()
    }

    /**
     * It is written on the IO dispatcher in getRaptData and read on the main thread only after
     * withContext returns, so it is always set before it is used.
     */
    private lateinit var mRaptDataResponse: RaptDataResponse

    override fun execute(listener: RaptDataListener) {
        mListener = listener

        mUiScope.launch {
            // fetch file assets and then rapt data
            getRaptData()
            // dispatch rapt data to listener
            mListener.onRaptDataLoaded(mRaptDataResponse)
        }
    }

    private suspend fun getRaptData() {
        withContext(Dispatchers.IO) {
            mRaptDataResponse = fetchRaptData(fetchFileAssets())
        }
    }

    private suspend fun fetchFileAssets(): List<FileAsset> {
        return awaitDataComponent { callback ->
            mRaptApiController.getFileAssets(entry, object : KMSRaptController.GetFileAssetsListener {
                override fun onGetFileAssetsComplete(objects: List<FileAsset>) {
                    callback.onComplete(objects)
                }

                override fun onGetFileAssetsFailure() {
                    callback.onError()
                }
            })
        }
    }

    private suspend fun fetchRaptData(fileAssets: List<FileAsset>): RaptDataResponse {
        return awaitDataComponent { callback ->
            if (fileAssets.none { Constants.GRAPH_DATA_SYSTEM_NAME == it.systemName }) {
                callback.onComplete(parseRaptResponse(null))
            } else {
                // Every asset with the matching system name sends a serve request, and the JSON
                // text it returns is parsed on completion.
                for (fileAsset in fileAssets) {
                    if (Constants.GRAPH_DATA_SYSTEM_NAME == fileAsset.systemName) {
                        // rapt file asset has been found, request rapt data
                        mRaptApiController.serveFileAsset(entry,
                                fileAsset.id,
                                object : KMSRaptController.ServeFileAssetListener {
                                    override fun onServeFileAssetComplete(results: String) {
                                        callback.onComplete(parseRaptResponse(results))
                                    }

                                    override fun onServeFileAssetFailure() {
                                        callback.onError()
                                    }
                                })
                    }
                }
            }
        }
    }

    /**
     * A successful parse is marked isRaptEntry = true. Any exception, including flagging the null
     * result that Gson returns for null input, gives RaptDataResponse(false).
     */
    internal fun parseRaptResponse(response: String?): RaptDataResponse {
        return try {
            val raptDataResponse = mGson.fromJson(response, RaptDataResponse::class.java)
            raptDataResponse.isRaptEntry = true
            raptDataResponse
        } catch (e: Exception) {
            RaptDataResponse(false)
        }
    }

    /**
     * Suspends until the callback passed to block fires. Because the call is cancellable,
     * cancelling the scope while it waits also ends it.
     */
    private suspend fun <R> awaitDataComponent(block: (Callback<R>) -> Unit): R =
            suspendCancellableCoroutine { continuation ->
                block(object : Callback<R> {
                    override fun onComplete(result: R) = continuation.resume(result)
                    override fun onError() {
                        // dispatch listener to ui thread for failed request
                        GlobalScope.launch(Dispatchers.Main) {
                            mListener.onRaptDataFailed()
                        }
                        // Cancelling the continuation ends the waiting request with cancellation,
                        // and cancelling the loader stops execute's coroutine, so onRaptDataLoaded
                        // is never called after a failure.
                        continuation.cancel()
                        this@RaptDataLoader.cancel()
                    }
                })
            }

    /**
     * Cancels every coroutine started by execute, including a request in flight, and the scope
     * stays cancelled afterwards.
     */
    override fun cancel() {
        mUiScope.cancel()
    }
}
