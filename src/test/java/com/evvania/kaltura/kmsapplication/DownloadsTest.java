/*
 * Drives the app under Robolectric against the test portal at mBase to check downloads: a download
 * from my media, the downloads list, offline playback after a restart, deletion, the wifi-only
 * refusal and the no-connection screens. Going offline means stopping mServer and setting the
 * shadowed ConnectivityManager's active network to null. The two shared fields are how tests
 * observe results: mFile is the file that row 1's download is expected to write, and mConnectivity
 * is the service whose shadow switches the connection.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.DownloadListActivity;
import com.evvania.kaltura.kmsapplication.activities.EntryListActivity;
import com.evvania.kaltura.kmsapplication.activities.MyPageActivity;
import com.evvania.kaltura.kmsapplication.activities.NoInternetActivity;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.google.gson.JsonElement;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** Downloading an entry, the downloads list, playing a download offline and deleting it; the no-connection screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest extends PortalTestSupport {
    /**
     * Tests check this file's length and existence to tell whether row 1's download was written,
     * kept or deleted.
     */
    private final File mFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "e_hotspots.mp4");
    /**
     * Its Robolectric shadow lets a test set the active network to null to look offline, and later
     * put the saved one back.
     */
    private final ConnectivityManager mConnectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * findViewHolderForAdapterPosition returns null for rows not laid out, so callers only pass
     * the first positions, 0 and 1.
     */
    private static View row(Activity list, int position) {
        return ((RecyclerView) list.findViewById(R.id.entry_list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens my page's list of my media once its row shows a count, as the row opens nothing before the list has loaded. */
    private EntryListActivity myMedia(MyPageActivity myPage) throws Exception {
        // The row is ready when the text right after "My media", in view order, ends with "
        // media", as in "0 media".
        await(() -> {
            List<String> shown = texts(myPage.getWindow().getDecorView());
            int title = shown.indexOf("My media");
            return title >= 0 && title + 1 < shown.size() && shown.get(title + 1).endsWith(" media");
        });
        click(myPage.getWindow().getDecorView(), "My media");
        return next();
    }

    @Test
    public void downloadListedThenPlayedOfflineAfterAStartWithoutConnection() throws Exception {
        // As the portal picker saves it
        KMS.getInstance(RuntimeEnvironment.getApplication()).setKmsOriginalUrl(mBase);
        signIn(mBase);
        MyPageActivity myPage = myPage(mBase, "0 media");
        EntryListActivity myMedia = myMedia(myPage);
        // Row 1's download is the one expected to write mFile.
        row(myMedia, 1).findViewById(R.id.download_button).performClick();
        // The manager must list exactly one download before the file is checked, so a partly
        // written file is not measured.
        await(() -> DownloadManager.getInstance().getDownloads().size() == 1);
        assertTrue(mFile.length() > 0);
        // Finishing the list and returning its result to my page is what should update the count
        // from "0 media" to "1 media".
        myMedia.finish();
        returnResult(myMedia, myPage);
        awaitText(myPage, "1 media");
        click(myPage.getWindow().getDecorView(), "My downloads");
        assertTrue(texts(((Activity) next()).findViewById(R.id.entry_list)).contains("Product tour"));

        // A new start, without a connection: what the app keeps is its files and settings
        mServer.stop();
        // Saved so the deletion step below can restore the connection.
        NetworkInfo network = mConnectivity.getActiveNetworkInfo();
        shadowOf(mConnectivity).setActiveNetworkInfo(null);
        startPortal().stop();
        // The manager is initialised again from the application, as on a fresh start, so the
        // download must come back from what was stored.
        DownloadManager.initialize(RuntimeEnvironment.getApplication());
        home(mBase);
        NoInternetActivity noInternet = next();
        awaitText(noInternet, "Internet connection lost");
        noInternet.findViewById(R.id.go_to_downloads_layout).performClick();
        DownloadListActivity downloads = next();
        // The only download is at row 0; tapping its entry layout plays it in the downloads
        // screen's player.
        row(downloads, 0).findViewById(R.id.entry_layout).performClick();
        KMSMediaView player = KMSMediaView.get(downloads);
        await(() -> player.findViewById(R.id.icon_play_pause) != null);
        player.findViewById(R.id.icon_play_pause).performClick();
        await(player::isPlaying);
        // 60000 ms, a one-minute video, shows that the local file played and not a stream.
        assertEquals(60000, player.getDuration());

        // Downloads are deleted with a connection
        shadowOf(mConnectivity).setActiveNetworkInfo(network);
        row(downloads, 0).findViewById(R.id.download_button).performClick();
        // android.R.id.button1 is the dialog's positive button, which confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await(() -> !texts(downloads.findViewById(R.id.entry_list)).contains("Product tour"));
        assertFalse(mFile.exists());
    }

    /** A quality the portal sets outside the listed ones still downloads; a download that fails after a new home screen or a sign-in reset the manager is reported. */
    @Test
    public void unlistedQualityDownloadsAndAFailureAfterAResetIsShown() throws Exception {
        // 360p is the quality outside the listed ones, yet row 1's download below must still
        // complete.
        mServer.getData().getAsJsonObject("config").addProperty("downloadToGoQuality", "360p");
        for (JsonElement entry : mServer.getData().getAsJsonArray("entries")) {
            // Pointing e_rapt at a file the server lacks makes its download fail.
            if (entry.getAsJsonObject().get("id").getAsString().equals("e_rapt")) entry.getAsJsonObject().addProperty("file", "missing.mp4");
        }
        KMS.getInstance(RuntimeEnvironment.getApplication()).setKmsOriginalUrl(mBase);
        signIn(mBase);
        EntryListActivity myMedia = myMedia(myPage(mBase, "0 media"));
        row(myMedia, 1).findViewById(R.id.download_button).performClick();
        await(() -> DownloadManager.getInstance().getDownloads().size() == 1);

        // Row 0's download is the one expected to fail.
        ImageView download = row(myMedia, 0).findViewById(R.id.download_button);
        download.performClick();
        // Waits only until the download is in progress, so the reset below happens while it is
        // still pending.
        step(() -> !DownloadManager.getInstance().getDownloadingMap().isEmpty());
        DownloadManager.getInstance().reset();
        // The button going back to the default icon is how the failed download shows.
        await(() -> shadowOf(download.getDrawable()).getCreatedFromResId() == R.drawable.download_default_icon);
    }

    @Test
    public void wifiOnlyRefusesDownloadOnMobileData() throws Exception {
        // With wifi-only set, Robolectric's default network does not count as wifi, so the
        // download is refused.
        KMSApplication.get().setPlayOnWifiOnly(true);
        signIn(mBase);
        EntryListActivity myMedia = myMedia(myPage(mBase, "0 media"));
        ImageView download = row(myMedia, 1).findViewById(R.id.download_button);
        download.performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(myMedia.getString(R.string.download_on_wifi_only_message)));
        await(() -> shadowOf(download.getDrawable()).getCreatedFromResId() == R.drawable.download_default_icon);
        // No file was written, as the refusal comes before any download.
        assertFalse(mFile.exists());
    }

    @Test
    public void signedOutMyPageShowsADownloadThatEndsWhileItIsEmpty() throws Exception {
        KMS.getInstance(RuntimeEnvironment.getApplication()).setKmsOriginalUrl(mBase);
        MyPageActivity myPage = myPage(mBase, "Sign in");
        // Signed out, the downloads section starts hidden.
        View downloads = myPage.findViewById(R.id.scroll_view);
        assertEquals(View.GONE, downloads.getVisibility());
        KMSEntry image = new KMSEntry();
        // mediaType 2 is given by hand, with a thumbnail the test server serves, so no list is
        // needed to get an entry.
        image.initWithJson(new JSONObject().put("id", "e_image").put("name", "Campus map").put("mediaType", 2).put("thumbnailUrl", mBase + "/p/1/thumbnail/entry_id/e_image"));
        // The download starts through the manager with my page as context, while the page's
        // downloads are still empty.
        DownloadManager.getInstance().downloadEntry(myPage, image);
        await(() -> downloads.getVisibility() == View.VISIBLE);
        // Once a download exists, the empty-downloads placeholder must hide.
        assertEquals(View.GONE, myPage.findViewById(R.id.empty_downloads_container).getVisibility());
        assertTrue(texts(downloads).contains("Campus map"));
    }

    @Test
    public void signInWithoutConnectionOffersTheDownloads() throws Exception {
        MyPageActivity myPage = myPage(mBase, "Sign in");
        // The connection goes away after my page loaded, so only the sign-in attempt sees it
        // missing.
        shadowOf(mConnectivity).setActiveNetworkInfo(null);
        myPage.findViewById(R.id.login_button).performClick();
        awaitText(myPage, "Internet connection lost");
        click(myPage.getWindow().getDecorView(), "Go to my downloads");
        assertTrue(next() instanceof DownloadListActivity);
    }
}
