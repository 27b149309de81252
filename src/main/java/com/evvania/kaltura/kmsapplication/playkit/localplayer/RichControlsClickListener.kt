/*
 * Callback told when the multi-source control is opened or closed.
 */
package com.evvania.kaltura.kmsapplication.playkit.localplayer

interface RichControlsClickListener {
    fun onMultiSourceClick(isShow : Boolean);
}
