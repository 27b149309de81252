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

import androidx.fragment.app.Fragment;

import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * What the tests share: the stand-in portal in-process, a fresh SDK, waiting for answers, signing
 * in, following the activities the app starts, and the texts and a picture of a screen.
 */
public class PortalTestSupport {

    /** Starts the portal on a free port; KMS and its session are statics that outlive a test, so they start fresh. */
    public static PortalServer startPortal() throws Exception {
        PortalServer server = new PortalServer(0);
        server.start();
        Field instance = KMS.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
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

    /** A returning user's start: with the portal saved, LoadingActivity goes straight on; gives the home screen it opens. */
    public static HomeActivity home(String base) throws Exception {
        // The shared player view is a static bound to the app that made it: each test's app makes its own
        Field player = KMSMediaView.class.getDeclaredField("_instance");
        player.setAccessible(true);
        player.set(null, null);
        KMS.getInstance(RuntimeEnvironment.getApplication()).setKmsInstanceUrl(base);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        await(loading::isFinishing);
        return next();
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

    /** Builds and resumes the activity the app started last, or fails when it started none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return (T) Robolectric.buildActivity(type, intent).setup().get();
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
