package com.evvania.kaltura.kmsapplication.views.preview

/**
 * Lets a controller look up the previewable child at a position, or null if there is none.
 */
interface PreviewProvider {

    fun getPreviewChild(position: Int) : Viewable?
}
