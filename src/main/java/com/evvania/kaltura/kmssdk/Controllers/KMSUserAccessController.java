/*
 * Checks, starts and ends a user's KMS session. getUserData reads the access endpoint and reports
 * success only when the returned status is 1. login opens a tab-based or native login activity
 * with request code 999. logout either opens the tab activity on the logout URL with request code
 * 998, or sends a DELETE request. The host activity must pass its results to onActivityResult,
 * which fetches user data again and answers through the listener saved by login or logout.
 * deleteKmsCookie clears both the SDK session cookie and the WebView session cookies.
 */
package com.evvania.kaltura.kmssdk.Controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.LoginActivity;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.evvania.kaltura.kmssdk.TabLoginActivity;
import com.evvania.kaltura.kmssdk.Utils;

import org.json.JSONObject;

/**
 * Implements the KMS user access methods
 */

public class KMSUserAccessController extends KMSBaseController {
    private static final String TAG = "KMSBaseController";

    private static final String PATH_KMSAPI_ACCESS = "/kmsapi/access";
    private static final String PATH_KMSAPI_ACCESS_SESSION = "/kmsapi/access/session";

    /**
     * Set by login so that a 999 result is handled only after this instance started the login
     * activity; nothing in this class sets it back to false.
     */
    private boolean mStartedLoginActivity = false;
    /**
     * Saved by login or logout and read in onActivityResult; it stays null until one of those has
     * run.
     */
    private OnUserLoginListener mLoginListener;


