/*
 * Callbacks for dismissing an item, moving one between positions, and reporting movement state.
 */
package com.evvania.kaltura.kmsapplication.utils

interface OnItemTouchCallback {
    fun onItemDismiss(position: Int)
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemMoved(state: ItemTouchHelperCallback.MovementState)
}
