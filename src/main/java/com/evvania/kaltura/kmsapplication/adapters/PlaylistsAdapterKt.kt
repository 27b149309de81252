package com.evvania.kaltura.kmsapplication.adapters

/**
 * Private to this file, so they don't clash with the same names in PlaylistEntryListAdapter.kt.
 */
private const val VIEW_TYPE_PLAYLIST = 0
private const val VIEW_TYPE_HEADER = 1
private const val VIEW_TYPE_PROGRESS = 2
