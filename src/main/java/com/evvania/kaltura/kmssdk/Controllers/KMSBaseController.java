package com.evvania.kaltura.kmssdk.Controllers;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.evvania.kaltura.kmssdk.KMS;
import com.kaltura.client.APIOkRequestsExecutor;
import com.kaltura.client.Client;
import com.kaltura.client.utils.request.RequestBuilder;
import com.kaltura.client.utils.response.OnCompletion;
import com.kaltura.client.utils.response.base.Response;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the portal controllers: sends requests to the portal's /kmsapi paths with Volley (one
 * queue for the whole SDK) and hands the JSON answer, or Volley's error, to the listener on the
 * main thread. Methods are Volley's Request.Method codes.
 */
public abstract class KMSBaseController {
    private static RequestQueue sRequestQueue;

    protected Context mContext;
    protected String mKmsInstanceURL;

    /**
     * sessionCookie is the session at construction; each request carries the session cookie that
     * KMS holds when the request is sent, so a later login or logout counts at once.
     */
    public KMSBaseController(Context context, String kmsInstanceURL, String sessionCookie) {
        mContext = context;
        mKmsInstanceURL = kmsInstanceURL;
    }

    public interface OnHttpRequestListener {
        void onHttpRequestCompleted(JSONObject jsonObject);

        void onHttpRequestFailed(VolleyError error);
    }

    protected void executeUrl(String url, int method, OnHttpRequestListener listener) {
        executeUrl(url, method, true, listener);
    }

    /**
     * shouldCache: whether Volley may keep the answer in its cache. Spaces in the raw values that
     * callers put in the query (filter values but the keyword, xAPI event fields) are sent as %20,
     * as a request line can't hold them.
     */
    protected void executeUrl(String url, int method, boolean shouldCache, final OnHttpRequestListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url.replace(" ", "%20"), null,
                listener::onHttpRequestCompleted, listener::onHttpRequestFailed) {
            @Override
            public Map<String, String> getHeaders() {
                return sessionHeaders();
            }
        };
        request.setShouldCache(shouldCache);
        add(request);
    }

    /**
     * For answers with no JSON body: the listener gets null.
     */
    protected void executeUrlWithoutResponse(String url, int method, final OnHttpRequestListener listener) {
        add(new StringRequest(method, url.replace(" ", "%20"), response -> listener.onHttpRequestCompleted(null), listener::onHttpRequestFailed) {
            @Override
            public Map<String, String> getHeaders() {
                return sessionHeaders();
            }
        });
    }

    private static Map<String, String> sessionHeaders() {
        Map<String, String> headers = new HashMap<>();
        String cookie = KMS.getSessionCookie();
        if (!TextUtils.isEmpty(cookie)) {
            headers.put("Cookie", cookie);
        }
        return headers;
    }

    private void add(Request<?> request) {
        synchronized (KMSBaseController.class) {
            if (sRequestQueue == null) {
                // What Volley.newRequestQueue builds, without its code for old Android versions
                sRequestQueue = new RequestQueue(new DiskBasedCache(new File(mContext.getCacheDir(), "volley")),
                        new BasicNetwork(new HurlStack()));
                sRequestQueue.start();
            }
        }
        sRequestQueue.add(request);
    }

    /**
     * Sends a media API request (quiz, RAPT) with the given player session, or the current entry's
     * when ks is null. The completion runs on the API client's threads.
     */
    protected <T> void queue(RequestBuilder<T> builder, String ks, OnCompletion<Response<T>> completion) {
        Client client = KMS.getInstance(mContext).getClient();
        if (ks != null) {
            client.setKs(ks);
        }
        APIOkRequestsExecutor.getExecutor().queue(builder.setCompletion(completion).build(client));
    }

    /**
     * Sends a file as the request body, read on Volley's thread; an unreadable file goes as no
     * body. Sent once: a retry could store the file twice.
     */
    protected void executeUrl(String url, int method, final File body, final String contentType, final OnHttpRequestListener listener) {
        JsonObjectRequest request = new JsonObjectRequest(method, url, null,
                listener::onHttpRequestCompleted, listener::onHttpRequestFailed) {
            @Override
            public Map<String, String> getHeaders() {
                return sessionHeaders();
            }

            @Override
            public String getBodyContentType() {
                return contentType;
            }

            @Override
            public byte[] getBody() {
                try (InputStream in = new FileInputStream(body)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                } catch (IOException e) {
                    return null;
                }
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1f));
        add(request);
    }
}
