/*
 * Checks the settings screen opened from home's settings button, and the places its values take
 * effect. These are the player at the end of an entry, the wifi-only hold in the bottom-sheet
 * player, and the portal config that hides or offers switches. Tests set portal config in
 * mServer's data, or application state, before opening home. Playback goes through
 * playFirstPlaylist, which loads the first home playlist into the application's playlist data and
 * then plays it.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.OpenSourceActivity;
import com.evvania.kaltura.kmsapplication.activities.SettingsActivity;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Settings: the screen from home's settings button, and the values read back where they count:
 * continuous play at the end of an entry, wifi only in the player, the portal's own switches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends PortalTestSupport {
    private static SettingsActivity openSettings(HomeActivity home) throws Exception {
        home.findViewById(R.id.settings_image_view).performClick();
        return next();
    }

    private static boolean checked(Activity activity, int id) {
        // Casts to SwitchCompat, so the id must name a switch.
        return ((SwitchCompat) activity.findViewById(id)).isChecked();
    }

    /** Plays the home's first playlist from its first entry, in the bottom-sheet player. */
    private static KMSMediaView playFirstPlaylist(HomeActivity home) {
        ArrayList<KMSEntry> entries = new ArrayList<>();
        // Takes the entries of the first of the config's home playlists, casting each to KMSEntry
        // because the loop yields plain Objects.
        for (Object entry : KMS.getInstance(home).getConfig().getHomePlaylists().getObjects().get(0).getEntries().getObjects()) {
            entries.add((KMSEntry) entry);
        }
        // The third argument, 0, is the position later read back through
        // getPlaylistData().getPosition().
        KMSApplication.get().setPlaylistData(entries, null, 0, null, null, false);
        home.playPlaylist();
        return KMSMediaView.get(home);
    }

    @Test
    public void settingsFromHomeChangedKeptAndOpenSourceNotices() throws Exception {
        HomeActivity home = home(mBase);
        SettingsActivity settings = openSettings(home);
        // the portal allows no push notifications
        assertEquals(View.GONE, settings.findViewById(R.id.push_notifications_switch).getVisibility());
        // Defaults before any change: continuous play on, wifi only off, download quality 720p.
        assertTrue(checked(settings, R.id.continuous_play_switch));
        assertFalse(checked(settings, R.id.wifi_only_switch));
        TextView quality = settings.findViewById(R.id.download_quality_text);
        assertEquals("720p", quality.getText().toString());
        shot(settings, "settings-1");

        settings.findViewById(R.id.continuous_play_switch).performClick();
        settings.findViewById(R.id.wifi_only_switch).performClick();
        // A switch toggle alone already sets RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        settings.findViewById(R.id.download_quality_layout).performClick();
        AlertDialog qualities = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the quality list is 480p; picking it closes the dialog and updates the label.
        qualities.getListView().performItemClick(null, 1, 1);
        assertFalse(qualities.isShowing());
        assertEquals("480p", quality.getText().toString());

        settings.findViewById(R.id.open_source_text).performClick();
        OpenSourceActivity notices = next();
        String url = notices.getString(R.string.open_source_url);
        // The notices page loads the open_source_url string, and its open-in-browser action sends
        // the same URL in an ACTION_VIEW intent.
        assertEquals(url, shadowOf((WebView) notices.findViewById(R.id.opensource_webview)).getLastLoadedUrl());
        shadowOf(notices).clickMenuItem(R.id.action_open_in_browser);
        Intent browser = shadowOf(notices.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        // a new settings screen shows what was chosen
        settings = openSettings(home);
        assertFalse(checked(settings, R.id.continuous_play_switch));
        assertTrue(checked(settings, R.id.wifi_only_switch));
        assertEquals("480p", ((TextView) settings.findViewById(R.id.download_quality_text)).getText().toString());
        // The chosen quality also reaches the DownloadManager singleton, not just the screen.
        assertEquals("480p", DownloadManager.getInstance().getDownloadQuality());
    }

    @Test
    public void portalWithoutContinuousPlayTurnsItOffAndAnEndedEntryStays() throws Exception {
        JsonObject config = mServer.getData().getAsJsonObject("config");
        config.addProperty("playlistContinuousPlay", false);
        config.addProperty("allowPushNotifications", true);
        // Push is turned off locally first, so its switch starts unchecked even though the portal
        // allows push.
        Utils.setPushNotificationEnabled(KMSApplication.get(), false);
        HomeActivity home = home(mBase);
        SettingsActivity settings = openSettings(home);
        assertEquals(View.GONE, settings.findViewById(R.id.continuous_play_switch).getVisibility());
        // With the portal value false, continuous play reads as off even though it defaults to on,
        // and its switch is hidden.
        assertFalse(Utils.isContinuousPlayEnabled(home));
        // push is offered and keeps the user's choice
        assertFalse(checked(settings, R.id.push_notifications_switch));
        settings.findViewById(R.id.push_notifications_switch).performClick();
        assertTrue(Utils.isPushNotificationEnabled(home));

        KMSMediaView media = playFirstPlaylist(home);
        await(() -> media.getPlayer() != null && media.getPlayer().isPlaying());
        // Advances the main looper 15 seconds, past the entry's end at 10000 ms. The player stops
        // there, and the playlist position stays 0 instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse(media.getPlayer().isPlaying());
        assertEquals(10000, media.getPlayer().getCurrentPosition());
        assertEquals(0, KMSApplication.get().getPlaylistData().getPosition());
    }

    @Test
    public void wifiOnlyHoldsThePlayerUntilTurnedOffInSettings() throws Exception {
        // Set on the application before home opens, so the first play meets the wifi-only hold.
        KMSApplication.get().setPlayOnWifiOnly(true);
        HomeActivity home = home(mBase);
        KMSMediaView media = playFirstPlaylist(home);
        // a mobile network: the player offers the settings instead of playing
        await(() -> media.findViewById(R.id.play_on_wifi_only) != null);
        assertTrue(media.findViewById(R.id.play_on_wifi_only).isShown());
        media.findViewById(R.id.change_settings).performClick();
        SettingsActivity settings = next();
        settings.findViewById(R.id.wifi_only_switch).performClick();
        // Back closes settings and returnResult hands its result to home, after which the held
        // player starts and the hold view is no longer shown.
        settings.onBackPressed();
        returnResult(settings, home);
        await(() -> media.getPlayer() != null && media.getPlayer().isPlaying());
        assertFalse(media.findViewById(R.id.play_on_wifi_only).isShown());
    }
}
