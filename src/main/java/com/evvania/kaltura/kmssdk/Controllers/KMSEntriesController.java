/*
 * Calls the portal's entry endpoints for single entries, live status, uploads, several entry lists
 * and the watch-later list. Each public method builds an address from the instance URL, a path
 * constant and, for lists, the filter's query string. It then passes that address to the base
 * class's executeUrl with a callback that parses the JSON reply into model objects. All list
 * methods share getEntryList, so they parse and fail alike, while single-entry reads and uploads
 * report whether a failure was a 401 or 403 answer. Only getEntry refreshes the shared
 * KMSGlobalEntriesList.
 */
package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSGlobalEntriesList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import org.json.JSONObject;

import java.io.File;

public class KMSEntriesController extends KMSBaseController {

    /**
     * Ends with a slash, so the entry id follows it directly: the base address, then
     * /kmsapi/entries/, then the id, then the filter's query string or /isLive.
     */
    private static final String PATH_KMSAPI_ENTRIES = "/kmsapi/entries/";
    private static final String PATH_KMSAPI_MY_SUBSCRIPTIONS = "/kmsapi/entries/mySubscriptions";
    private static final String PATH_IS_LIVE = "/isLive";
    /**
     * Three %s slots, filled in uploadEntry in the order title, file name, disclaimer flag.
     */
    private static final String PATH_KMSAPI_UPLOAD = "/kmsapi/entries/upload?name=%s&fileName=%s&disclaimerAgreed=%s";
    private static final String PATH_KMSAPI_SEARCH = "/kmsapi/entries/search";
    private static final String PATH_KMSAPI_INSPIRE_ME = "/kmsapi/entries/inspireMe";
    private static final String PATH_KMSAPI_MY_MEDIA = "/kmsapi/entries/myMedia";
    private static final String PATH_KMSAPI_MY_HISTORY = "/kmsapi/entries/myHistory";
    private static final String PATH_KMSAPI_WATCH_LATER = "/kmsapi/entries/watchLater";
    private static final String PATH_KMSAPI_CONTINUE_WATCHING = "/kmsapi/entries/continueWatching";

    public KMSEntriesController(Context context, String kmsInstanceURL, String sessionCookie) {
        super(context, kmsInstanceURL, sessionCookie);
    }

    //Get the entries of the channels the user subscribed to
    public void getMySubscriptionEntries(KMSFilter filter, final OnGetEntryListListener listener) {
        getEntryList(mKmsInstanceURL + PATH_KMSAPI_MY_SUBSCRIPTIONS + filter.getUrlParams(), listener);
    }

