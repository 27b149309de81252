/*
 * Enumerates action kinds, each carrying the type string that handleActions matches incoming
 * actions against.
 */
package com.evvania.kaltura.kmsapplication.playkit.rapt.controller

enum class Action(val type:String) {
    ACTION_JUMP("project:jump"),
    ACTION_PAUSE("player:pause"),
    ACTION_STOP("project:stop"),
    ACTION_OPEN("browser:open")
}
