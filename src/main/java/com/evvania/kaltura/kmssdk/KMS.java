/*
 * Holds one process-wide KMS object that keeps the portal's addresses, the session cookie, the
 * portal config, the user's access and the entry being played, and builds the controllers that
 * send requests. The addresses and the session cookie are saved in the kms_sdk shared preferences.
 * The addresses are read back when the singleton is first made, and the cookie is read back then
 * too unless it was already set. The controllers receive the instance address and cookie when they
 * are built; setKmsInstanceUrl rebuilds them, and locateSecuredUrl can find the address to give
 * it. getClient needs the config to be set, which the config controller does after a successful
 * getConfig.
 */
package com.evvania.kaltura.kmssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController;
import com.evvania.kaltura.kmssdk.Controllers.KMSConfigController;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Controllers.KMSEventsController;
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController;
import com.evvania.kaltura.kmssdk.Controllers.KMSQuizController;
import com.evvania.kaltura.kmssdk.Controllers.KMSRaptController;
import com.evvania.kaltura.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSGlobalEntriesList;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.kaltura.client.Client;
import com.kaltura.client.Configuration;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Entry point of the SDK: the portal's addresses, the session, the portal's config, the user and
 * the controllers that call the portal.
 */
public class KMS {
    private static final String PREFS_NAME = "kms_sdk";
    private static final String PREF_INSTANCE_URL = "instance_url";
    private static final String PREF_ORIGINAL_URL = "original_url";
    private static final String PREF_SESSION_COOKIE = "session_cookie";
    private static final String PREF_SESSION_KEY_NAME = "session_key_name";
    /**
     * Caps the requests that locateSecuredUrl sends at one first request plus up to four followed
     * redirects; a fifth redirect ends the search as a failure.
     */
    private static final int MAX_REDIRECTS = 5;

    private static KMS sInstance;
    /**
     * Static so the cookie can be set before getInstance is first called; getInstance then saves
     * it to the preferences.
     */
    private static String sSessionCookie;

    private final Context mContext;
    private String mKmsInstanceUrl;
    private String mKmsOriginalUrl;
    private KMSConfig mConfig;
    private KMSUserAccess mUserAccess;
    /**
     * Only its player session is used, by getClient.
     */
    private KMSEntry mCurrentEntry;

    private KMSUserAccessController mUserAccessController;
    private KMSPlaylistsController mPlaylistsController;
    private KMSChannelsController mChannelsController;
    private KMSEntriesController mEntriesController;
    private KMSConfigController mConfigController;
    private KMSQuizController mQuizController;
    private KMSRaptController mRaptController;
    private KMSEventsController mEventsController;

    public interface OnSecureUrlListener {
        void onSecureUrlLocated(String instanceUrl, String originalUrl);

        void onSecureUrlLocateFailed();
    }

    /**
     * Both URLs default to empty strings when nothing was saved yet.
     */
    private KMS(Context context) {
        mContext = context;
        SharedPreferences prefs = prefs(context);
        mKmsInstanceUrl = prefs.getString(PREF_INSTANCE_URL, "");
        mKmsOriginalUrl = prefs.getString(PREF_ORIGINAL_URL, "");
        createControllers();
    }

