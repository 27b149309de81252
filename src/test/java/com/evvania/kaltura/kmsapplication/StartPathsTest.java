/*
 * Each test drives StartActivity with a share or view intent and follows the screens it opens,
 * checking what ends up on screen and in the portal data held by mServer. The start helper chains
 * the steps every path shares: StartActivity finishing, LoadingActivity finishing, then the screen
 * that comes after. Shared media leads to an UploadActivity fed with a copy of the file, and links
 * lead to a playlist page, a channel list, or home playing the named entry.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.ChannelsListActivity;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.activities.PlaylistPageActivity;
import com.evvania.kaltura.kmsapplication.activities.SettingsActivity;
import com.evvania.kaltura.kmsapplication.activities.StartActivity;
import com.evvania.kaltura.kmsapplication.activities.UploadActivity;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start's other paths, with a portal picked before: media shared to the app, and links (a
 * portal link, a long dynamic link) to a playlist, a channel or an entry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPathsTest extends PortalTestSupport {
    @Before
    public void portalPicked() {
        // Saving mBase as the KMS instance address before each test makes the start treat a portal
        // as already picked; the last test stops the server to show the picker when that address
        // no longer answers.
        KMS.getInstance(RuntimeEnvironment.getApplication()).setKmsInstanceUrl(mBase);
    }

    /** Starts the app with the intent, goes through loading, and gives the screen the app opened last. */
    private static <T extends Activity> T start(Intent intent) throws Exception {
        // Each await polls until the screen finishes before next() takes the one it opened. The
        // generic return is cast at the call site, so if the app opens a different screen the test
        // fails with a ClassCastException.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        await(start::isFinishing);
        LoadingActivity loading = next();
        await(loading::isFinishing);
        return next();
    }

    /** A link as a browser hands it on: with the browser's extra. */
    private static Intent viewLink(String link) {
        // The extra names a browser package, so the intent looks like a link handed on by a
        // browser rather than one sent directly to the app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("com.android.browser.application_id", "com.android.chrome");
    }

    @Test
    public void videoSharedWhileSignedOutSignsInThenUploads() throws Exception {
        // The stream is a content address from UploadTest.contentUri, as a share from another app
        // would give it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, UploadTest.contentUri("video.mp4", "shared.mp4"));
        // Home is what start returns here, because the login screen only opens over it afterwards.
        HomeActivity home = start(share);
        // signed out: the portal's login page over home first, then the upload screen with the file
        LoginActivity login = next();
        signInOn(login, mBase);
        returnResult(login, home);
        // peekNextStartedActivity leaves the launch in place, so the wait ends once the upload
        // screen has been started and next() can take it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent() != null);
        UploadActivity upload = next();
        String file = upload.getIntent().getStringExtra("upload_filename");
        assertEquals(new File(upload.getCacheDir(), "shared.mp4").getPath(), file);
        assertTrue(new File(file).length() > 0);
        assertTrue(upload.findViewById(R.id.player_root).isShown());
        assertTrue(texts(upload.getWindow().getDecorView()).contains("Demo User"));
        ((EditText) upload.findViewById(R.id.title_edit_text)).setText("Shared clip");
        shot(upload, "start-shared-media");
        upload.findViewById(R.id.upload_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.disclaimer_agree_button).performClick();
        UploadTest.runUploadService();
        // The entry is found by the typed title and by the userId "demo" of the user who just
        // signed in.
        await(() -> mServer.getData().getAsJsonArray("entries").asList().stream().anyMatch(entry -> "Shared clip".equals(entry.getAsJsonObject().get("name").getAsString())
                && "demo".equals(entry.getAsJsonObject().get("userId").getAsString())));
    }

    @Test
    public void mediaSharedWhileTheAppRunsOpensOnItsReturn() throws Exception {
        signIn(mBase);
        // The paused SettingsActivity is the screen the app was showing before the share arrived.
        ActivityController<SettingsActivity> running = Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM, UploadTest.contentUri("audio.mp3", "talk.mp3")));
        // the app's own task holds the screen it showed: the start leaves the shared media to it
        shadowOf(start.get()).setIsTaskRoot(false);
        start.setup();
        // When StartActivity is not the task root, it finishes at once during setup without
        // opening anything itself.
        assertTrue(start.get().isFinishing());
        // Resuming the running screen is what brings up loading and then the upload screen with
        // the shared file.
        running.resume();
        LoadingActivity loading = next();
        await(loading::isFinishing);
        UploadActivity upload = next();
        assertEquals(new File(upload.getCacheDir(), "talk.mp3").getPath(), upload.getIntent().getStringExtra("upload_filename"));
    }

    @Test
    public void linksOpenThePlaylistChannelOrEntryTheyName() throws Exception {
        PlaylistPageActivity playlist = start(viewLink(mBase + "/playlist/dedicated/p_learning/Learning"));
        await(() -> "Learning".equals(String.valueOf(((Toolbar) playlist.findViewById(R.id.toolbar)).getTitle())));
        shot(playlist, "start-link-playlist");

        // In the long dynamic link, the link parameter carries the encoded channel address. Only
        // that address decides the screen that opens.
        ChannelsListActivity channel = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.page.link/?link=" + Uri.encode(mBase + "/channel/c_main") + "&apn=x")));
        await(() -> "Main channel".equals(String.valueOf(((Toolbar) channel.findViewById(R.id.toolbar)).getTitle())));

        HomeActivity home = start(viewLink(mBase + "/media/Welcome+video/e_video"));
        KMSMediaView media = KMSMediaView.get(home);
        await(() -> media.getPlayer() != null && media.getPlayer().isPlaying());
        // Opening an entry link puts that entry first in the application's playlist data.
        assertEquals("e_video", KMSApplication.get().getPlaylistData().getEntries().get(0).getId());
    }

    @Test
    public void savedPortalThatNoLongerAnswersShowsThePicker() throws Exception {
        mServer.stop();
        // The LoadingActivity is built without an intent, so it starts from the saved address
        // alone.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        await(() -> loading.findViewById(R.id.url_edit_text) != null);
        assertFalse(loading.isFinishing());
    }
}
