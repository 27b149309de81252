/*
 * Contract for hooking scrolling containers to preview playback and starting or stopping previews.
 * The RecyclerView hook returns its scroll listener so the caller can later hand it to
 * detachScrollParent.
 */
package com.evvania.kaltura.kmsapplication.views.preview

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

interface IPreviewController {
    fun RecyclerView.attachScrollParent(provider: PreviewProvider): RecyclerView.OnScrollListener
    fun ViewPager.attachScrollParent(provider: PreviewProvider)
    fun NestedScrollView.attachScrollParent()
    fun detachScrollParent(recyclerView: RecyclerView, scrollListener: RecyclerView.OnScrollListener?)
    fun startPreview()
    fun stopPreview()
}
