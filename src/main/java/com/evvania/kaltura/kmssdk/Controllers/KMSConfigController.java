/*
 * Fetches the portal's config over HTTP, parses the JSON reply into a KMSConfig, stores it on the
 * KMS singleton and then hands it to the caller's listener. A failed request reaches the listener
 * without any details.
 */
package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;

import org.json.JSONObject;

public class KMSConfigController extends KMSBaseController {

    /**
     * Public so that KMS.locateSecuredUrl can probe the same path when it looks for the portal's
     * address.
     */
    public static final String PATH_KMSAPI_CONFIG = "/kmsapi/config";

    public KMSConfigController(Context context, String kmsInstanceURL, String sessionCookie) {
        super(context, kmsInstanceURL, sessionCookie);
    }

    /**
     * The config the portal answers with also becomes KMS's config.
     */
    public void getConfig(final OnGetConfigListener listener) {
        executeUrl(mKmsInstanceURL + PATH_KMSAPI_CONFIG, Request.Method.GET, new OnHttpRequestListener() {

            @Override
            public void onHttpRequestCompleted(JSONObject jsonObject) {
                KMSConfig config = new KMSConfig();
                config.initWithJson(jsonObject);
                // Stored before the listener runs, so code in onGetConfigCompleted already sees
                // the new config through KMS.getConfig and getClient.
                KMS.getInstance(mContext).setConfig(config);
                listener.onGetConfigCompleted(config);
            }

            @Override
            public void onHttpRequestFailed(VolleyError error) {
                listener.onGetConfigFailed();
            }
        });
    }

    public interface OnGetConfigListener {
        void onGetConfigCompleted(KMSConfig config);

        void onGetConfigFailed();
    }
}
