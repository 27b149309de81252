/*
 * Builds portal URLs from the instance URL, a /kmsapi path and the filter's URL parameters, and
 * sends them through the base controller. Each answer is parsed into the matching model and passed
 * to the listener; a failure reaches the listener with no error details. Only getChannel uses the
 * overload that lets Volley cache the answer; every other request is sent with caching off. The
 * filter must not be null, as its getUrlParams is called.
 */
package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSCategoriesList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;

import org.json.JSONObject;

public class KMSChannelsController extends KMSBaseController {

    /**
     * Paths end with a slash where an id or subscribe/unsubscribe follows.
     */
    private static final String PATH_KMSAPI_CHANNELS = "/kmsapi/channels/";
    private static final String PATH_KMSAPI_MY_CHANNELS = "/kmsapi/channels/myChannels";
    private static final String PATH_KMSAPI_GALLERIES = "/kmsapi/galleries/";

    public KMSChannelsController(Context context, String kmsInstanceURL, String sessionCookie) {
        super(context, kmsInstanceURL, sessionCookie);
    }

    //Get the user's channels (type=subscribe in the filter gives the subscribed ones)
    public void getMyChannelsList(KMSFilter filter, final OnGetChannelListListener listener) {
        getChannelList(mKmsInstanceURL + PATH_KMSAPI_MY_CHANNELS + filter.getUrlParams(), listener);
    }

    private void getChannelList(String url, final OnGetChannelListListener listener) {
        // Caching off, so each list call reaches the portal.
        executeUrl(url, Request.Method.GET, false, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSChannelsList channels = new KMSChannelsList();
                channels.initWithJson(jsonObject);
                listener.onGetChannelListCompleted(channels);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                // The VolleyError is dropped; listeners can't tell a network failure from a server
                // error.
                listener.onGetChannelListFailed();
            }
        });
    }

    //Get a channel with a page of its entries
    public void getChannel(String channelId, KMSFilter filter, final OnGetChannelsListener listener) {
        // Example: id 123 gives instanceURL + "/kmsapi/channels/123" + filter params.
        executeUrl(mKmsInstanceURL + PATH_KMSAPI_CHANNELS + channelId + filter.getUrlParams(), Request.Method.GET, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSChannel channel = new KMSChannel();
                channel.initWithJson(jsonObject);
                listener.onGetChannelCompleted(channel);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onGetChannelFailed();
            }
        });
    }

    //Listeners
    public interface OnGetChannelListListener {
        void onGetChannelListCompleted(KMSChannelsList channelsList);

        void onGetChannelListFailed();
    }

    public interface OnGetChannelsListener {
        void onGetChannelCompleted(KMSChannel channel);

        void onGetChannelFailed();
    }

    //Get all the portal's channels, to browse them
    public void getChannelsList(KMSFilter filter, final OnGetChannelListListener listener) {
        getChannelList(mKmsInstanceURL + PATH_KMSAPI_CHANNELS + filter.getUrlParams(), listener);
    }

    //Subscribe the user to a channel, or unsubscribe
    public void updateSubscription(String channelId, boolean subscribe, final OnUpdateSubscriptionListener listener) {
        // Example: subscribe true, id 123 gives ".../kmsapi/channels/subscribe?channelId=123".
        String url = mKmsInstanceURL + PATH_KMSAPI_CHANNELS + (subscribe ? "subscribe" : "unsubscribe") + "?channelId=" + channelId;
        executeUrl(url, Request.Method.POST, false, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                // The answer's body is ignored; any successful reply counts as done.
                listener.onUpdateSubscriptionCompleted();
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onUpdateSubscriptionFailed();
            }
        });
    }

    //Get the portal's galleries
    public void getGalleriesList(KMSFilter filter, final OnGetGalleriesListener listener) {
        executeUrl(mKmsInstanceURL + PATH_KMSAPI_GALLERIES + filter.getUrlParams(), Request.Method.GET, false, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                // Galleries come back as categories, parsed into a KMSCategoriesList.
                KMSCategoriesList galleries = new KMSCategoriesList();
                galleries.initWithJson(jsonObject);
                listener.onGetGalleriesCompleted(galleries);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onGetGalleriesFailed();
            }
        });
    }

    public interface OnUpdateSubscriptionListener {
        void onUpdateSubscriptionCompleted();

        void onUpdateSubscriptionFailed();
    }

    public interface OnGetGalleriesListener {
        void onGetGalleriesCompleted(KMSCategoriesList galleries);

        void onGetGalleriesFailed();
    }
}
