/*
 * Runs the KMS web login inside a WebView started from the URL extra, and inspects each finished
 * page under the instance URL for a marker in the page body that shows a logged-in session. When
 * the marker appears, the session key name and cookie header are saved through KMS, an xAPI login
 * event is sent if that feature is configured, and the activity finishes with RESULT_OK. Before
 * loading, a session cookie under the remembered key name is overwritten so the server hands out a
 * new session. The WebViewClient also answers HTTP auth with a credentials dialog and
 * client-certificate requests through KeyChain, passes mailto links to an email app, and closes on
 * logout URLs, which leaves the default canceled result.
 */
package com.evvania.kaltura.kmssdk;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.net.CookieHandler;

import org.apache.commons.lang3.StringEscapeUtils;

public class LoginActivity extends AppCompatActivity {

    private WebView mWebview;
    /**
     * Start URL read from the EXTRA_URL intent extra; it is null when the caller omits the extra.
     */
    private String mUrl;
    public static final String EXTRA_URL = "url";
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mUrl = getIntent().getStringExtra(EXTRA_URL);

        setStatusBar();

        mWebview = findViewById(R.id.login_web_view);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        // Clears saved form entries and stored HTTP auth credentials, so values typed in an
        // earlier login are not offered again.
        WebViewDatabase.getInstance(LoginActivity.this).clearFormData();
        WebViewDatabase.getInstance(LoginActivity.this).clearHttpAuthUsernamePassword();

        String userAgent = mWebview.getSettings().getUserAgentString();
        // Appends ";KMSNativeAndroidApp" to the WebView's default user agent, marking every
        // request from this view as coming from the app.
        userAgent += ";" + "KMSNativeAndroidApp";
        mWebview.getSettings().setUserAgentString(userAgent);
        WebSettings settings = mWebview.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        // An https login page may not load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Need to check if there was a cookie that stores a session name that is no longer valid
        // We do that in order to get a new session for that user
        KMS.getInstance(LoginActivity.this);
        // Key name saved by an earlier login through saveSessionCookie; "kms_ctamuls" is used when
        // none has been stored.
        String latestSessionKeyName = KMS.getSessionKeyName(LoginActivity.this);
        String currentSesssionKeyName = "kms_ctamuls";

        if (!TextUtils.isEmpty(latestSessionKeyName)) {
            currentSesssionKeyName = latestSessionKeyName;
        }

        String currentCookie = CookieManager.getInstance().getCookie(KMS.getInstance(LoginActivity.this).getKmsInstanceUrl());
        // contains is a plain substring test over the whole cookie header, so the key name matches
        // if it appears anywhere in it, in a name or a value.
        if (!TextUtils.isEmpty(currentCookie) && currentCookie.contains(currentSesssionKeyName)) {
            CookieManager.getInstance().setCookie(KMS.getInstance(LoginActivity.this).getKmsInstanceUrl(), currentSesssionKeyName + "=android_session_invalidated; Path='/'");
        }