    public static synchronized KMS getInstance(Context context) {
        // Later calls return the existing instance and ignore their context argument.
        if (sInstance == null) {
            // The application context is stored, so the singleton never holds the caller's
            // Activity or Service.
            sInstance = new KMS(context.getApplicationContext());
            if (sSessionCookie == null) {
                // Nothing was set yet, so this loads the cookie saved by an earlier run, or an
                // empty string.
                sSessionCookie = prefs(context).getString(PREF_SESSION_COOKIE, "");
            } else {
                // A cookie set before the instance existed was not saved, since setSessionCookie
                // writes only when an instance is there; calling it again now saves it.
                setSessionCookie(sSessionCookie);
            }
        }
        return sInstance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Session: the cookie string sent with every portal request, and the session cookie's name
    //////////////////////////////////////////////////////////////////////////////////////
    public static String getSessionCookie() {
        return sSessionCookie;
    }

    public static void setSessionCookie(String sessionCookie) {
        sSessionCookie = sessionCookie;
        if (sInstance != null) {
            // Written with apply, so the save is asynchronous, while the static field already
            // holds the new value.
            prefs(sInstance.mContext).edit().putString(PREF_SESSION_COOKIE, sessionCookie).apply();
        }
    }

    public static String getSessionKeyName(Context context) {
        // Unlike the cookie, the key name is not cached in a field and is read from the
        // preferences on each call. It is empty if never set.
        return prefs(context).getString(PREF_SESSION_KEY_NAME, "");
    }

    public static void setSessionKeyName(String sessionKeyName, Context context) {
        prefs(context).edit().putString(PREF_SESSION_KEY_NAME, sessionKeyName).apply();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Portal addresses
    //////////////////////////////////////////////////////////////////////////////////////
    public String getKmsInstanceUrl() {
        return mKmsInstanceUrl;
    }

    /**
     * The controllers are made again, so every later request goes to the new address.
     */
    public void setKmsInstanceUrl(String kmsInstanceUrl) {
        mKmsInstanceUrl = kmsInstanceUrl;
        prefs(mContext).edit().putString(PREF_INSTANCE_URL, kmsInstanceUrl).apply();
        createControllers();
    }

    public String getKmsOriginalUrl() {
        return mKmsOriginalUrl;
    }

    public void setKmsOriginalUrl(String kmsOriginalUrl) {
        mKmsOriginalUrl = kmsOriginalUrl;
        prefs(mContext).edit().putString(PREF_ORIGINAL_URL, kmsOriginalUrl).apply();
    }

    /**
     * Asks the plain http form of the address for the portal's config, following redirects (also
     * to https or another host), and reports the base the config was answered on as the instance
     * address and the http form as the original address. Listeners are called on the main thread.
     */
    public void locateSecuredUrl(String url, final OnSecureUrlListener listener) {
        final String originalUrl = url.replaceFirst("^https://", "http://");
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String instanceUrl = null;
            try {
                String address = originalUrl + KMSConfigController.PATH_KMSAPI_CONFIG;
                for (int i = 0; i < MAX_REDIRECTS && instanceUrl == null; i++) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                    // Redirects are followed by hand so that the final address is known.
                    connection.setInstanceFollowRedirects(false);
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // A 3xx without a Location header falls through and, not being 2xx, ends the
                    // search as a failure.
                    if (code / 100 == 3 && location != null) {
                        // Resolves a relative Location against the current address, so a Location
                        // of /portal/kmsapi/config stays on the current scheme and host with that
                        // path.
                        address = new URL(new URL(address), location).toString();
                    } else if (code / 100 == 2) {
                        try (InputStream in = connection.getInputStream()) {
                            // The body must be a JSON object; an empty or non-JSON body throws and
                            // is caught below as a failure. The parsed object is discarded.
                            new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                        }
                        // Keeps everything before the last /kmsapi/config, so a final https
                        // address ending in /sub/kmsapi/config gives that https base ending in
                        // /sub. If a redirect target lacks the path, lastIndexOf gives -1,
                        // substring throws and the search fails.
                        instanceUrl = address.substring(0, address.lastIndexOf(KMSConfigController.PATH_KMSAPI_CONFIG));
                    } else {
                        // Any other status, such as 4xx or 5xx, stops the loop with no address.
                        break;
                    }
                }
            } catch (Exception e) {
                // Malformed addresses, I/O errors, JSON errors and the substring error above all
                // end here as a failure.
                instanceUrl = null;
            }
            // Copied to a final local so that the posted lambda can read it.
            final String located = instanceUrl;
            handler.post(() -> {
                if (located != null) {
                    listener.onSecureUrlLocated(located, originalUrl);
                } else {
                    listener.onSecureUrlLocateFailed();
                }
            });
        }).start();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Portal state
    //////////////////////////////////////////////////////////////////////////////////////
    public KMSConfig getConfig() {
        return mConfig;
    }

