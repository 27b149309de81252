package com.evvania.kaltura.kmsapplication.views.preview

import com.evvania.kaltura.kmssdk.Models.KMSEntry

/**
 * Lifecycle of a previewable view: init with an entry, then start and stop slice playback.
 */
interface Viewable {

    fun init(entry: KMSEntry)

    fun start()

    fun stop()

    fun isSlicesPlaying() : Boolean

    fun canShow() : Boolean
}
