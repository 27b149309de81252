/*
 * Loads three kinds of data for one entry through the Kaltura client's executor: hotspot
 * annotations, thumb cue points with their image URLs, and child media entries used as extra
 * sources. doInBackground queues the three list requests and then blocks on a three-count latch.
 * Each request's completion writes one of the shared list fields and counts the latch down once.
 * Thumb cue points may fan out into one URL request per cue, guarded by a second latch. For live
 * entries, one more request rewrites start times before the count. onPostExecute then wraps the
 * fields into rich-media and hotspot data, adds the entry itself as a source, and passes both to
 * the callback.
 */
package com.evvania.kaltura.kmsapplication.tasks

import android.os.AsyncTask
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.kaltura.client.APIOkRequestsExecutor
import com.kaltura.client.Client
import com.kaltura.client.enums.ThumbCuePointSubType
import com.kaltura.client.services.BaseEntryService
import com.kaltura.client.services.CuePointService
import com.kaltura.client.services.ThumbAssetService
import com.kaltura.client.types.Annotation
import com.kaltura.client.types.AnnotationFilter
import com.kaltura.client.types.BaseEntry
import com.kaltura.client.types.BaseEntryFilter
import com.kaltura.client.types.LiveStreamEntry
import com.kaltura.client.types.MediaEntry
import com.kaltura.client.types.ThumbCuePoint
import com.kaltura.client.types.ThumbCuePointFilter
import com.evvania.kaltura.kmsapplication.data.HotspotContentData
import com.evvania.kaltura.kmsapplication.data.RichMediaContentData
import com.evvania.kaltura.kmsapplication.data.RichMediaSourceData
import com.evvania.kaltura.kmsapplication.data.ThumbExpandedCuePointData
import com.evvania.kaltura.kmsapplication.data.hotspot.HotspotCuePointData
import com.evvania.kaltura.kmsapplication.data.hotspot.HotspotPartnerData
import java.util.Collections
import java.util.concurrent.CountDownLatch

/**
 * thumbnailUrl serves two roles: it is the base for generated chapter thumbnails and the thumbnail
 * of the entry's own source. The completion gets null for any part that has no data.
 */