    /**
     * Set by KMSConfigController when the portal answers with its config.
     */
    public void setConfig(KMSConfig config) {
        mConfig = config;
    }

    public KMSUserAccess getUserAccess() {
        return mUserAccess;
    }

    public void setUserAccess(KMSUserAccess userAccess) {
        mUserAccess = userAccess;
    }

    /**
     * The entry being played; its player session (ks) is the one getClient hands on.
     */
    public void setCurrentEntry(KMSEntry entry) {
        mCurrentEntry = entry;
    }

    /**
     * Entries kept from the session before the login describe them as that user saw them.
     */
    public void onLoginCompleted() {
        KMSGlobalEntriesList.getInstance().clear();
    }

    /**
     * A new media API client pointed at the config's service address, with the current entry's
     * player session.
     */
    public Client getClient() {
        Configuration configuration = new Configuration();
        // Throws NullPointerException if no config was set yet, so fetch it through the config
        // controller first.
        configuration.setEndpoint(mConfig.getServiceUrl());
        // A new Client is made on every call, so a change of current entry or config takes effect
        // on the next call.
        Client client = new Client(configuration);
        // With no current entry, the client has no session set.
        if (mCurrentEntry != null) {
            client.setKs(mCurrentEntry.getEntryPlayerKs());
        }
        return client;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Thumbnails: the base thumbnail address with the size (and type) appended
    //////////////////////////////////////////////////////////////////////////////////////
    public static String getThumbnailUrl(String url, int width, int height) {
        // For width 320 and height 180 this appends /width/320/height/180 to the base address.
        return url + "/width/" + width + "/height/" + height;
    }

    public static String getThumbnailUrl(String url, int width, int height, int type) {
        // Adds /type/ and the number after the size part, for example
        // /width/320/height/180/type/3.
        return getThumbnailUrl(url, width, height) + "/type/" + type;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // Controllers
    //////////////////////////////////////////////////////////////////////////////////////
    private void createControllers() {
        // Each controller gets the instance address and cookie values that are current at this
        // call.
        mUserAccessController = new KMSUserAccessController(mContext, mKmsInstanceUrl, sSessionCookie);
        mPlaylistsController = new KMSPlaylistsController(mContext, mKmsInstanceUrl, sSessionCookie);
        mChannelsController = new KMSChannelsController(mContext, mKmsInstanceUrl, sSessionCookie);
        mEntriesController = new KMSEntriesController(mContext, mKmsInstanceUrl, sSessionCookie);
        mConfigController = new KMSConfigController(mContext, mKmsInstanceUrl, sSessionCookie);
        mQuizController = new KMSQuizController(mContext, mKmsInstanceUrl, sSessionCookie);
        mRaptController = new KMSRaptController(mContext, mKmsInstanceUrl, sSessionCookie);
        mEventsController = new KMSEventsController(mContext, mKmsInstanceUrl, sSessionCookie);
    }

    public KMSUserAccessController getUserAccessController() {
        return mUserAccessController;
    }

    public KMSPlaylistsController getPlaylistsController() {
        return mPlaylistsController;
    }

    public KMSChannelsController getChannelsController() {
        return mChannelsController;
    }

    public KMSEntriesController getEntriesController() {
        return mEntriesController;
    }

    public KMSConfigController getConfigController() {
        return mConfigController;
    }

    public KMSQuizController getQuizController() {
        return mQuizController;
    }

    public KMSRaptController getRaptController() {
        return mRaptController;
    }

    public KMSEventsController getEventsController() {
        return mEventsController;
    }
}
