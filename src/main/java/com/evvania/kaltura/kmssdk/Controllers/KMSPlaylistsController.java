/*
 * Builds KMS playlist request URLs from the instance URL, the caller's ids and query parameters,
 * sends them through the inherited executeUrl with GET, PUT, POST or DELETE, and turns each JSON
 * reply into a KMSPlaylist or KMSPlaylistList for a caller-supplied listener. Every public call is
 * asynchronous: it returns once the request is handed to executeUrl, and the outcome reaches the
 * listener's completed or failed callback. Failure callbacks carry no detail, since the
 * VolleyError is dropped. The path constants are String.format templates, so the order of the %s
 * placeholders must match the order of the arguments passed to them.
 */
package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist;
import com.evvania.kaltura.kmssdk.Models.KMSUrlParamsBuilder;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSPlaylistList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class KMSPlaylistsController extends KMSBaseController {


    /**
     * Log tag for every request URL this controller writes to logcat.
     */
    private static final String PLAYLISTS_CONTROLLER_TAG = "PLAYLISTS";

    private final String PATH_KMSAPI_PLAYLISTS = "/kmsapi/playlists/";
    private final String PATH_KMSAPI_MY_PLAYLISTS = "/kmsapi/playlists/myPlaylists";
    /**
     * Placeholders in order: name, description, tags, entries; createPlaylist URL-encodes the
     * first three and inserts entries exactly as given, so callers must pass it already formatted.
     */
    private final String PATH_KMSAPI_CREATE_PLAYLIST = "/kmsapi/playlists/create?name=%s&description=%s&tags=%s&entries=%s";
    /**
     * Both update templates take playlistId first; this one names the entry list parameter
     * entriesId, while the channel variant below names it entries and adds channelId last.
     */
    private final String PATH_KMSAPI_UPDATE_PLAYLIST = "/kmsapi/playlists/update?playlistId=%s&name=%s&description=%s&tags=%s&entriesId=%s";
    private final String PATH_KMSAPI_UPDATE_CHANNEL_PLAYLIST = "/kmsapi/playlists/update?playlistId=%s&name=%s&description=%s&tags=%s&entries=%s&channelId=%s";
    private final String PATH_KMSAPI_DELETE_PLAYLIST = "/kmsapi/playlists/delete?id=%s";
    private final String PATH_KMSAPI_ADD_ENTRY_TO_PLAYLIST = "/kmsapi/playlists/add?playlistId=%s&entryId=%s";

    public KMSPlaylistsController(Context context, String kmsInstanceURL, String sessionCookie) {
        super(context, kmsInstanceURL, sessionCookie);
    }

    //Get playlist
    public void getPlaylist(String playlistId, KMSUrlParamsBuilder kmsUrlParamsBuilder, final OnGetPlaylistListener listener) {

        // The id is appended as a path segment, and the builder's params follow it, e.g. id
        // "1_abc" gives <instance>/kmsapi/playlists/1_abc followed by the params; the builder is
        // dereferenced, so it must not be null.
        String url = mKmsInstanceURL + PATH_KMSAPI_PLAYLISTS + playlistId + kmsUrlParamsBuilder.getUrlParams();

        executeUrl(url, Request.Method.GET, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                // The whole reply is parsed into a fresh playlist before the listener sees it; the
                // listener is called without a null check, so callers must always pass one.
                KMSPlaylist playlist = new KMSPlaylist();
                playlist.initWithJson(jsonObject);
                listener.onGetPlaylistCompleted(playlist);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onGetPlaylistFailed();
            }

        });

    }

    //Get playlist list
    public void getPlaylistsList(final OnGetPlaylistListListener listener, KMSFilter filters) {

        // Same base path as getPlaylist but with no id, so only the filter parameters decide which
        // playlists the server returns.
        String url = mKmsInstanceURL + PATH_KMSAPI_PLAYLISTS + filters.getUrlParams();
        Log.d(PLAYLISTS_CONTROLLER_TAG, url);

        executeUrl(url, Request.Method.GET, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSPlaylistList playlist = new KMSPlaylistList();
                playlist.initWithJson(jsonObject);

                listener.onGetPlaylistListCompleted(playlist);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onGetPlaylistListFailed();
            }

        });
    }

    public void getMyPlaylists(KMSFilter filters, final OnGetMyPlaylistsListener listener) {
        String url = mKmsInstanceURL + PATH_KMSAPI_MY_PLAYLISTS + filters.getUrlParams();
        Log.d(PLAYLISTS_CONTROLLER_TAG, url);
        executeUrl(url, Request.Method.GET, new OnHttpRequestListener() {
            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSPlaylistList kmsPlaylistList = new KMSPlaylistList();
                kmsPlaylistList.initWithJson(jsonObject);
                // The total count is read from the parsed list and passed separately, so a paging
                // caller can compare it with the number of items received.
                listener.onGetMyPlaylistsCompleted(kmsPlaylistList, kmsPlaylistList.getTotalCount());
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onGetMyPlaylistsFailed();
            }
        });
    }

    //Add playlist; the texts are URL-encoded, as a raw space or '&' would cut the request
    public void createPlaylist(String name, String channelId, String description, String tags, String entries, final OnCreatePlaylistListener listener) {

        // The instance URL is joined into the format string itself, so it must not contain a '%'
        // character, or String.format reads it as a format specifier.
        String url = String.format(mKmsInstanceURL + PATH_KMSAPI_CREATE_PLAYLIST, Uri.encode(name), Uri.encode(description), Uri.encode(tags), entries);
        // StringUtils.isEmpty treats null and "" alike, so channelId is appended only when it has
        // at least one character.
        if (!StringUtils.isEmpty(channelId)) {
            url += String.format("&channelId=%s", channelId);
        }
        Log.d(PLAYLISTS_CONTROLLER_TAG, url);
        executeUrl(url, Request.Method.PUT, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSPlaylist playlist = new KMSPlaylist();
                playlist.initWithJson(jsonObject);

                listener.onCreatePlaylistCompleted(playlist);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onCreatePlaylistFailed();
            }

        });
    }

    //Update playlist
    public void updatePlaylist(String playlistId, String name, String description, String tags, String entries, final OnUpdatePlaylistListener listener) {
        // A null channelId makes the overload below choose the template without a channelId
        // parameter.
        updatePlaylist(playlistId, name, description, tags, entries, null, listener);
    }

    public void updatePlaylist(String playlistId, String name, String description, String tags, String entries, String channelId, final OnUpdatePlaylistListener listener) {

        String url = "";
        // A blank or whitespace-only channelId counts as absent here because of the trim;
        // createPlaylist and deletePlaylist test with isEmpty and would append "   ".
        if (channelId != null && !channelId.trim().isEmpty()){
            url = String.format(mKmsInstanceURL + PATH_KMSAPI_UPDATE_CHANNEL_PLAYLIST, playlistId, Uri.encode(name), Uri.encode(description), Uri.encode(tags), entries, channelId);
        } else {
            url = String.format(mKmsInstanceURL + PATH_KMSAPI_UPDATE_PLAYLIST, playlistId, Uri.encode(name), Uri.encode(description), Uri.encode(tags), entries);
        }
        Log.d(PLAYLISTS_CONTROLLER_TAG, url);
        executeUrl(url, Request.Method.POST, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                // Update and delete accept a null listener, allowing fire-and-forget calls; the
                // other operations require one.
                if (listener != null) {
                    listener.onUpdatePlaylistCompleted();
                }
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                if (listener != null) {
                    listener.onUpdatePlaylistFailed();
                }
            }

        });
    }

    //Delete playlist
    public void deletePlaylist(String playlistId, final OnDeletePlaylistListener listener) {
        deletePlaylist(playlistId, null, listener);
    }

    public void deletePlaylist(String playlistId, String channelId,final OnDeletePlaylistListener listener) {

        // Example: playlistId "p1" with channelId "c9" gives
        // <instance>/kmsapi/playlists/delete?id=p1&channelId=c9.
        String url = String.format(mKmsInstanceURL + PATH_KMSAPI_DELETE_PLAYLIST, playlistId);
        if (!StringUtils.isEmpty(channelId)) {
            url += String.format("&channelId=%s", channelId);
        }

        Log.d(PLAYLISTS_CONTROLLER_TAG, url);
        executeUrl(url, Request.Method.DELETE, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                if (listener != null) {
                    listener.onDeletePlaylistCompleted();
                }
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                if (listener != null) {
                    listener.onDeletePlaylistFailed();
                }
            }

        });
    }

    //Add entry to playlist
    public void addEntry(String playlistId, String entryId, final OnAddEntryListener listener) {

        // Both ids are inserted without URL encoding, so they must already be safe to place in a
        // query string.
        String url = String.format(mKmsInstanceURL + PATH_KMSAPI_ADD_ENTRY_TO_PLAYLIST, playlistId, entryId);

        Log.d(PLAYLISTS_CONTROLLER_TAG, url);
        executeUrl(url, Request.Method.POST, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                // The listener is dereferenced directly, so callers must pass a non-null one.
                listener.onAddEntryCompleted();
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onAddEntryFailed();
            }

        });
    }

    //Listeners
    public interface OnGetPlaylistListener {
        void onGetPlaylistCompleted(KMSPlaylist playlist);

        void onGetPlaylistFailed();
    }

    public interface OnGetPlaylistListListener {
        void onGetPlaylistListCompleted(KMSPlaylistList playlist);

        void onGetPlaylistListFailed();
    }

    public interface OnGetMyPlaylistsListener {
        void onGetMyPlaylistsCompleted(KMSPlaylistList kmsPlaylistList, int totalCount);

        void onGetMyPlaylistsFailed();
    }

    public interface OnCreatePlaylistListener {
        void onCreatePlaylistCompleted(KMSPlaylist playlist);

        void onCreatePlaylistFailed();
    }

    public interface OnUpdatePlaylistListener {
        void onUpdatePlaylistCompleted();

        void onUpdatePlaylistFailed();
    }

    public interface OnDeletePlaylistListener {
        void onDeletePlaylistCompleted();

        void onDeletePlaylistFailed();
    }

    public interface OnAddEntryListener {
        void onAddEntryCompleted();

        void onAddEntryFailed();
    }

}