class FetchCuePointsAndMultiSourcesTask(
    private val client: Client, private val entryId: String, private val isLiveEntry: Boolean,
    private val thumbnailUrl: String, private val completion:(RichMediaContentData?, HotspotContentData?) -> Unit) : AsyncTask<Void, Void, Boolean>() {
    // Members
    private val mExecutor = APIOkRequestsExecutor.getExecutor()
    /**
     * Both sizes go into the path of every chapter thumbnail URL built by
     * buildChapterThumbnailUrl.
     */
    private val mMaxThumbnailHeight: Int = 300
    private val mMaxThumbnailWidth: Int = 540
    /**
     * Written on an executor thread by a request completion and read in onPostExecute only after
     * the latch has reached zero.
     */
    private var multipleSources: List<RichMediaSourceData> = emptyList()
    internal var thumbExpandedCuepoints: List<ThumbExpandedCuePointData> = emptyList()
    private var hotspotCuePoints: List<HotspotCuePointData> = emptyList()

    // Thread Synchronization: one count each for hotspots, cue points and multiple sources
    internal val mDoneSignal: CountDownLatch = CountDownLatch(3)

    /**
     * Each fetch has its own try, so an exception while building one request still lets the other
     * two be queued.
     */
    override fun doInBackground(vararg params: Void?): Boolean {
        try {
            fetchHotspotCuePoints()
        } catch (e: Exception){
            e.printStackTrace()
        }

        try {
            fetchCuePoints()
        } catch (e: Exception){
            e.printStackTrace()
        }

        try {
            fetchMultipleSources()
        } catch (e: Exception){
            e.printStackTrace()
        }

        try{
            // Waits until all three completions have counted down, in whatever order they arrive;
            // an interrupt makes the result false.
            mDoneSignal.await()
        } catch (e: Exception){
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Lists the annotations on this entry whose tags match "hotspots" and turns each into
     * HotspotCuePointData.
     */
    private fun fetchHotspotCuePoints(){
        val cuePointFilter = AnnotationFilter()

        cuePointFilter.entryIdIn(entryId)
        cuePointFilter.tagsLike("hotspots")

        val actionListCues = CuePointService.list(cuePointFilter)

        actionListCues.setCompletion {
            val hotspotCuePoints = it?.results?.objects

            // A null or empty response leaves the field empty, but the latch is still counted down
            // below.
            if(hotspotCuePoints != null && hotspotCuePoints.size > 0){
                val hotspotCuePointList: ArrayList<HotspotCuePointData> = arrayListOf()

                val gson = Gson()

                for(hotspotCuePoint in hotspotCuePoints as List<Annotation>){

                    hotspotCuePointList.add(
                        HotspotCuePointData(
                            hotspotCuePoint.id,
                            hotspotCuePoint.entryId,
                            hotspotCuePoint.startTime,
                            hotspotCuePoint.endTime,
                            hotspotCuePoint.text,
                            // Partner data that is no valid JSON leaves this hotspot without details.
                            try { gson.fromJson(hotspotCuePoint.partnerData, HotspotPartnerData::class.java) } catch (e: JsonParseException) { null })
                    )
                }

                this.hotspotCuePoints = hotspotCuePointList
            }

            mDoneSignal.countDown()
        }

        mExecutor.queue(actionListCues.build(client))
    }

    /**
     * Lists the entries whose parent is this entry; results that are not MediaEntry, or that have
     * a null id, are dropped.
     */
    private fun fetchMultipleSources(){
        val mediaEntryFilter = BaseEntryFilter()

        mediaEntryFilter.parentEntryIdEqual(entryId)

        val multipleMediaEntriesListRequestBuilder = BaseEntryService.list(mediaEntryFilter)

        multipleMediaEntriesListRequestBuilder.setCompletion {
            val multipleMediaEntries: List<BaseEntry>? = it?.results?.objects

            if(multipleMediaEntries != null && multipleMediaEntries.size > 0){
                val arrayMultipleSources = multipleMediaEntries.filterIsInstance<MediaEntry>()
                val multipleSources = arrayListOf<RichMediaSourceData>()

                for(multipleSource in arrayMultipleSources){
                    if(multipleSource.id != null){
                        multipleSources.add(
                            RichMediaSourceData(multipleSource.id, multipleSource.thumbnailUrl)
                        )
                    }
                }

                this.multipleSources = multipleSources
            }

            mDoneSignal.countDown()
        }

        mExecutor.queue(multipleMediaEntriesListRequestBuilder.build(client))
    }

    /**
     * Latch sizing works because every cue counts thumbAssetsCount down exactly once, either
     * directly or in fetchThumbAssetUrl's completion. Example: with 3 cues, 2 of them with assets
     * and one of those URLs coming back null, the list ends with 2 entries and the latch still
     * reaches zero.
     */
    private fun fetchCuePoints(){
        val cuePointFilter = ThumbCuePointFilter()
        cuePointFilter.entryIdIn(entryId)

        val actionListCues = CuePointService.list(cuePointFilter)

        actionListCues.setCompletion {
            val cuepoints = it?.results?.objects

            if(cuepoints != null && cuepoints.size > 0){
                val thumbnailCuePSize = cuepoints.size
                // Thumb URL completions add from their own threads.
                val tempCues = Collections.synchronizedList(ArrayList<ThumbExpandedCuePointData>(thumbnailCuePSize))
                val thumbAssetsCount = CountDownLatch(thumbnailCuePSize)

                for(cuePoint in cuepoints){
                    val thumbCuePoint = cuePoint as ThumbCuePoint

                    if(thumbCuePoint.description != null) {

                        // Only &quot; is unescaped; other entities stay as they are.
                        val cleanHtmlDescription =
                            thumbCuePoint.description?.replace("&quot;", "\"")

                        thumbCuePoint.description = cleanHtmlDescription
                    }

                    if(thumbCuePoint.assetId != null){
                        fetchThumbAssetUrl(thumbCuePoint, thumbAssetsCount) {thumbAssetUrl ->
                            tempCues.add(
                                ThumbExpandedCuePointData(thumbCuePoint, thumbAssetUrl)
                            )
                        }
                    } else {
                        // A cue without an asset gets a frame of the video at its start time; a
                        // null start time gives an empty URL.
                        val chapterThumbUrl =  if(thumbCuePoint.startTime != null) { buildChapterThumbnailUrl(thumbCuePoint.startTime) } else {""}
                        tempCues.add(
                            ThumbExpandedCuePointData(thumbCuePoint, chapterThumbUrl)
                        )
                        thumbAssetsCount.countDown()
                    }
                }

                // Entries arrive in the order the URL completions finish, so the list is only
                // sorted after the wait.
                this.thumbExpandedCuepoints = tempCues
                // Holds this completion until every URL request has counted down, so the URL
                // completions must be able to run while it waits.
                thumbAssetsCount.await()
            }

            // Live cue points need start times relative to the first broadcast, which come from
            // one more request. The sort, the numbering and the outer count-down therefore run in
            // that request's completion.
            if(isLiveEntry){
                calculateLiveCuepointsStartTime(thumbExpandedCuepoints) {
                    this.thumbExpandedCuepoints = sortCuePointsByStartTime(thumbExpandedCuepoints)
                    configureCuePointsTypeNumbers(this.thumbExpandedCuepoints)
                    mDoneSignal.countDown()
                }
            } else {
                this.thumbExpandedCuepoints = sortCuePointsByStartTime(thumbExpandedCuepoints)
                configureCuePointsTypeNumbers(this.thumbExpandedCuepoints)
                mDoneSignal.countDown()
            }
        }

        mExecutor.queue(actionListCues.build(client))
    }

    /**
     * Each start time becomes (createdAt - firstBroadcast) * 1000, the scale that
     * buildChapterThumbnailUrl divides back out. For example, createdAt 1000 with firstBroadcast
     * 940 gives 60000.
     */
    private fun calculateLiveCuepointsStartTime(thumbExpandedCuepoints: List<ThumbExpandedCuePointData>, completion: () -> Unit) {
        val liveEntryGetRequestBuilder = BaseEntryService.get(entryId)

        liveEntryGetRequestBuilder.setCompletion {
            val liveEntry: BaseEntry? = it?.results
            if (liveEntry != null) {
                val firstBroadcastTime = (liveEntry as LiveStreamEntry).firstBroadcast
                // map is used only for its side effect on each cue point, and its result is
                // discarded.
                thumbExpandedCuepoints.filterNotNull()
                    .map { it.thumbCuePoint.startTime = (it.thumbCuePoint.createdAt - firstBroadcastTime) * 1000 }
            }
            // A failed request keeps the cue points' own start times.
            completion()
        }
        mExecutor.queue(liveEntryGetRequestBuilder.build(client))
    }

    /**
     * Chapters are numbered 1, 2, 3, and every other cue is numbered after the preceding chapter.
     * For example, CHAPTER, slide, slide, CHAPTER, slide gives "1", "1.1", "1.2", "2", "2.1",
     * while cues before any chapter get "0.1", "0.2". The list must already be sorted by start
     * time.
     */
    internal fun configureCuePointsTypeNumbers(cuepoints: List<ThumbExpandedCuePointData>){
        var mainIndex: Int? = 1
        var expandedIndex: Int? = 1

        for(cuepoint in cuepoints){
            if(cuepoint.thumbCuePoint.subType == ThumbCuePointSubType.CHAPTER){
                cuepoint.cuepointTypeRelatedNumberString = mainIndex.toString()
                mainIndex = mainIndex?.inc()
                expandedIndex = 1
            } else {
                cuepoint.cuepointTypeRelatedNumberString = "${mainIndex?.dec()}.$expandedIndex"
                expandedIndex = expandedIndex?.inc()
            }
        }
    }

    /**
     * A null or empty input gives an empty list. compareBy orders null start times before all
     * others.
     */
    internal fun sortCuePointsByStartTime(cuePoints: List<ThumbExpandedCuePointData>?): List<ThumbExpandedCuePointData> {
        if (cuePoints != null && !cuePoints.isEmpty()) {
            return cuePoints.filterNotNull().sortedWith(compareBy<ThumbExpandedCuePointData> { it.thumbCuePoint.startTime })
        }

        return emptyList()
    }

    /**
     * vid_sec uses integer division, so a seekTime of 12500 gives vid_sec/12.
     */
    private fun buildChapterThumbnailUrl(seekTime: Int): String{
        return "${thumbnailUrl}/width/${mMaxThumbnailWidth}/height/${mMaxThumbnailHeight}/vid_sec/${seekTime/1000}"
    }

    /**
     * The completion runs only for a non-null URL, while the latch is counted down in both cases,
     * so a failed lookup drops that cue.
     */
    private fun fetchThumbAssetUrl(cuePoint: ThumbCuePoint, thumbAssetsCount: CountDownLatch, completion: (String) -> Unit){
        val getUrlRequestBuilder = ThumbAssetService.getUrl(cuePoint.assetId)

        getUrlRequestBuilder.setCompletion {
            val thumbUrl: String? = it?.results
            if(thumbUrl != null){
                completion(thumbUrl)
            }
            thumbAssetsCount.countDown()
        }

        mExecutor.queue(getUrlRequestBuilder.build(client))
    }

    /**
     * Runs after doInBackground returns and builds its output from the fields, not from result.
     */
    override fun onPostExecute(result: Boolean?) {
        super.onPostExecute(result)

        val richMediaData: RichMediaContentData? =
            if(thumbExpandedCuepoints.isEmpty() && multipleSources.isEmpty()){
                null
            } else {
                // The entry itself is appended after its children. With no children, it is the
                // only source, and the data is still built when cue points exist.
                if(!multipleSources.isEmpty()) {
                    val tempSources = multipleSources.toMutableList()

                    tempSources.add(
                        RichMediaSourceData(entryId, thumbnailUrl)
                    )

                    multipleSources = tempSources
                } else {
                    multipleSources = listOf(
                        RichMediaSourceData(entryId, thumbnailUrl)
                    )
                }

                RichMediaContentData(multipleSources, thumbExpandedCuepoints)
            }
        
        // Hotspot data is built independently of the rich-media data, so either one can be null on
        // its own.
        val hotspotData = if(hotspotCuePoints.isEmpty()){
            null
        } else {
            HotspotContentData(hotspotCuePoints)
        }

        completion(richMediaData, hotspotData)
    }
}
