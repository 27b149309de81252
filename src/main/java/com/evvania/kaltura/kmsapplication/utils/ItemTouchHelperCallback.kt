/*
 * Drives a RecyclerView's ItemTouchHelper: enable() switches long-press drag and swipe on or off,
 * and getMovementFlags and canDropOver allow only rows whose holder passes canDrag. Each onMove
 * step asks the callback to move the row and sets mState to DRAG once a step succeeds. clearView
 * runs when the gesture ends, reports at most one DRAG, and then resets the state. onSwiped
 * reports the dismissal and SWIPE straight away.
 */
package com.evvania.kaltura.kmsapplication.utils

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.evvania.kaltura.kmsapplication.adapters.PlaylistEntryListAdapter

/**
 * Drags and swipes the rows that are PlaylistEntryListAdapter.Draggable and can drag, and hands
 * the moves to the adapter. A drag is reported once, when the row is dropped after moving.
 */
class ItemTouchHelperCallback(private val callback: OnItemTouchCallback?) : ItemTouchHelper.Callback() {

    enum class MovementState {
        NONE,
        SWIPE,
        DRAG
    }

    /**
     * Both gestures start off, so no row moves until enable() is called.
     */
    private var mDragEnabled = false
    private var mSwipeEnabled = false
    private var mState = MovementState.NONE

    fun enable(drag: Boolean, swipe: Boolean) {
        mDragEnabled = drag
        mSwipeEnabled = swipe
    }

    override fun isLongPressDragEnabled() = mDragEnabled

    override fun isItemViewSwipeEnabled() = mSwipeEnabled

    /**
     * Zero flags block both gestures; any other row moves up or down and swipes toward start or
     * end.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (canDrag(viewHolder)) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END) else 0

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = canDrag(target)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A null callback counts as a refusal. A refused step leaves mState unchanged and tells
        // ItemTouchHelper that the row did not move.
        val moved = callback?.onItemMove(viewHolder.adapterPosition, target.adapterPosition) == true
        if (moved) mState = MovementState.DRAG
        return moved
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        callback?.onItemDismiss(viewHolder.adapterPosition)
        callback?.onItemMoved(MovementState.SWIPE)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (mState == MovementState.DRAG) callback?.onItemMoved(MovementState.DRAG)
        // Resetting here stops the clearView of a later swipe from reporting a drag.
        mState = MovementState.NONE
    }

    private fun canDrag(viewHolder: RecyclerView.ViewHolder) = (viewHolder as? PlaylistEntryListAdapter.Draggable)?.canDrag() == true
}
