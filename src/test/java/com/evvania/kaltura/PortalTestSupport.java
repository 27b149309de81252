package com.evvania.kaltura;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.activities.MyPageActivity;
import com.evvania.kaltura.kmsapplication.services.ContinueWatchingDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.kaltura.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.LoginActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kaltura.client.APIOkRequestsExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;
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
import java.util.concurrent.ThreadPoolExecutor;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * What the tests share: the stand-in portal in-process (a subclass's tests each get one, fresh), a
 * fresh SDK, waiting for answers, signing in, following the activities the app starts, and the
 * texts and a picture of a screen.
 */
public abstract class PortalTestSupport {
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();
    protected PortalServer mServer;
    protected String mBase;

    @Before
    public void startThePortal() throws Exception {
        mServer = startPortal();
        mBase = base(mServer);
    }

    @After
    public void stopThePortal() throws Exception {
        mServer.stop();
        // Media API requests still on their way answer into this test's main looper, which is reset
        // after it, and not into the start of the next test
        Field pool = APIOkRequestsExecutor.class.getDeclaredField("mPool");
        pool.setAccessible(true);
        awaitIdle((ThreadPoolExecutor) pool.get(APIOkRequestsExecutor.getExecutor()));
    }

    /** Waits, up to 10 s, until none of the pool's threads runs a task. */
    private static void awaitIdle(ThreadPoolExecutor pool) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /** Starts the portal on a free port; KMS with its session, the shared media view and my page's lists are statics that outlive a test, so they start fresh. */
    public static PortalServer startPortal() throws Exception {
        // An earlier test's home playlist tasks must not answer into this one's fresh SDK
        awaitIdle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).reset();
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

    /** Runs the main looper's tasks one at a time until the condition holds, so it stops right after the task that made it hold. */
    public static void step(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("no answer in time", System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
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

    /** Fills in the login page the app opened, as the user does in its WebView. */
    public static void signInOn(LoginActivity login, String base) throws IOException {
        String page = postLogin(base);
        WebView view = login.findViewById(com.evvania.kaltura.kmssdk.R.id.login_web_view);
        shadowOf(view).getWebViewClient().onPageFinished(view, base + "/kmsapi/access/session");
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(page));
    }

    /** Signs in as the seed user and gives the session to the SDK. */
    public static void signIn(String base) throws IOException {
        postLogin(base);
        KMS.setSessionCookie(CookieManager.getInstance().getCookie(base));
    }

    /** A returning user's start: with the portal saved, LoadingActivity goes straight on; gives the home screen it opens. */
    public static HomeActivity home(String base) throws Exception {
        KMS.getInstance(RuntimeEnvironment.getApplication()).setKmsInstanceUrl(base);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        await(loading::isFinishing);
        return next();
    }

    /** Home, then my page from its user button; gives my page once it shows the text. */
    public static MyPageActivity myPage(String base, String shown) throws Exception {
        home(base).findViewById(R.id.user_image_view).performClick();
        MyPageActivity myPage = next();
        awaitText(myPage, shown);
        return myPage;
    }

    /** Waits until the bottom-sheet player has laid out the entry the app asked it to play; gives what it plays. */
    public static KMSApplication.PlaylistData played(KMSActivity activity) throws InterruptedException {
        await(() -> KMSMediaView.get(activity).getChildCount() > 0);
        return KMSApplication.get().getPlaylistData();
    }

    /** Taps the home screen's bottom bar item with that title; gives the home screen's fragment of the type given. */
    public static <T extends Fragment> T tab(HomeActivity home, String title, Class<T> type) {
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        for (int i = 0; i < bar.getMenu().size(); i++) {
            if (bar.getMenu().getItem(i).getTitle().toString().equals(title)) bar.findViewById(bar.getMenu().getItem(i).getItemId()).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Adds count new entries ("Extra 1"...) to the portal and to each playlist, channel or gallery given as "playlists/p_learning"... */
    public static void addEntries(PortalServer server, int count, String... holders) {
        String prefix = "e_" + holders[0].substring(holders[0].indexOf('/') + 1) + "_";
        for (int i = 1; i <= count; i++) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", prefix + i);
            entry.addProperty("name", "Extra " + i);
            entry.addProperty("createdAt", 1700000000 + i);
            server.getData().getAsJsonArray("entries").add(entry);
        }
        for (String holder : holders) {
            for (JsonElement item : server.getData().getAsJsonArray(holder.substring(0, holder.indexOf('/')))) {
                for (int i = 1; i <= count && item.getAsJsonObject().get("id").getAsString().equals(holder.substring(holder.indexOf('/') + 1)); i++) {
                    item.getAsJsonObject().getAsJsonArray("entries").add(prefix + i);
                }
            }
        }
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
