/*
 * The tests go through the upload path end to end: home's upload tab, the kind of media, the read
 * permission, the picker result, UploadActivity, and then UploadMediaService run by hand against
 * the portal in mServer. A successful send is seen in three places: an
 * UploadMediaFinishedBroadcast, a new entry in the portal data found by title, and an xapi
 * entryUpload event for it. contentUri and runUploadService are static so StartPathsTest can reuse
 * them for shared media. The portal config is changed before sign-in to switch off the disclaimer
 * and change the default publish status, and stopping the server shows how a failed send behaves.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.MyMediaEntryListActivity;
import com.evvania.kaltura.kmsapplication.activities.SettingsActivity;
import com.evvania.kaltura.kmsapplication.activities.UploadActivity;
import com.evvania.kaltura.kmsapplication.dialogs.UploadDialog;
import com.evvania.kaltura.kmsapplication.services.UploadMediaService;
import com.evvania.kaltura.kmsapplication.utils.UploadHelper;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.LoginActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Upload: home's upload tab, sign-in, the kind of media, the read permission, the picker, the
 * upload screen (title, publish status, disclaimer) and the upload service against the portal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends PortalTestSupport {
    /**
     * Kept as a field so the shadow's broadcast and started-activity queues can be read across
     * each test's steps.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** A file in the device's shared storage, given as a picker or a share gives it: a content address. */
    static Uri contentUri(String media, String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // Files.copy fails if the target file already exists, so each name can be used only once
        // per test.
        Files.copy(Paths.get("stubs/portal/media", media), file.toPath());
        // the provider keeps its roots in a static, made with an earlier test's storage
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The URI is built with the app package name as the FileProvider authority, the same way a
        // picker or share would hand over a content address.
        Uri uri = FileProvider.getUriForFile(app, "com.evvania.kaltura.kmsapplication", file);
        // read as a stream: the provider's file descriptors need java.io opened to Robolectric
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    private JsonObject entryNamed(String name) {
        // Returns the first entry whose name matches, or null when none does; the failed-send test
        // relies on that null.
        for (JsonElement entry : mServer.getData().getAsJsonArray("entries")) {
            if (name.equals(entry.getAsJsonObject().get("name").getAsString())) return entry.getAsJsonObject();
        }
        return null;
    }

    private void tapUploadTab(HomeActivity home) {
        // The child with id 1 in the bottom navigation is tapped as the upload tab. Idling the
        // main looper lets the tab's click handling run before the test checks for dialogs or new
        // screens.
        home.findViewById(R.id.bottom_navigation).findViewById(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the upload screen started, as the system would. */
    static void runUploadService() {
        // Keeps only started services aimed at UploadMediaService and takes the last one, that is,
        // the latest send. get() throws if no upload was ever started.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream().filter(intent -> UploadMediaService.class.getName().equals(intent.getComponent().getClassName())).reduce((a, b) -> b).get();
        // Creating the service and starting it with startId 1 does by hand what the system would
        // do for the started intent.
        Robolectric.buildService(UploadMediaService.class, send).create().startCommand(0, 1);
    }

    private boolean uploadFinishedSent() {
        // True if any broadcast so far carries the upload-finished action. Tests that expect no
        // broadcast have to clear the earlier ones first.
        return shadowOf(mApp).getBroadcastIntents().stream().anyMatch(intent -> "com.kaltura.UploadMediaFinishedBroadcast".equals(intent.getAction()));
    }

    @Test
    public void uploadTabSignInPickDetailsDisclaimerSend() throws Exception {
        HomeActivity home = home(mBase);
        tapUploadTab(home);

        // not signed in: the portal's login page first
        LoginActivity login = next();
        signInOn(login, mBase);
        returnResult(login, home);
        // After sign-in, home goes on to the upload choice dialog without the tab being tapped
        // again.
        await(() -> ShadowDialog.getLatestDialog() instanceof UploadDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(KMS.getInstance(home).getUserAccess().isUserLoggedIn());

        // the kind of media, the permission to read it, the picker
        ShadowDialog.getLatestDialog().findViewById(R.id.uploadVideoLinearLayout).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, asked.requestedPermissions[0]);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // A result of 0, which is PackageManager.PERMISSION_GRANTED, lets home go on to open the
        // picker.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        ShadowActivity.IntentForResult picker = shadowOf(home).peekNextStartedActivityForResult();
        // The picker is started for a result with request code 1300 and a video type matching the
        // choice made.
        assertEquals(1300, picker.requestCode);
        assertEquals("video/*", picker.intent.getType());
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(contentUri("video.mp4", "clip.mp4")));
        shadowOf(Looper.getMainLooper()).idle();

        // the details: the video's preview, a title, the publish status, the disclaimer
        UploadActivity upload = next();
        assertTrue(upload.findViewById(R.id.player_root).isShown());
        ((EditText) upload.findViewById(R.id.title_edit_text)).setText("My clip");
        shot(upload, "upload-1-details");
        assertTrue(texts(upload.getWindow().getDecorView()).contains("Private"));
        upload.findViewById(R.id.upload_button).performClick();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertTrue(texts(disclaimer.getWindow().getDecorView()).contains("I own the rights to the media I upload."));
        disclaimer.findViewById(R.id.disclaimer_cancel_button).performClick();
        // Cancel closes the disclaimer but leaves the upload screen open, so the upload can be
        // tried again.
        assertFalse(disclaimer.isShowing() || upload.isFinishing());
        upload.findViewById(R.id.upload_button).performClick();
        disclaimer = ShadowDialog.getLatestDialog();
        disclaimer.findViewById(R.id.disclaimer_agree_button).performClick();
        // Agreeing to the disclaimer finishes the upload screen and starts the service.
        assertTrue(upload.isFinishing());

        // the service sends it; the portal keeps the file as the user's entry
        runUploadService();
        await(this::uploadFinishedSent);
        JsonObject entry = entryNamed("My clip");
        assertEquals("demo", entry.get("userId").getAsString());
        assertEquals(1, entry.get("mediaType").getAsInt());
        assertTrue(entry.get("disclaimerAgreed").getAsBoolean());
        String sent = "\"entryId\":\"" + entry.get("id").getAsString() + "\"";
        // The xapi event is matched by the new entry's id, so an event for any other entry does
        // not count.
        await(() -> mServer.getData().getAsJsonArray("xapiEvents").asList().stream().anyMatch(event -> event.toString().contains("entryUpload") && event.toString().contains(sent)));

        // back home, my media opens, with the new entry
        returnResult(upload, home);
        // The launch is peeked, not taken, so next() can still take my media once it has started.
        await(() -> shadowOf(mApp).peekNextStartedActivity().getComponent() != null);
        MyMediaEntryListActivity myMedia = next();
        await(() -> texts(myMedia.getWindow().getDecorView()).contains("My clip"));
        shot(myMedia, "upload-2-my-media");
    }

    @Test
    public void uploadTabStopsForWifiOnlyViewersDeniedPermissionAndCanceledPicker() throws Exception {
        signIn(mBase);
        HomeActivity home = home(mBase);
        View tab = home.findViewById(R.id.bottom_navigation).findViewById(1);

        // wifi only on a mobile network: an alert that offers the settings
        KMSApplication.get().setPlayOnWifiOnly(true);
        tapUploadTab(home);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        // The tab stays disabled while the wifi-only alert is open and is enabled again once the
        // alert's positive button has been pressed.
        assertFalse(tab.isEnabled());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tab.isEnabled());
        KMSApplication.get().setPlayOnWifiOnly(false);

        // denied permission, then a picker closed with nothing picked
        tapUploadTab(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.uploadAudioLinearLayout).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, asked.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, and in that case the content picker must not be
        // opened.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadowOf(mApp).peekNextStartedActivity().getAction());
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        tapUploadTab(home);
        ShadowDialog.getLatestDialog().findViewById(R.id.uploadAudioLinearLayout).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(home).peekNextStartedActivityForResult();
        assertEquals("audio/*", picker.intent.getType());
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker's launch is still the one taken next, so the canceled result started no
        // upload screen.
        assertEquals(picker.intent, shadowOf(mApp).getNextStartedActivity());
        assertTrue(tab.isEnabled());

        // a viewer may not add media
        mServer.getData().getAsJsonArray("users").get(0).getAsJsonObject().addProperty("role", "viewerRole");
        home = home(mBase);
        tapUploadTab(home);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.it_seems_you_do_not_have_privileges_to_add_media)));
    }

    @Test
    public void uploadScreenTitleRulePublishStatusNoDisclaimerAndFailedSend() throws Exception {
        JsonObject config = mServer.getData().getAsJsonObject("config");
        // With displayBeforeUpload false, one click on the upload button sends without a dialog,
        // and the entry records disclaimerAgreed as false.
        config.getAsJsonObject("disclaimer").addProperty("displayBeforeUpload", false);
        config.addProperty("defaultPublishStatusOnUpload", "Unlisted");
        signIn(mBase);
        HomeActivity home = home(mBase);
        File image = new File(home.getCacheDir(), "map.png");
        Files.copy(Paths.get("stubs/portal/media/thumb.png"), image.toPath());

        // An image path goes straight to the upload screen, which shows a thumbnail instead of the
        // player.
        UploadHelper.openUploadActivity(home, image.getPath());
        UploadActivity upload = next();
        assertTrue(upload.findViewById(R.id.entry_thumbnail).isShown());
        assertFalse(upload.findViewById(R.id.player_root).isShown());
        assertTrue(texts(upload.getWindow().getDecorView()).contains(upload.getString(R.string.publish_status_unlisted_title)));
        EditText title = upload.findViewById(R.id.title_edit_text);
        View send = upload.findViewById(R.id.upload_button);
        // A title of only spaces counts as empty and keeps the upload button disabled.
        title.setText("   ");
        assertFalse(send.isEnabled());
        title.setText("Map");
        send.performClick();
        runUploadService();
        await(this::uploadFinishedSent);
        JsonObject entry = entryNamed("Map");
        // The image upload is stored with mediaType 2, where the video upload earlier had 1.
        assertEquals(2, entry.get("mediaType").getAsInt());
        assertFalse(entry.get("disclaimerAgreed").getAsBoolean());

        // the portal is gone before the next send: a toast, and nothing kept
        shadowOf(mApp).clearBroadcastIntents();
        mServer.stop();
        UploadHelper.openUploadActivity(home, image.getPath());
        upload = next();
        ((EditText) upload.findViewById(R.id.title_edit_text)).setText("Plan");
        upload.findViewById(R.id.upload_button).performClick();
        runUploadService();
        // The failure shows up as a toast, so the test waits for a toast instead of a broadcast.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(upload.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(uploadFinishedSent());
        assertNull(entryNamed("Plan"));
    }
}
