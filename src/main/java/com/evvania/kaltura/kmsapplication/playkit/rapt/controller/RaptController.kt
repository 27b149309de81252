/*
 * Drives hotspot overlays and scripted actions for the current node of the rapt data, reacting to
 * calls from the player side. onDataChanged stores the data and node, and clears every shown
 * hotspot when the node changes. Position updates then add or remove hotspot views through
 * mPluginListener. Clicks and media end run only the first listed action. onDataChanged must run
 * before any jump action or hotspot is added, since both read the lateinit mRaptData.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt.controller

import android.content.Context
import android.content.Intent
import com.evvania.kaltura.kmsapplication.data.rapt.Hotspot
import com.evvania.kaltura.kmsapplication.data.rapt.Node
import com.evvania.kaltura.kmsapplication.data.rapt.Payload
import com.evvania.kaltura.kmsapplication.data.rapt.RaptData
import com.evvania.kaltura.kmsapplication.playkit.rapt.IRaptPlayerController
import com.evvania.kaltura.kmsapplication.playkit.rapt.findHotspot
import com.evvania.kaltura.kmsapplication.playkit.rapt.findNode
import com.evvania.kaltura.kmsapplication.utils.Utils
import com.evvania.kaltura.kmsapplication.views.HotspotView

class RaptController(private val mContext: Context?, private val mPluginListener: IRaptPlayerController): IRaptController, HotspotView.OnHotspotClickListener {
    /**
     * Keyed by hotspot id. An entry exists only while the listener has accepted that view, so a
     * missing entry means the hotspot is not on screen.
     */
    private val mHotspotViews: HashMap<String, HotspotView> = HashMap()
    /**
     * Reading this before the first onDataChanged throws UninitializedPropertyAccessException.
     */
    private lateinit var mRaptData: RaptData
    private var mCurrentNode: Node? = null


    override fun onDataChanged(raptData: RaptData, node: Node?) {
        // Views are cleared before the node is replaced, because the position loop only walks the
        // new node's hotspots and would never remove the old node's views.
        if ( mCurrentNode != node) {// when node changed we should remove all hotspot views.
            removeHotspotViews()
        }
        mCurrentNode = node
        mRaptData = raptData
    }

    override fun onHotspotClick(hotspotId: String?) {
        if (hotspotId != null) {
            // The lookup is limited to the current node, so a null node or an unknown id gives
            // null, and handleHotspotClick ignores it.
            val hotspot = mCurrentNode?.findHotspot(hotspotId)
            handleHotspotClick(hotspot)
        }
    }

    private fun handleHotspotClick(hotspot: Hotspot?) {
        val onClick = hotspot?.onClick
        if (onClick != null && onClick.isNotEmpty()) {
            val onclicks = onClick.first() //there are situations where there are multiple onclicks. we actually take just the first one.
            handleActions(onclicks.type, onclicks.payload)
        }
    }

    override fun onMediaEnded() {
        val onEndeds = mCurrentNode?.onEnded
        // A null onEnded list does nothing. An empty list rewinds to 0 and broadcasts a MediaPause
        // intent. Otherwise the first action runs.
        if (onEndeds != null) {
            if (onEndeds.isNotEmpty()) {
                val onended = onEndeds.first() //there are situations where there are multiple onEndeds. we actually take just the first one.
                handleActions(onended.type, onended.payload)
            } else {
                mPluginListener.seekTo(0)
                val intent = Intent().apply {
                    action = "MediaPause"
                }
                mContext?.sendBroadcast(intent)
            }
        }
    }

    private fun handleActions(type: String?, payload: Payload) {
        // A null or unrecognised type matches no branch and does nothing.
        when (type) {
            Action.ACTION_JUMP.type -> {
                // The destination is searched among all nodes of the stored data, not only the
                // current one.
                mPluginListener.switchEntry(mRaptData.nodes.findNode(payload.destination), payload.startFrom)
            }
            Action.ACTION_PAUSE.type -> {
                mPluginListener.pause()
            }
            // Stop is handled exactly like pause here.
            Action.ACTION_STOP.type -> {
                mPluginListener.pause()
            }
            Action.ACTION_OPEN.type -> {
                mPluginListener.openUrl(payload.href)
            }
        }
    }

    override fun onPlaybackPositionChanged(currentPosition:Long, bufferedPosition:Long, duration:Long) {
        mCurrentNode?.let {
            updateHotspotViewIfNeeded(it, currentPosition)
        }
    }

    private fun updateHotspotViewIfNeeded(currNode: Node, currentPosition: Long) {
        val hotspots = currNode.hotspots
        for (hotspot in hotspots) {
            val hotspotId = hotspot.id
            val hotspotView = mHotspotViews[hotspotId]
            // showAt and hideAt are fractions of the duration. For example, with showAt 0.25,
            // hideAt 0.5 and a duration of 40000, the hotspot is shown from 10000 inclusive up to
            // 20000 exclusive.
            val showAt = hotspot.showAt * mPluginListener.getDuration()
            val hideAt = hotspot.hideAt * mPluginListener.getDuration()
            val floatCurrentPosition = currentPosition.toDouble() //for precision
            // A view is added only if none is tracked yet, VR is off and the position lies inside
            // the window.
            if (hotspotView == null && !mPluginListener.isVREnable() && floatCurrentPosition >= showAt && floatCurrentPosition < hideAt) {
                addHotspotView(hotspot)

            } else if ((hotspotView != null && (floatCurrentPosition < showAt || floatCurrentPosition >= hideAt)) || (hotspotView != null && mPluginListener.isVREnable())) {
                removeHotspotView(hotspot)
            }
        }
    }

    private fun addHotspotView(hotspot: Hotspot) {
        // If there is no player view, nothing is stored, so the next position update tries again.
        val playerView = mPluginListener.getPlayerView() ?: return

        val base = hotspot.style?.base
        // Without both style.base and position, the hotspot is never shown.
        if (base != null) {
            hotspot.position?.let {
                val hotspotView = HotspotView.Builder(mContext, hotspot.id, this)
                    .setPlayerView(playerView)
                    .setText(hotspot.name)
                    .setBorderRadius(base.borderRadius)
                    .setBackgroundColor(Utils.parseColor(base.background))
                    .setFontSize(base.fontSize)
                    .setFontWeight(base.fontWeight)
                    .setFontStyle(base.fontStyle)
                    .setTextDecoration(base.textDecoration)
                    .setFontColor(Utils.parseColor(base.color))
                    .setRelativeX(it.left / mRaptData.stageWidth)
                    .setRelativeY(it.top / mRaptData.stageHeight)
                    .setRelativeWidth(it.width / mRaptData.stageWidth)
                    .setRelativeHeight(it.height / mRaptData.stageHeight)
                    .setStageWidth(mRaptData.stageWidth)
                    .setStageHeight(mRaptData.stageHeight)
                    .build()
                // If the listener refuses the view, nothing is stored, and it is rebuilt on the
                // next position update.
                if (mPluginListener.onAddHotspotView(hotspotView)) {
                    mHotspotViews[hotspot.id] = hotspotView
                }
            }
        }

    }

    private fun removeHotspotView(hotspot: Hotspot) {
        // Removing from the map first means the listener is only notified for a view that was
        // actually tracked.
        val hotspotView = mHotspotViews.remove(hotspot.id)
        if (hotspotView != null) mPluginListener.onRemoveHotspotView(hotspotView)
    }

    private fun removeHotspotViews() {
        // iterator.remove drops each entry during the walk without a
        // ConcurrentModificationException, and the map ends empty.
        val iterator: MutableIterator<*> = mHotspotViews.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next() as MutableMap.MutableEntry<*, *>
            val hotspotView = entry.value as HotspotView
            mPluginListener.onRemoveHotspotView(hotspotView)
            iterator.remove()
        }
    }

    //update all hotspot views positions and sizes when orientation is changed.
    override fun onHandleLayoutChanges(lastOrientation: Boolean) {
        // Each tracked view recomputes its own position and size.
        for ((_, value) in mHotspotViews) {
            value.update()
        }
    }

    override fun onDestroy() {
        // This only empties the map. Unlike a node change, it does not call onRemoveHotspotView
        // for each view.
        mHotspotViews.clear()
    }
}
