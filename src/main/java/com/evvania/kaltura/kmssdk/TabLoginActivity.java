/*
 * Runs the login in a Custom Tab and waits for the login page to redirect back into this activity,
 * which arrives through onNewIntent. A logout redirect finishes with RESULT_OK without storing
 * anything, and a redirect whose query lacks the session cookie name finishes with
 * RESULT_FIRST_USER. Otherwise the cookie text is stored, an xAPI login event is sent if enabled,
 * the fixed key name is saved, and the result is RESULT_OK. If the tab returns without any
 * redirect, onActivityResult closes the activity after a short delay.
 */
package com.evvania.kaltura.kmssdk;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

public class TabLoginActivity extends AppCompatActivity {

    private static final int CUSTOM_TAB_REQUEST_CODE = 100;
    /**
     * Fixed key name, whereas LoginActivity uses the name remembered from an earlier login.
     */
    private static final String SESSION_COOKIE_NAME = "kms_ctamuls";
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);

        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        customTabsIntent.intent.setData(Uri.parse(url));
        // With NO_HISTORY, the tab's activity is dropped from the back stack once the user leaves
        // it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(customTabsIntent.intent, CUSTOM_TAB_REQUEST_CODE);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The redirect intent is expected to carry a data URI; getData is dereferenced without a
        // check.
        String query = intent.getData().getEncodedQuery();

        // Don't set session cookie if user logged out
        String logout = intent.getData().getQueryParameter("logout");
        if (Boolean.parseBoolean(logout)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        // A redirect without the session cookie is a failed login
        if (query == null || !query.contains(SESSION_COOKIE_NAME)) {
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }

        // Keeps the query from the first occurrence of the name to its end, e.g.
        // "a=1&kms_ctamuls=xyz" stores "kms_ctamuls=xyz".
        String cookie = query.substring(query.indexOf(SESSION_COOKIE_NAME));
        KMS.setSessionCookie(cookie);

        if (KMS.getInstance(TabLoginActivity.this).getConfig().isXAPIEnabled()) {
            int xAPIUserLoginIndex = query.indexOf(XAPIUtils.XAPI_LOGIN_EVENT_PARAM_KEY);
            // Takes the text between the key and the next ';' after it, e.g.
            // "xapi-user-login-done=42;x" gives "42"; both the key and a following ';' must be
            // present, or substring receives a -1 index and throws.
            String userId = query.substring(xAPIUserLoginIndex + XAPIUtils.XAPI_LOGIN_EVENT_PARAM_KEY.length(), query.indexOf(";", xAPIUserLoginIndex));
            XAPIUtils.sendLoginEvent(TabLoginActivity.this, userId);
        }

        KMS.setSessionKeyName(SESSION_COOKIE_NAME, TabLoginActivity.this);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CUSTOM_TAB_REQUEST_CODE) {
            // Finishes one second after the tab returns, unless the activity is already finishing,
            // for instance because onNewIntent handled a redirect.
            new Handler().postDelayed(() -> {
                // Ensure activity is not already finished
                if (!isFinishing()) {
                    finish();
                }
            }, 1000);
        }
    }

}
