package com.evvania.kaltura.kmssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.evvania.kaltura.kmssdk.Models.KMSConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import androidx.appcompat.app.AlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoginTest {
    /**
     * This URL serves as the KMS instance URL and as the domain for the cookie these tests set.
     */
    private static final String PORTAL = "http://portal.test";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        KMS kms = KMS.getInstance(mContext);
        kms.setKmsInstanceUrl(PORTAL);
        KMSConfig config = new KMSConfig();
        // An empty JSON object gives a config with default values, so code that reads the config
        // during login has an object to read.
        config.initWithJson(new JSONObject());
        kms.setConfig(config);
        KMS.setSessionCookie("");
        KMS.setSessionKeyName("", mContext);
    }

    @Test
    public void webViewLoginTakesSessionNameFromPageAndCookieFromWebView() {
        Intent intent = new Intent(mContext, LoginActivity.class).putExtra(LoginActivity.EXTRA_URL, PORTAL + "/kmsapi/access/session");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The cookie is set before the page finishes loading, so the activity can read it when it
        // handles the page.
        CookieManager.getInstance().setCookie(PORTAL, "kms_custom=s1; Path=/");
        WebView view = activity.findViewById(R.id.login_web_view);
        ShadowWebView webView = shadowOf(view);

        // Finishing the session page is what starts the JavaScript evaluation whose callback runs
        // next.
        webView.getWebViewClient().onPageFinished(view, PORTAL + "/kmsapi/access/session");
        // evaluateJavascript answers with the body as a JSON string
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\\u003Cp>Signed in\\u003C/p>\\u003Cspan id=\\\"session\\\">kms_custom\\u003C/span>\"");

        // The key name is the text of the span with id "session".
        assertEquals("kms_custom", KMS.getSessionKeyName(mContext));
        // Only the name=value pair is kept; the Path attribute is not part of the value
        // CookieManager hands back for the URL.
        assertEquals("kms_custom=s1", KMS.getSessionCookie());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidCertificateCanOnlyBeCancelled() {
        Intent intent = new Intent(mContext, LoginActivity.class).putExtra(LoginActivity.EXTRA_URL, PORTAL + "/kmsapi/access/session");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        WebView view = activity.findViewById(R.id.login_web_view);
        // outcome records whether the dialog called proceed or cancel on the handler, and stays
        // "none" if it called neither.
        final String[] outcome = {"none"};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() { outcome[0] = "proceed"; }

            @Override
            public void cancel() { outcome[0] = "cancel"; }
        };

        // The error argument is null, which this path accepts, since the dialog is shown without
        // it.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // The positive button is hidden, so the user can only dismiss the dialog by cancelling.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main looper is run so that any work posted by the click finishes before outcome is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", outcome[0]);
    }

    @Test
    public void tabLoginRedirectWithoutCookieFailsTheLogin() {
        ActivityController<TabLoginActivity> controller = Robolectric.buildActivity(TabLoginActivity.class,
                new Intent().putExtra(TabLoginActivity.EXTRA_URL, PORTAL + "/kmsapi/access/session")).setup();
        // The deep link carries an error and no cookie pair.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kmsapplication://login?error=denied")));

        assertEquals("", KMS.getSessionCookie());
        // A failed login finishes the activity with RESULT_FIRST_USER, not RESULT_CANCELED, and
        // leaves both session values empty.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
        assertEquals("", KMS.getSessionKeyName(mContext));
    }

    @Test
    public void tabLoginTakesCookieFromDeepLink() {
        ActivityController<TabLoginActivity> controller = Robolectric.buildActivity(TabLoginActivity.class,
                new Intent().putExtra(TabLoginActivity.EXTRA_URL, PORTAL + "/kmsapi/access/session")).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kmsapplication://login?kms_ctamuls=s2;xapi-user-login-done=u1;")));

        // The whole query after "login?" becomes the cookie string, trailing semicolons included.
        assertEquals("kms_ctamuls=s2;xapi-user-login-done=u1;", KMS.getSessionCookie());
        // The key name is the name of the first pair: "kms_ctamuls" from "kms_ctamuls=s2".
        assertEquals("kms_ctamuls", KMS.getSessionKeyName(mContext));
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void tabLogoutKeepsNoSession() {
        ActivityController<TabLoginActivity> controller = Robolectric.buildActivity(TabLoginActivity.class,
                new Intent().putExtra(TabLoginActivity.EXTRA_URL, PORTAL + "/kmsapi/access/logout")).setup();
        // logout=true ends the flow with RESULT_OK and stores no cookie.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kmsapplication://login?logout=true")));

        assertEquals("", KMS.getSessionCookie());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }
}
