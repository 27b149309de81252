package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.kaltura.kmssdk.Models.KMSXAPIEvent;

import org.json.JSONObject;

/**
 * Sends xAPI events (login, play, pause, seek, quiz...) to the portal.
 */
public class KMSEventsController extends KMSBaseController {

    private static final String TAG = "KMSEventsController";
    private static final String PATH_KMSAPI_XAPI_EVENT = "/kmsapi/xapi/event";

    public KMSEventsController(Context context, String kmsInstanceURL, String sessionCookie) {
        super(context, kmsInstanceURL, sessionCookie);
    }

    //Fire and forget: the event's fields go in the query string, a failure is only logged
    public void sendXAPIEvent(KMSXAPIEvent event) {
        executeUrl(mKmsInstanceURL + PATH_KMSAPI_XAPI_EVENT + event.getUrlParams(), Request.Method.POST, false, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                Log.d(TAG, "xAPI event sent: " + event.getEventType());
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                Log.d(TAG, "xAPI event failed: " + event.getEventType(), error);
            }
        });
    }
}
