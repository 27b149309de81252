/*
 * Chooses which media preview inside a scrolling container should play, and starts it. Scroll or
 * page listeners on a ViewPager, RecyclerView or NestedScrollView look up a candidate Viewable
 * through a PreviewProvider. They pass it to onPreviewSelected, which moves the old current
 * preview into the last slot. They then call startPreview, which stops the last preview and starts
 * the current one. These two slots are the only state shared by all the listeners. A RecyclerView
 * listener is removed by passing the listener that attachScrollParent returned to
 * detachScrollParent.
 */
package com.evvania.kaltura.kmsapplication.utils

import android.graphics.Rect
import android.view.ViewGroup

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.evvania.kaltura.kmsapplication.views.preview.IPreviewController
import com.evvania.kaltura.kmsapplication.views.preview.PreviewProvider
import com.evvania.kaltura.kmsapplication.views.preview.Viewable

class PreviewHelper : IPreviewController {
    /**
     * The preview selected most recently; startPreview starts it if it is not already playing.
     */
    private var mCurrentPreviewMediaView: Viewable? = null
    /**
     * The preview that was current before the latest change of selection; startPreview stops it if
     * it is playing.
     */
    private var mLastPreviewMediaView: Viewable? = null

    override fun startPreview() {
        if (mLastPreviewMediaView?.isSlicesPlaying() == true) {
            mLastPreviewMediaView?.stop()
        }
        // Comparing with false leaves a null current preview alone and does not restart one that
        // is already playing.
        if (mCurrentPreviewMediaView?.isSlicesPlaying() == false) {
            mCurrentPreviewMediaView?.start()
        }
    }

    /**
     * Stops both slots without checking whether they play and without clearing them, so a later
     * startPreview resumes the same current preview.
     */
    override fun stopPreview() {
        mLastPreviewMediaView?.stop()
        mCurrentPreviewMediaView?.stop()
    }

    private fun stopPreview(preview: Viewable) {
        if (preview.isSlicesPlaying()) {
            preview.stop()
        }
    }

    internal fun onPreviewSelected(child: Viewable) {
        // Selecting the current preview again leaves the slots unchanged, so startPreview does not
        // stop and then restart that same preview.
        if (child != mCurrentPreviewMediaView) {
            mLastPreviewMediaView = mCurrentPreviewMediaView
            mCurrentPreviewMediaView = child
        }
    }

