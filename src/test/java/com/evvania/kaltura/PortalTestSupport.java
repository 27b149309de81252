package com.evvania.kaltura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.services.ContinueWatchingDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.kaltura.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * What the tests share: the stand-in portal in-process, a fresh SDK, waiting for answers, signing
 * in, following the activities the app starts, and the texts and a picture of a screen.
 */
public class PortalTestSupport {
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    /** Starts the portal on a free port; KMS with its session, the shared media view and my page's lists are statics that outlive a test, so they start fresh. */
    public static PortalServer startPortal() throws Exception {
        PortalServer server = new PortalServer(0);
        server.start();
        Field instance = KMS.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field mediaView = KMSMediaView.class.getDeclaredField("_instance");
        mediaView.setAccessible(true);
        mediaView.set(null, null);
        MyMediaDataFetcher.getInstance().clearCache();
        MyHistoryDataFetcher.getInstance().clearCache();
        WatchLaterDataFetcher.getInstance().clearCache();
        ContinueWatchingDataFetcher.getInstance().clearCache();
        KMS.setSessionCookie("");
        // LoginActivity sets the JVM's cookie handler
        CookieHandler.setDefault(null);
        return server;
    }

    public static String base(PortalServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Idles the main looper (Volley and the player answer there; the API client on its own threads) until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the activity's window shows the text. */
    public static void awaitText(Activity activity, String text) throws InterruptedException {
        try {
            await(() -> texts(activity.getWindow().getDecorView()).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError(text + " not in " + texts(activity.getWindow().getDecorView()));
        }
    }

    /** What the login page's WebView does: posts the form and keeps the cookies; gives the page that answers. */
    public static String postLogin(String base) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/kmsapi/access/session").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write("user=demo&password=demo123".getBytes());
        connection.getHeaderFields().forEach((name, values) -> {
            if ("Set-Cookie".equalsIgnoreCase(name)) values.forEach(cookie -> CookieManager.getInstance().setCookie(base, cookie));
        });
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Signs in as the seed user and gives the session to the SDK. */
    public static void signIn(String base) throws IOException {
        postLogin(base);
        KMS.setSessionCookie(CookieManager.getInstance().getCookie(base));
    }

    /** Builds and resumes the activity the app started last (passing over system screens such as permission requests), or fails when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        assertTrue("no activity started", intent != null);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return (T) controller.get();
    }

    /** The app started with a portal picked before: the loading screen fetches its config and the user's access, then home opens. */
    public static <T extends Activity> T home(String base) throws Exception {
        KMS.getInstance(RuntimeEnvironment.getApplication()).setKmsInstanceUrl(base);
        Activity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        await(loading::isFinishing);
        return next();
    }

    /** Hands the result of an activity started for one back to the activity that started it, which comes back to the front (when next() built it). */
    public static void returnResult(Activity child, Activity parent) {
        ActivityController<? extends Activity> controller = CONTROLLERS.get(parent);
        if (controller != null) {
            controller.pause().stop();
        }
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        if (controller != null) {
            controller.restart().start().resume();
        }
    }

    /** The texts the screen shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Clicks the shown view with that text, or its nearest ancestor that takes clicks. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertTrue(text + " not in " + texts(root), view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE || view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.getVisibility() == View.VISIBLE ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into target/<name>.png (under Robolectric's native graphics) and prints its texts. */
    public static void shot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + String.join(" | ", texts(root)));
    }
}