    //////////////////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////////////////
    public KMSUserAccessController(Context context, String kmsInstanceURL, String userCookie) {
        super(context, kmsInstanceURL, userCookie);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // KMS API functions
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Interface definition for a callback to be invoked when getting user data.
     */
    public interface OnGetUserDataListener {
        public void onGetUserDataCompleted(KMSUserAccess userAccess);
        public void onGetUserDataFailed();
    }

    public void getUserData(final OnGetUserDataListener listener) {

        String url = mKmsInstanceURL + PATH_KMSAPI_ACCESS;

        executeUrl(url, Request.Method.GET, false, new OnHttpRequestListener() {
            @Override
            public void onHttpRequestCompleted(JSONObject jsonResult) {
                KMSUserAccess userAccess = new KMSUserAccess();
                userAccess.initWithJson(jsonResult);
                Log.d("getUserData", "user data = " + userAccess.toString());
                // Any status other than 1 counts as not logged in, so the stale cookie is dropped
                // before the failure is reported.
                if (userAccess.getStatus() != 1) {
                    // If the status is not logged-in - call the failure event
                    deleteKmsCookie();
                    listener.onGetUserDataFailed();
                } else {
                    listener.onGetUserDataCompleted(userAccess);
                }
                // Runs after either listener call, so the analytics user id is set from the
                // SHA-256 of the user id even when the fetch reported failure.
                FlurryAgent.setUserId(Utils.sha256(userAccess.getUserId()));

            }

            @Override
            public void onHttpRequestFailed(VolleyError httpError) {
                // Only a 403 clears the cookie; timeouts or errors without a network response keep
                // it, so a later retry can still send it.
                if (httpError != null && httpError.networkResponse != null && httpError.networkResponse.statusCode == 403) {
                    // User access could not be verified - delete cached cookie
                    deleteKmsCookie();
                }
                listener.onGetUserDataFailed();
            }
        });
    }

    /**
     * Interface definition for a callback to be invoked when user login is completed.
     */
    public interface OnUserLoginListener {
        public void onUserLoginCompleted(KMSUserAccess userAccess);
        public void onUserLoginFailed();
        public void onUserLoginCanceled();
    }

    public void login(Activity activity, final OnUserLoginListener listener) {
        // Clears any earlier session so the login page does not reuse old cookies.
        deleteKmsCookie();

        Intent loginIntent;
        // Both branches point at the same session URL, the instance URL plus
        // "/kmsapi/access/session"; the config only picks which activity shows it.
        if (KMS.getInstance(mContext).getConfig().isWebAuthenticationLogin()) {
            loginIntent = new Intent(mContext, TabLoginActivity.class);
            loginIntent.putExtra(TabLoginActivity.EXTRA_URL, mKmsInstanceURL + PATH_KMSAPI_ACCESS_SESSION);
        } else {
            loginIntent = new Intent(mContext, LoginActivity.class);
            loginIntent.putExtra(LoginActivity.EXTRA_URL, mKmsInstanceURL + PATH_KMSAPI_ACCESS_SESSION);
        }
        // Set before the activity starts so the later result with code 999 is recognised in
        // onActivityResult.
        mStartedLoginActivity = true;
        mLoginListener = listener;
        activity.startActivityForResult(loginIntent, 999);
    }

    public void logout(Activity activity, final OnUserLoginListener listener) {
        mLoginListener = listener;

        // In web mode, the logout page opens in the tab activity. Its result comes back as request
        // code 998, and onActivityResult then refreshes the user data.
        if (KMS.getInstance(mContext).getConfig().isWebAuthenticationLogin()) {
            deleteKmsCookie();
            Intent loginIntent = new Intent(mContext, TabLoginActivity.class);
            loginIntent.putExtra(TabLoginActivity.EXTRA_URL, mKmsInstanceURL + PATH_KMSAPI_ACCESS + "/logout");
            activity.startActivityForResult(loginIntent, 998);
        } else {
            // Natively, a DELETE on the access path ends the session. Success clears the cookie
            // and fetches user data again. The listener then gets onUserLoginCompleted only if
            // that fetch returns status 1, and onUserLoginFailed otherwise.
            executeUrlWithoutResponse(mKmsInstanceURL + PATH_KMSAPI_ACCESS, Request.Method.DELETE, new OnHttpRequestListener() {
                @Override
                public void onHttpRequestCompleted(JSONObject jsonResult) {
                    Log.d(TAG, "got logout response");
                    deleteKmsCookie();
                    getUserData(new KMSUserAccessController.OnGetUserDataListener() {
                        @Override
                        public void onGetUserDataCompleted(KMSUserAccess userAccess) {
                            listener.onUserLoginCompleted(userAccess);
                        }

                        @Override
                        public void onGetUserDataFailed() {
                            listener.onUserLoginFailed();
                        }
                    });
                }

                @Override
                public void onHttpRequestFailed(VolleyError httpError) {
                    deleteKmsCookie();
                    listener.onUserLoginFailed();
                }
            });
        }
    }

    /**
     * On API 21 and later, removeSessionCookies runs asynchronously with no callback, so the
     * WebView cookies may still be present right after this returns; older versions use the
     * synchronous call.
     */
    private void deleteKmsCookie() {
        KMS.setSessionCookie("");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies( null );
        } else {
            CookieManager.getInstance().removeSessionCookie();
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // Helper functions
    //////////////////////////////////////////////////////////////////////////////////////
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check if this call had started the login activity
        if (mStartedLoginActivity && requestCode == 999) {
            // On RESULT_OK the session is verified through getUserData before anything is
            // reported. The SDK's onLoginCompleted is called only after the listener has received
            // a successful login.
            if (resultCode == Activity.RESULT_OK) {
                // Our login request completed well - fetch the user data
                getUserData(new KMSUserAccessController.OnGetUserDataListener() {

                    @Override
                    public void onGetUserDataCompleted(KMSUserAccess userAccess) {
                        mLoginListener.onUserLoginCompleted(userAccess);
                        // Notify the SDK on the login success
                        KMS.getInstance(mContext).onLoginCompleted();
                    }

                    @Override
                    public void onGetUserDataFailed() {
                        Log.d(TAG, "onActivityResult - onGetUserDataFailed");
                        mLoginListener.onUserLoginFailed();
                    }
                });
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user canceled the login
                mLoginListener.onUserLoginCanceled();
            } else {
                // Some error occurred
                mLoginListener.onUserLoginFailed();
            }
        }
        // Handled without checking mStartedLoginActivity or resultCode. Any return from the logout
        // activity triggers a fresh user-data fetch, and the saved listener hears completed or
        // failed from that fetch.
        if (requestCode == 998) {
            getUserData(new KMSUserAccessController.OnGetUserDataListener() {

                @Override
                public void onGetUserDataCompleted(KMSUserAccess userAccess) {
                    mLoginListener.onUserLoginCompleted(userAccess);
                }

                @Override
                public void onGetUserDataFailed() {
                    mLoginListener.onUserLoginFailed();
                }
            });
        }
    }
}
