package com.evvania.kaltura.kmssdk;

import android.content.Context;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Hex SHA-256 of the text; null (no user) gives null.
     */
    public static String sha256(String text) {
        if (text == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The string resource of the app with the given name.
     */
    public static String translateString(Context context, String resName) {
        return context.getString(context.getResources().getIdentifier(resName, "string", context.getPackageName()));
    }

    /**
     * Like JSONObject.optString, but an absent key or a JSON null gives null instead of "" or "null".
     */
    public static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }
}
