package com.evvania.kaltura.kmsapplication;

import static com.evvania.kaltura.PortalTestSupport.await;
import static com.evvania.kaltura.PortalTestSupport.next;
import static com.evvania.kaltura.PortalTestSupport.shot;
import static com.evvania.kaltura.PortalTestSupport.startPortal;
import static com.evvania.kaltura.PortalTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import portal.PortalServer;

/**
 * The start, as a launcher does it: StartActivity, the portal picker, the address typed in, and the
 * home screen with the portal's playlists. Also the README's start command: with -Dportal=HOST:PORT
 * it types that address (starting the stand-in portal there when nothing answers), and it leaves a
 * PNG of each screen under target/ and prints the texts each one shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherPickerAndHome() throws Exception {
        String address = System.getProperty("portal");
        PortalServer server = startPortal();
        if (address == null) {
            address = PortalTestSupport.base(server).substring("http://".length());
        } else if (!answers(address)) {
            server.stop();
            server = new PortalServer(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
            server.start();
        }
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
            await(start::isFinishing);

            LoadingActivity loading = next();
            await(() -> loading.findViewById(R.id.url_edit_text) != null);
            shot(loading, "start-1-portal-picker");

            EditText url = loading.findViewById(R.id.url_edit_text);
            url.setText(address);
            url.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            await(loading::isFinishing);
            // The https form gave no config; the address that answered is the one kept
            assertEquals(Arrays.asList("http://" + address), KMSApplication.get().getSavedInstanceUrls());

            HomeActivity home = next();
            ViewGroup playlists = home.findViewById(R.id.home_page_layout);
            await(() -> playlists.getChildCount() > 1);
            shot(home, "start-2-home");
            List<String> shown = texts(playlists);
            assertTrue(shown.toString(), shown.contains("Learning"));
        } finally {
            server.stop();
        }
    }

    private static boolean answers(String address) {
        try (Socket socket = new Socket(address.substring(0, address.lastIndexOf(':')), Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
