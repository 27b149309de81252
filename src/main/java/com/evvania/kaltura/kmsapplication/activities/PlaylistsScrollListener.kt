/*
 * Pages the playlists list: when EndlessRecyclerOnScrollListener calls onLoadMore, it asks
 * PlaylistsActivity to load that page number.
 */
package com.evvania.kaltura.kmsapplication.activities

import androidx.recyclerview.widget.LinearLayoutManager

import com.evvania.kaltura.kmsapplication.listeners.EndlessRecyclerOnScrollListener

class PlaylistsScrollListener(private val playlistLayoutManager: LinearLayoutManager, private val activity: PlaylistsActivity): EndlessRecyclerOnScrollListener(playlistLayoutManager){
    override fun onLoadMore(currentPage: Int) {
        activity.loadPlaylists(currentPage)
    }
}