    //Get an entry; the fresh copy is also kept in KMSGlobalEntriesList
    public void getEntry(String entryId, KMSFilter filter, final OnGetEntryListener listener) {
        executeUrl(mKmsInstanceURL + PATH_KMSAPI_ENTRIES + entryId + filter.getUrlParams(), Request.Method.GET, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSEntry entry = new KMSEntry();
                entry.initWithJson(jsonObject);
                KMSGlobalEntriesList.getInstance().updateEntry(entry);
                listener.onGetEntryCompleted(entry);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                // The portal answers 401/403 when the entry needs a logged-in user
                int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                // A failure with no network response, such as a timeout or a lost connection, gets
                // status 0 and so reports needsLogin as false.
                listener.onGetEntryFailed(status == 401 || status == 403);
            }
        });
    }

    //Ask whether a live entry is broadcasting now; a failed request counts as not live
    public void checkIsEntryLive(KMSEntry entry, final OnCheckIsLiveListener listener) {
        // No filter query is added here, unlike getEntry.
        executeUrl(mKmsInstanceURL + PATH_KMSAPI_ENTRIES + entry.getId() + PATH_IS_LIVE, Request.Method.GET, false, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                // optBoolean gives false when the reply has no isLive key, so a reply without that
                // key reads as not live.
                listener.onCheckIsLiveComplete(jsonObject.optBoolean("isLive"));
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onCheckIsLiveComplete(false);
            }
        });
    }

    //Upload a local file as a new entry of the user's; the portal answers the new entry
    public void uploadEntry(String filePath, String name, boolean disclaimerAgreed, final OnGetEntryListener listener) {
        File file = new File(filePath);
        // Takes the text after the last dot and lowercases it, so clip.MP4 gives mp4. With no dot,
        // lastIndexOf is -1, so the whole name is used as the extension.
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        // MimeTypeMap returns null for an unknown extension, and the call below then falls back to
        // application/octet-stream.
        String contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // For a file named my clip.mp4 the fileName parameter becomes my%20clip.mp4. Uri.encode
        // also escapes & and =, so neither can start a new query parameter; the boolean is
        // formatted as true or false.
        String url = mKmsInstanceURL + String.format(PATH_KMSAPI_UPLOAD, Uri.encode(name), Uri.encode(file.getName()), disclaimerAgreed);
        executeUrl(url, Request.Method.POST, file, contentType != null ? contentType : "application/octet-stream", new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSEntry entry = new KMSEntry();
                entry.initWithJson(jsonObject);
                // Unlike getEntry, the uploaded entry is not put into KMSGlobalEntriesList.
                listener.onGetEntryCompleted(entry);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                int status = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                // Same rule as getEntry: only 401 and 403 set needsLogin.
                listener.onGetEntryFailed(status == 401 || status == 403);
            }
        });
    }

    //Listeners
    public interface OnGetEntryListListener {
        void onGetEntryListCompleted(KMSEntriesList entriesList);

        void onGetEntryListFailed();
    }

    public interface OnGetEntryListener {
        void onGetEntryCompleted(KMSEntry entry);

        /**
         * needsLogin is true only when the portal answered 401 or 403.
         */
        void onGetEntryFailed(boolean needsLogin);
    }

    public interface OnCheckIsLiveListener {
        void onCheckIsLiveComplete(Boolean isLive);
    }

    //Search the portal's entries: keyword, sortBy, fields, mediaType[] and categoryId from the filter
    public void searchEntries(KMSFilter filter, final OnGetEntryListListener listener) {
        // Uses getEsearchUrlParams rather than getUrlParams, and is the only list method here that
        // does.
        getEntryList(mKmsInstanceURL + PATH_KMSAPI_SEARCH + filter.getEsearchUrlParams(), listener);
    }

    //Get a page of entries picked for the user
    public void getInspireMeEntries(KMSFilter filter, final OnGetEntryListListener listener) {
        getEntryList(mKmsInstanceURL + PATH_KMSAPI_INSPIRE_ME + filter.getUrlParams(), listener);
    }

    //The user's own entries
    public void getMyMediaEntries(KMSFilter filter, OnGetEntryListListener listener) {
        getEntryList(mKmsInstanceURL + PATH_KMSAPI_MY_MEDIA + filter.getUrlParams(), listener);
    }

    //The entries the user watched, last watched first
    public void getMyHistoryEntries(KMSFilter filter, OnGetEntryListListener listener) {
        getEntryList(mKmsInstanceURL + PATH_KMSAPI_MY_HISTORY + filter.getUrlParams(), listener);
    }

    //The user's watch-later list
    public void getWatchLaterEntries(KMSFilter filter, OnGetEntryListListener listener) {
        getEntryList(mKmsInstanceURL + PATH_KMSAPI_WATCH_LATER + filter.getUrlParams(), listener);
    }

    //The entries the user started and did not finish
    public void getContinueWatchingEntries(KMSFilter filter, OnGetEntryListListener listener) {
        getEntryList(mKmsInstanceURL + PATH_KMSAPI_CONTINUE_WATCHING + filter.getUrlParams(), listener);
    }

    public void addToWatchLater(String entryId, OnUpdateWatchLaterListener listener) {
        // The action is appended to the watch-later path, giving
        // /kmsapi/entries/watchLater/add?entryId= followed by the id as given.
        updateWatchLater("/add?entryId=" + entryId, listener);
    }

    public void removeFromWatchLater(String entryId, OnUpdateWatchLaterListener listener) {
        updateWatchLater("/remove?entryId=" + entryId, listener);
    }

    /**
     * Shared by add and remove. It sends a POST whose reply body is ignored, and passes success or
     * failure on without data.
     */
    private void updateWatchLater(String action, final OnUpdateWatchLaterListener listener) {
        executeUrl(mKmsInstanceURL + PATH_KMSAPI_WATCH_LATER + action, Request.Method.POST, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                listener.onUpdateWatchLaterCompleted();
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onUpdateWatchLaterFailed();
            }
        });
    }

    /**
     * Shared by every list method: it GETs the address, parses the reply into a KMSEntriesList and
     * hands it on. Every failure, whatever its status, becomes onGetEntryListFailed.
     */
    private void getEntryList(String url, final OnGetEntryListListener listener) {
        executeUrl(url, Request.Method.GET, false, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSEntriesList entries = new KMSEntriesList();
                entries.initWithJson(jsonObject);
                listener.onGetEntryListCompleted(entries);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onGetEntryListFailed();
            }
        });
    }

    /**
     * Neither callback carries data, because the portal's reply to add or remove is not read.
     */
    public interface OnUpdateWatchLaterListener {
        void onUpdateWatchLaterCompleted();

        void onUpdateWatchLaterFailed();
    }
}