    override fun ViewPager.attachScrollParent(provider: PreviewProvider) {
        addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val child: Viewable? = provider.getPreviewChild(position)
                if (child != null) {
                    onPreviewSelected(child)
                    startPreview()
                }
            }
        })
    }

    override fun RecyclerView.attachScrollParent(provider: PreviewProvider): RecyclerView.OnScrollListener {
        val mLocalVisibleRect = Rect()
        // The listener keeps the delta from the previous onScrolled call and searches again only
        // when dx or dy differs from it; two consecutive scrolls with dy 12 therefore trigger one
        // search.
        var offsetX = 0
        var offsetY = 0

        val mOnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(parent: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(parent, dx, dy)
                if (offsetX != dx || offsetY != dy) {
                    parent.requestPreview(mLocalVisibleRect, provider)
                    offsetX = dx
                    offsetY = dy
                }
            }
        }
        addOnScrollListener(mOnScrollListener)
        // Returned so the caller can later hand it to detachScrollParent.
        return mOnScrollListener
    }

    override fun detachScrollParent(recyclerView: RecyclerView, scrollListener: RecyclerView.OnScrollListener?) {
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
    }

    fun RecyclerView?.requestPreview(mLocalVisibleRect: Rect, provider: PreviewProvider) {
        if (this == null || layoutManager == null) {
            return
        }
        // Fills the rect with the recycler's on-screen bounds; getMoreVisiblePosition measures
        // every item against this rect.
        getGlobalVisibleRect(mLocalVisibleRect)
        // The recycler must use a LinearLayoutManager or a subclass of it, otherwise this cast
        // throws.
        val layoutManager = layoutManager as LinearLayoutManager
        val child: Viewable? = getFirstVisiblePreview(mLocalVisibleRect, layoutManager, provider)
        if (child != null) {
            onPreviewSelected(child)
            startPreview()
        }
    }

    override fun NestedScrollView.attachScrollParent() {
        val mLocalVisibleRect = Rect()
        setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, _, _, _, _ ->
            if (v != null) {
                v.requestPreview(mLocalVisibleRect)
            }
        })
    }

    fun NestedScrollView.requestPreview(mLocalVisibleRect: Rect) {
        // Only the children of the scroll view's first child are scanned; that child must be a
        // ViewGroup, and if it is null nothing is searched.
        val container = getChildAt(0) as ViewGroup?
        if (container != null) {
            val childCount = container.childCount
            for (i in 0 until childCount + 1) {
                val preview = container.getChildAt(i)
                if (preview != null) {
                    if (preview is PreviewProvider) {
                        val child = preview.getPreviewChild(-1)
                        if (child != null) {
                            // A preview counts as in view when part of it is visible and the
                            // distance from the scroll top to its bottom exceeds two thirds of its
                            // height. With top 0 and bottom 900, scrollY 200 gives 700, which is
                            // more than 600 and passes; scrollY 400 gives 500 and fails.
                            if (preview.getLocalVisibleRect(mLocalVisibleRect) && preview.bottom - scrollY > (preview.bottom - preview.top) / 1.5) {
                                // While its bottom is still below the viewport's lower edge, the
                                // preview is not fully shown, so the next child is tried.
                                if ((scrollY + height) < preview.bottom) {
                                    continue
                                } else if (child.canShow()) {
                                    onPreviewSelected(child)
                                    startPreview()
                                    // The first direct preview that qualifies wins, and no later
                                    // child is examined.
                                    return
                                }
                            } else {
                                // A preview that is mostly out of view is stopped if it is
                                // playing, and the current and last slots are not touched.
                                stopPreview(child)
                            }
                        }
                    } else if (preview is RecyclerView && preview.adapter is PreviewProvider) {
                        // A nested recycler runs its own search with a fresh rect and the loop
                        // then continues, so one pass can select and start several previews in
                        // turn.
                        preview.requestPreview(Rect(), preview.adapter as PreviewProvider)
                    }
                }
            }
        }
    }

    companion object {

        fun getFirstVisiblePreview(mLocalVisibleRect: Rect, layoutManager: LinearLayoutManager?, provider: PreviewProvider?): Viewable? {
            if (layoutManager == null || provider == null) {
                return null
            }
            // With no items, both calls return RecyclerView.NO_POSITION (-1), so the loop runs
            // once and the provider is asked for position -1.
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
            // Each pass looks for the most visible item in the range from i to the last visible
            // item, so every pass narrows the window. With items 3 to 5 visible, pass 3 may pick
            // item 4; if item 4 cannot show, pass 4 searches items 4 and 5.
            for (i in firstVisibleItem..lastVisibleItem) {
                // With exactly two visible items only the first pass runs, so if the more visible
                // item cannot show, the other one is never tried.
                if (i == lastVisibleItem && firstVisibleItem == lastVisibleItem - 1) {
                    break
                }
                val mostVisible = getMoreVisiblePosition(i, lastVisibleItem, mLocalVisibleRect, layoutManager)
                val child: Viewable? = provider.getPreviewChild(mostVisible)
                if (child != null && child.canShow()) {
                    return child
                }
                if (i == lastVisibleItem) {
                    break
                }
            }
            return null
        }

        /**
         * Returns the position whose view shows the largest share of itself inside the recycler's
         * rect, or -1 if no view shows any. Because the comparison is strictly greater, ties keep
         * the lower position.
         */
        private fun getMoreVisiblePosition(firstVisibleItem: Int, lastVisibleItem: Int, mLocalVisibleRect: Rect, layoutManager: LinearLayoutManager): Int {
            var maxVisibleValue = 0
            var maxVisiblePosition = -1
            for (i in firstVisibleItem..lastVisibleItem) {
                val view = layoutManager.findViewByPosition(i)
                var visibleHeight = 0
                if (view != null) {
                    val localVisibleRect = Rect()
                    view.getGlobalVisibleRect(localVisibleRect)
                    visibleHeight = if (layoutManager.orientation == LinearLayoutManager.VERTICAL) {
                        // A view that reaches the container's far edge is measured from its start
                        // to that edge; any other view is measured from the container's start to
                        // its own end. For a container spanning 0 to 1000 and a view 400 high
                        // visible from 800 to 1000, the score is (1000-800)*100/400 = 50.
                        if (localVisibleRect.bottom >= mLocalVisibleRect.bottom) {
                            (mLocalVisibleRect.bottom - localVisibleRect.top) * 100 / view.height
                        } else {
                            (localVisibleRect.bottom - mLocalVisibleRect.top) * 100 / view.height
                        }
                    } else {
                        if (localVisibleRect.right >= mLocalVisibleRect.right) {
                            (mLocalVisibleRect.right - localVisibleRect.left) * 100 / view.width
                        } else {
                            (localVisibleRect.right - mLocalVisibleRect.left) * 100 / view.width
                        }
                    }
                    // A view lying wholly inside the container scores over 100 under the second
                    // formula; a bottom of 700 and a height of 400 give 175. Capping the score at
                    // 100 makes all fully visible views tie.
                    if (visibleHeight > 100) {
                        visibleHeight = 100
                    }
                }
                if (visibleHeight > maxVisibleValue) {
                    maxVisibleValue = visibleHeight
                    maxVisiblePosition = i
                }
                if (i == lastVisibleItem) {
                    break
                }
            }
            return maxVisiblePosition
        }
    }
}