        // Setup Web view Client
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // Only pages under the instance URL are inspected, and the terms-of-service page
                // is skipped even there.
                if (url.startsWith(KMS.getInstance(LoginActivity.this).getKmsInstanceUrl()) && !url.contains("terms-of-service")) {
                    // The callback gets the body as a JSON string literal, so quotes inside it
                    // arrive backslash-escaped; saveSessionCookie unescapes the text before
                    // reading the session name.
                    mWebview.evaluateJavascript("document.body.innerHTML", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            // The session is saved before the result and the xAPI event, so both
                            // run after KMS already holds the new cookie; finish comes last.
                            if (s.contains("\">kms")) {
                                saveSessionCookie(s, url);
                                setResult(RESULT_OK);
                                sendXAPILoginEvent(url);
                                // Installs a fresh java.net.CookieManager as the process-wide
                                // default CookieHandler, replacing whatever cookie store was there
                                // before.
                                CookieHandler.setDefault(new java.net.CookieManager());
                                finish();
                            }
                        }
                    });
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {

                // The dialog cannot be dismissed by tapping outside it, so the user must pick OK,
                // which sends the typed credentials to the handler, or Cancel, which closes the
                // activity.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
                LayoutInflater li = getLayoutInflater();

                alertDialogBuilder.setTitle(getString(R.string.autentication_required));
                alertDialogBuilder
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setView(li.inflate(R.layout.authentication_dialog, null))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        AlertDialog mDialog = (AlertDialog) dialog;
                                        EditText username = mDialog.findViewById(R.id.username);
                                        EditText password = mDialog.findViewById(R.id.password);
                                        handler.proceed(username.getText().toString(), password.getText().toString());
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.dismiss();
                                        view.stopLoading();
                                        finish();
                                    }
                                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Older string-based hook; a logout URL closes the activity, and any other URL is
                // loaded by the WebView unless it is a mailto link.
                if (url.contains("user/logout")) {
                    finish();
                    return true;
                } else {
                    Uri uri = Uri.parse(url);
                    return sendEmailIfNeeded(uri);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                boolean result = false;
                // Below Lollipop this request-based hook always returns false, letting the WebView
                // load the URL itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Uri uri = req.getUrl();
                    if (uri != null && uri.toString().contains("user/logout")) {
                        finish();
                        return true;
                    } else {
                        result = sendEmailIfNeeded(uri);
                    }
                }
                return result;
            }

            @Override
            public void onReceivedClientCertRequest(WebView view, final ClientCertRequest request) {
                // The system picker lists only keys matching the server's requested key types and
                // issuers; a null alias means the user chose none, so the request is cancelled.
                KeyChain.choosePrivateKeyAlias(LoginActivity.this, new KeyChainAliasCallback() {
                    @Override
                    public void alias(String alias) {
                        if (alias == null) {
                            request.cancel();
                        } else {
                            new KeyChainLookup(LoginActivity.this, request, alias).execute();
                        }
                    }
                }, request.getKeyTypes(), request.getPrincipals(), request.getHost(), request.getPort(), null);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                String message = "Error - Invalid SSL certificate";

                builder.setMessage(message);

                builder.setNegativeButton("Cancel", (dialog, which) -> handler.cancel());
                final AlertDialog dialog = builder.create();
                dialog.show();
            }

        });

        // Loading starts only after the client is installed, so the first page already goes
        // through the hooks above.
        mWebview.loadUrl(mUrl);

    }

    /**
     * The cookie header is split on "; " and the first part starting with the xAPI key is used;
     * because the key ends in '=', a part such as "xapi-user-login-done=42" sends "42", and text
     * after a second '=' is dropped by the split.
     */
    private void sendXAPILoginEvent(String cookieUrl){
        if (KMS.getInstance(LoginActivity.this).getConfig().isXAPIEnabled()) {
            String currentCookie = CookieManager.getInstance().getCookie(cookieUrl);
            String[] loginCookieParts = currentCookie.split("; ");
            for (String loginCookie : loginCookieParts) {
                if (loginCookie.startsWith(XAPIUtils.XAPI_LOGIN_EVENT_PARAM_KEY)) {
                    String[] nameAndValue = loginCookie.split("=");
                    if (nameAndValue.length > 1) {
                        XAPIUtils.sendLoginEvent(LoginActivity.this, nameAndValue[1]);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns true for mailto: links so the WebView does not try to load them; when no app can
     * send email, a toast is shown and the link is still treated as handled.
     */
    private boolean sendEmailIfNeeded(Uri uri) {
        if (uri.toString().startsWith("mailto:")) {

            try {
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(sendIntent);
            } catch (ActivityNotFoundException activityNotFoundException) {
                Toast.makeText(LoginActivity.this, Utils.translateString(LoginActivity.this, "no_email_clients_installed"), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        return false;
    }

    /**
     * Example: unescaped body <a href="x">kms_abc</a> gives substrStart just after the first ">
     * and substrEnd at the next '<', yielding "kms_abc"; when no '<' follows, neither the key name
     * nor the cookie is saved.
     */
    private void saveSessionCookie(String htmlText, String cookieUrl) {
        String unescapedString = StringEscapeUtils.unescapeJava(htmlText);
        String sessionNamePrefixString = "\">";
        int substrStart = unescapedString.indexOf("\">kms") + sessionNamePrefixString.length();
        int substrEnd = unescapedString.substring(substrStart).indexOf("<");
        if (substrEnd >= 0) {
            String sessionName = unescapedString.substring(substrStart, substrStart + substrEnd);

            if (!TextUtils.isEmpty(sessionName)) {
                KMS.setSessionKeyName(sessionName, LoginActivity.this);
            }

            // Save the session cookie locally
            String currentCookie = CookieManager.getInstance().getCookie(cookieUrl);
            if (!TextUtils.isEmpty(currentCookie)) {
                KMS.setSessionCookie(currentCookie);
            }

        }
    }

    private void setStatusBar() {
        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
        }
    }

}
