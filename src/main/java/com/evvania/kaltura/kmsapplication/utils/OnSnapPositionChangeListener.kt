/*
 * Declares a single callback that receives a snap position as an integer.
 */
package com.evvania.kaltura.kmsapplication.utils

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
