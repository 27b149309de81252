// Stand-in for the media API client's built request: posts it as JSON to the service URL and hands the parsed answer to the completion.
package com.kaltura.client.utils.request;

import android.util.Log;

import com.kaltura.client.ConnectionConfiguration;
import com.kaltura.client.types.ObjectBase;
import com.kaltura.client.utils.APIException;
import com.kaltura.client.utils.response.base.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class RequestElement<T> {
    private static final String TAG = "APIOkRequestsExecutor";
    private final RequestBuilder<T> mBuilder;
    private final ConnectionConfiguration mConfiguration;
    private final String mKs;

    RequestElement(RequestBuilder<T> builder, ConnectionConfiguration configuration, String ks) {
        mBuilder = builder;
        mConfiguration = configuration;
        mKs = ks;
    }

    /** Sends the request on the calling thread, then runs the completion with the result or the error. */
    public void send(String id, boolean logs) {
        Response<T> response;
        try {
            JSONObject body = new JSONObject().put("ks", mKs).put("format", 1);
            for (int i = 0; i + 1 < mBuilder.mParams.length; i += 2) {
                body.put((String) mBuilder.mParams[i], ObjectBase.toJsonValue(mBuilder.mParams[i + 1]));
            }
            String url = mConfiguration.getEndpoint().replaceAll("/+$", "") + "/api_v3/service/"
                    + mBuilder.mService + "/action/" + mBuilder.mAction;
            if (logs) Log.d(TAG, "request " + id + ": " + url + " " + body);
            String answer = post(url, body.toString());
            if (logs) Log.d(TAG, "answer " + id + ": " + answer);
            response = parse(answer);
        } catch (IOException | JSONException | RuntimeException e) {
            response = new Response<>(null, new APIException(e.getClass().getSimpleName(), e.getMessage()));
        }
        if (mBuilder.mCompletion != null) {
            mBuilder.mCompletion.onComplete(response);
        }
    }

    @SuppressWarnings("unchecked")
    private Response<T> parse(String answer) {
        Object json;
        try {
            json = new JSONTokener(answer).nextValue();
        } catch (JSONException e) {
            json = answer;
        }
        if (json instanceof JSONObject && "KalturaAPIException".equals(((JSONObject) json).optString("objectType"))) {
            JSONObject error = (JSONObject) json;
            return new Response<>(null, new APIException(error.optString("code"), error.optString("message")));
        }
        // A string action answers a JSON string, except fileasset.serve, which answers the file's text as is.
        Object result = mBuilder.mType != String.class ? ObjectBase.fromAnswer(json, mBuilder.mType, mBuilder.mItemType)
                : json instanceof String && answer.trim().startsWith("\"") ? json : answer;
        if (result == null) {
            return new Response<>(null, new APIException("INVALID_ANSWER", answer));
        }
        return new Response<>((T) result, null);
    }

    private static String post(String url, String body) throws IOException {
        // No connect or read timeout is set, so HttpURLConnection's default of zero lets a server
        // that stops answering hold this pool thread indefinitely, unlike the real client, whose
        // configuration applies connect and read timeouts.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            String text = answer.toString("UTF-8");
            if (code >= 400 && !text.contains("KalturaAPIException")) {
                throw new IOException("HTTP " + code + ": " + text);
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }
}
