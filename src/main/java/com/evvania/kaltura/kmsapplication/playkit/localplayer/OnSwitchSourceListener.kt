package com.evvania.kaltura.kmsapplication.playkit.localplayer

import com.evvania.kaltura.kmssdk.Models.KMSEntry

/**
 * Told how a switch to another source ended; success carries the entry now playing.
 */
interface OnSwitchSourceListener {
    fun onSwitchSourceSuccess(entry: KMSEntry)

    fun onSwitchSourceFailure()
}
