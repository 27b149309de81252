/*
 * Robolectric tests play portal entries in KMSMediaView, starting each time from a page of the
 * home screen's first pager, and check what the player shows and what it reports to the local
 * portal server. Time moves only when the main looper is idled: playFor advances it by a given
 * number of milliseconds, and waitFor advances it 50 ms before each check of its condition, so
 * playback positions follow the simulated clock. Results are read back from the server's JSON
 * arrays, such as userEntries and xapiEvents, through records under the server's lock. Many tests
 * edit that data before home(...) loads the page. Where no public hook exists, private fields of
 * KMSMediaView and PortalServer are read by reflection to reconfigure plugins or clear sessions.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.data.HotspotContentData;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerHistoryPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerHotspotPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerRaptPlugin;
import com.evvania.kaltura.kmsapplication.player_plugins.PlayerXAPIPlugin;
import com.evvania.kaltura.kmsapplication.playkit.presenter.PresenterController;
import com.evvania.kaltura.kmsapplication.playkit.presenter.SubPresenterControllerInterface;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kaltura.tvplayer.KalturaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portal.PortalServer;

/**
 * Playing an entry in each of its forms, as a user does: the home screen, a tap on the entry's
 * page of the first playlist, the bottom-sheet player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends PortalTestSupport {
    /** The home screen, with its first playlist. */
    private HomeActivity home(boolean signedIn) throws Exception {
        // Signing in must come before the home screen loads so that the page and the players are
        // built for the signed-in user.
        if (signedIn) {
            signIn(mBase);
        }
        HomeActivity home = PortalTestSupport.home(mBase);
        // Every test goes on to call play(), which needs a ViewPager somewhere in the home layout,
        // so the wait is for that pager rather than for a child count.
        await(() -> pager(home.findViewById(R.id.home_page_layout)) != null);
        return home;
    }

    /**
     * The search is depth first and returns the first ViewPager in child order, or null; a view
     * that is not a ViewGroup ends the loop at once, so only that view itself is checked.
     */
    private static ViewPager pager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager pager = pager(((ViewGroup) view).getChildAt(i));
            if (pager != null) {
                return pager;
            }
        }
        return null;
    }

    /** Taps the page of the named entry in the first playlist and waits for its player to load. */
    private static KMSMediaView play(HomeActivity home, String name) throws Exception {
        ViewPager pager = pager(home.findViewById(R.id.home_page_layout));
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Pages are selected one by one without smooth scrolling, and idling the looper lets
            // the pager create the page and its neighbours before their titles are read.
            pager.setCurrentItem(i, false);
            shadowOf(Looper.getMainLooper()).idle();
            // Only the pages the pager currently holds are scanned, so a page can be checked more
            // than once; the first one whose card_title matches exactly is clicked.
            for (int c = 0; c < pager.getChildCount(); c++) {
                View page = pager.getChildAt(c);
                if (name.equals(((TextView) page.findViewById(R.id.card_title)).getText().toString())) {
                    page.performClick();
                    // The media view is returned right after the click, so its player may still be
                    // loading; callers wait for playback themselves.
                    return KMSMediaView.get(home);
                }
            }
        }
        // Reaching this line means no page in the adapter's count shows the name.
        throw new AssertionError("no page " + name);
    }

    /** The view that shows the text, or null. */
    private static View withText(View view, String text) {
        // The match is on the whole text, exact and case-sensitive, and the search returns the
        // first match in depth-first child order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the media view holds the view now (it is laid out again for each entry) and shows it. */
    private static boolean shown(View root, int id) {
        View view = root.findViewById(id);
        // Only the view's own visibility is checked, not its parents', unlike isShown; null comes
        // back when the view is not in the media view's hierarchy at the moment.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** Waits as a user does: the main looper's clock (the player's and the image loader's) runs on meanwhile. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Plain await only polls and leaves the clock still; here each poll first runs 50 ms of
        // main-looper time, so a condition that needs playback to progress can become true.
        await(() -> {
            playFor(50);
            return condition.getAsBoolean();
        });
    }

    private static void playFor(long ms) {
        // idleFor runs every main-looper task due within the duration and moves the looper's clock
        // forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The server's records of a kind ("userEntries", "xapiEvents") with the given field value, as text. */
    private String records(String kind, String field, String value) {
        // Each matching record is added as one JSON line ending in a newline, so callers count
        // matches with split("\n"); an empty result still splits into one element, so such counts
        // are read only after a match is awaited.
        StringBuilder found = new StringBuilder();
        // the portal changes its data under its own lock
        synchronized (mServer) {
            mServer.getData().getAsJsonArray(kind).forEach(record -> {
                // The field is read as a string, so numbers and text both compare as text, and
                // records without the field are skipped.
                if (record.getAsJsonObject().has(field) && value.equals(record.getAsJsonObject().get(field).getAsString())) {
                    found.append(record).append('\n');
                }
            });
        }
        return found.toString();
    }

    private JsonObject entry(String id) {
        // The returned object is the live one in the server data, so tests that change it change
        // what the portal serves; an unknown id fails with that id as the message.
        for (JsonElement entry : mServer.getData().getAsJsonArray("entries")) {
            if (id.equals(entry.getAsJsonObject().get("id").getAsString())) {
                return entry.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }

    @Test
    public void videoResumesFromHistoryPlaysAndRecords() throws Exception {
        HomeActivity home = home(true);
        // The test signs in so that the portal's view history can resume the video.
        KMSMediaView media = play(home, "Welcome video");
        await(() -> media.getPlayer().isPlaying());
        KalturaPlayer player = media.getPlayer();
        long start = player.getCurrentPosition();
        // The resume point comes from the user's history on the server, so playback must start
        // within the sixth second, not at 0.
        assertTrue("resumed at " + start, start >= 5000 && start < 6000);
        playFor(2000);
        // 2000 ms of looper time must move the position by 2000 ms, within 300.
        assertEquals(start + 2000, player.getCurrentPosition(), 300);
        // The expected label is built from whole seconds after "0:0", which holds while under 10
        // s; for example, 7400 ms gives "0:07 / 0:10".
        String time = "0:0" + player.getCurrentPosition() / 1000 + " / 0:10";
        // Tapping the screen-size icon brings the controls up, where the time label is shown.
        media.findViewById(R.id.icon_screen_size).performClick();
        assertTrue(texts(media).toString(), texts(media).contains(time));
        media.findViewById(R.id.icon_play_pause).performClick();
        assertFalse(player.isPlaying());
        // After the pause, the history record's lastTimeReached must equal the paused position in
        // whole seconds, and xAPI must hold both a pause and a play for the entry.
        await(() -> records("userEntries", "entryId", "e_video").contains("\"lastTimeReached\":" + player.getCurrentPosition() / 1000));
        await(() -> records("xapiEvents", "eventType", "pause").contains("e_video"));
        assertTrue(records("xapiEvents", "eventType", "play").contains("e_video"));
    }

    @Test
    public void audioPlaysToItsEndAndTheNextEntryFollows() throws Exception {
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Morning podcast");
        await(() -> media.getPlayer().isPlaying());
        ViewGroup playerView = (ViewGroup) media.getPlayer().getPlayerView();
        // For audio, the player view's first child is hidden and the image controls and the
        // entry's thumbnail show instead.
        assertEquals(View.GONE, playerView.getChildAt(0).getVisibility());
        waitFor(() -> shown(media, R.id.image_controls));
        assertEquals(8, KMSApplication.get().getPlaylistData().getPosition());
        assertEquals(View.VISIBLE, media.findViewById(R.id.entry_thumbnail).getVisibility());
        // xAPI: past the portal's end threshold (90 %) the end is reported, once
        await(() -> records("xapiEvents", "playPercentage", "playReached100Percent").contains("e_audio"));
        // Exactly one end record must exist for the entry, so reaching the threshold does not
        // report it again on later progress updates.
        assertEquals(1, records("xapiEvents", "playPercentage", "playReached100Percent").split("\n").length);
    }

    @Test
    public void liveWaitsOffAirUntilThePortalSaysItIsLive() throws Exception {
        // The live status object is the one the server serves, so changing its liveMessage later
        // switches the entry on air while the view waits.
        JsonObject status = entry("e_live").getAsJsonObject("liveStatus");
        status.addProperty("liveMessage", "upcomingEvent");
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Live town hall");
        waitFor(() -> shown(media, R.id.live_off_air_container));
        List<String> shown = texts(media);
        assertTrue(shown.toString(), shown.contains("Upcoming event"));
        status.addProperty("liveMessage", "liveNow");
        waitFor(() -> !shown(media, R.id.live_off_air_container));
        waitFor(() -> media.getPlayer().isPlaying());
        // at the live edge, which moves on as it plays
        KalturaPlayer player = media.getPlayer();
        // Live playback sits at the live edge: position equals duration, and both still match
        // after 3 s more of playing.
        assertEquals(player.getDuration(), player.getCurrentPosition());
        playFor(3000);
        assertTrue(player.isPlaying());
        assertEquals(player.getDuration(), player.getCurrentPosition());
    }

    @Test
    public void youTubeEntryPlaysInTheYouTubePlayerAndItsEndIsRecorded() throws Exception {
        HomeActivity home = home(true);
        KMSMediaView media = play(home, "Conference keynote");
        waitFor(media::isPlaying);
        // The entry plays in the youtube_player_view while the regular player_root is hidden, so
        // positions are read from the media view rather than the player.
        assertEquals(View.VISIBLE, media.findViewById(R.id.youtube_player_view).getVisibility());
        assertEquals(View.GONE, media.findViewById(R.id.player_root).getVisibility());
        long start = media.getCurrentPosition();
        playFor(2000);
        assertEquals(start + 2000, media.getCurrentPosition(), 300);
        // the stand-in's clips last a minute; then the next entry of the playlist plays
        playFor(60000);
        await(() -> records("userEntries", "entryId", "e_youtube").contains("viewHistory.PLAYBACK_COMPLETE"));
        assertEquals(2, KMSApplication.get().getPlaylistData().getPosition());
    }

    @Test
    public void multiSourceEntrySwitchesSourcesWherePlayingGot() throws Exception {
        // The other sources get durations of 20 s and 30 s, against the main source's 10 s, so the
        // loaded source can be told apart by its duration.
        entry("e_multi_cam").addProperty("duration", 20);
        entry("e_multi_screen").addProperty("duration", 30);
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Lecture with two cameras");
        waitFor(() -> media.getPlayer().isPlaying());
        KalturaPlayer player = media.getPlayer();
        // Tapping the screen-size icon shows the controls, including the switch-source button
        // opened below.
        media.findViewById(R.id.icon_screen_size).performClick();
        playFor(2000);
        assertEquals(10000, player.getDuration());
        // the other sources, listed under the switch icon
        media.findViewById(R.id.switch_source_card_view).performClick();
        RecyclerView sources = media.findViewById(R.id.multi_sources_recycler_view);
        waitFor(() -> sources.getVisibility() == View.VISIBLE && sources.findViewHolderForAdapterPosition(1) != null);
        // paused, the position stays put while the other source loads; the switch plays it
        player.pause();
        long position = player.getCurrentPosition();
        // Position 0 of the sources list selects a different source each time: first the 20 s one,
        // then, after that switch, the 30 s one.
        sources.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> player.getDuration() == 20000 && player.isPlaying());
        // The new source starts from the old position rounded down to whole seconds; for example,
        // 2345 ms gives 2000, compared within 300.
        assertEquals(position / 1000 * 1000, player.getCurrentPosition(), 300);
        media.findViewById(R.id.switch_source_card_view).performClick();
        waitFor(() -> sources.getVisibility() == View.VISIBLE && sources.findViewHolderForAdapterPosition(1) != null);
        sources.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> player.getDuration() == 30000 && player.isPlaying());
    }

    @Test
    public void chaptersAndSlidesListAndJumpToTheOnePicked() throws Exception {
        // With the description of cue point 1 removed, the sheet must show an empty description
        // for that slide instead of failing.
        mServer.getData().getAsJsonArray("cuePoints").get(1).getAsJsonObject().remove("description");
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Course with slides");
        waitFor(() -> media.getPlayer().isPlaying());
        media.findViewById(R.id.icon_screen_size).performClick();
        media.findViewById(R.id.open_cue_points).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView cuePoints = sheet.findViewById(R.id.cue_points_recycler_view);
        waitFor(() -> cuePoints.findViewHolderForAdapterPosition(0) != null);
        List<String> shown = texts(sheet.getWindow().getDecorView());
        // Chapters are listed with their time and type before the title, and a description's
        // quotes are shown as they are.
        assertTrue(shown.toString(), shown.contains("0:00 CHAPTER 1 Introduction") && shown.contains("The \"basics\" first"));
        // swiped on to the first slide, which has no description
        ((LinearLayoutManager) cuePoints.getLayoutManager()).scrollToPositionWithOffset(1, 0);
        waitFor(() -> ((TextView) sheet.findViewById(R.id.cue_point_title_text_view)).getText().toString().endsWith("Slide one"));
        assertEquals("", ((TextView) sheet.findViewById(R.id.cue_point_description_text_view)).getText().toString());
        // the second slide, at 0:40
        cuePoints.scrollToPosition(2);
        waitFor(() -> cuePoints.findViewHolderForAdapterPosition(2) != null);
        cuePoints.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Picking a slide seeks exactly to its start, 40000 ms, closes the sheet and shows the
        // slide image on the player.
        assertEquals(40000, media.getPlayer().getCurrentPosition());
        assertFalse(sheet.isShowing());
        assertTrue(shown(media, R.id.slide_image_view));
    }

    @Test
    public void hotspotsShowInTheirTimeAndJumpOrOpenTheirLink() throws Exception {
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Product tour");
        waitFor(() -> media.getPlayer().isPlaying());
        KalturaPlayer player = media.getPlayer();
        // At the start of playback the hotspot is not shown yet; it appears only after 2.5 s of
        // play.
        assertEquals(null, withText(media, "Skip to the demo"));
        playFor(2500);
        await(() -> withText(media, "Skip to the demo") != null);
        withText(media, "Skip to the demo").performClick();
        // The jump hotspot seeks exactly to 30000 ms; there the first hotspot goes and the link
        // hotspot shows.
        assertEquals(30000, player.getCurrentPosition());
        await(() -> withText(media, "Read more") != null && withText(media, "Skip to the demo") == null);
        withText(media, "Read more").performClick();
        // Opening the link pauses playback and starts an activity whose data is the hotspot's
        // link.
        assertFalse(player.isPlaying());
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://example.com/more", browser.getDataString());
    }

    @Test
    public void interactivePathSwitchesNodesByItsHotspotsAndEndsWithItsLastNode() throws Exception {
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Choose your path");
        waitFor(() -> media.getPlayer().isPlaying());
        KalturaPlayer player = media.getPlayer();
        // The start node lasts 30 s, so a tenth of it is 3 s and 3.5 s of play is past the point
        // where its hotspots show.
        assertEquals(30000, player.getDuration());
        // the start node's hotspots show from a tenth of its length
        playFor(3500);
        await(() -> withText(media, "to video") != null && withText(media, "to audio") != null);
        withText(media, "to video").performClick();
        // the video node: its entry and its own hotspot
        waitFor(() -> player.getDuration() == 10000 && player.isPlaying());
        waitFor(() -> withText(media, "more") != null && withText(media, "to video") == null);
        assertEquals(5, KMSApplication.get().getPlaylistData().getPosition());
        // the last node's end is the entry's: the playlist goes on
        playFor(10000);
        // 10 s of play ends the last node, which ends the entry, and continuous play moves the
        // playlist from position 5 to 6.
        await(() -> KMSApplication.get().getPlaylistData().getPosition() == 6);
    }

    @Test
    public void quizWelcomesAsksAtEachQuestionAndScoresTheSubmission() throws Exception {
        HomeActivity home = home(true);
        View screen = home.getWindow().getDecorView();
        KMSMediaView media = play(home, "Safety quiz");
        waitFor(() -> withText(screen, "Welcome to this quiz") != null);
        assertTrue(texts(screen).contains("Answer the questions as the video plays."));
        KalturaPlayer player = media.getPlayer();
        // The welcome screen holds the player paused until Continue is tapped.
        assertFalse(player.isPlaying());
        withText(screen, "Continue").performClick();
        assertTrue(player.isPlaying());
        // a choice, true or false (answered wrong), a reflection point and an open question
        answer(screen, "Which colour are the thumbnails here?", "Blue");
        answer(screen, "The portal keeps its data in memory.", "False");
        answer(screen, "Think about where you would use this.", "Save");
        // the open question skipped: the end is almost done, and its Continue asks that question
        answer(screen, "Describe the portal in a few words.", "Continue");
        // Skipping the open question leads to the almost-done screen, which counts 3 answered of
        // 4.
        waitFor(() -> withText(screen, "Almost done") != null);
        assertTrue(texts(screen).contains("You answered 3 of 4 questions. Continue to answer the rest."));
        withText(screen, "Continue").performClick();
        // Continue seeks back to the unanswered question at 40 s and holds the player paused
        // there.
        waitFor(() -> withText(screen, "Describe the portal in a few words.") != null);
        assertFalse(player.isPlaying());
        assertEquals(40, player.getCurrentPosition() / 1000);
        ((EditText) screen.findViewById(R.id.open_answer)).setText("Small");
        withText(screen, "Save").performClick();
        waitFor(() -> withText(screen, "Continue") != null);
        withText(screen, "Continue").performClick();
        // the end: every question answered, so the quiz is submitted and scored
        waitFor(() -> withText(screen, "Quiz completed") != null);
        // After the submission, info_primary shows the score and the per-question results; the
        // reflection point, question 3, gets no result line.
        screen.findViewById(R.id.info_primary).performClick();
        waitFor(() -> withText(screen, "Your score: 50%") != null);
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), String.join("\n", shown).contains("1. Which colour are the thumbnails here? Correct\n"
                + "2. The portal keeps its data in memory. Incorrect\n4. Describe the portal in a few words. Answered"));
        // The quiz attempt in userEntries must have status quiz.3 and xAPI must hold a
        // quizComplete event for the entry.
        assertTrue(records("userEntries", "entryId", "e_quiz").contains("quiz.3"));
        await(() -> records("xapiEvents", "eventType", "quizComplete").contains("e_quiz"));
    }

    /** Plays on to the question, and picks the answer. */
    private static void answer(View screen, String question, String answer) throws InterruptedException {
        // The answer's text must appear on screen while the question shows; waiting for the
        // question to go ensures the answer was taken before the next one is awaited.
        waitFor(() -> withText(screen, question) != null);
        withText(screen, answer).performClick();
        waitFor(() -> withText(screen, question) == null);
    }

    @Test
    public void castTakesPlaybackOverAndGivesItBackWhereItGot() throws Exception {
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Welcome video");
        waitFor(() -> media.getPlayer().isPlaying());
        KalturaPlayer player = media.getPlayer();
        playFor(3000);
        long position = player.getCurrentPosition();
        // A cast device connects: the cast session (a device, outside the app) asks the player's presenters to hand over
        Field presenters = KMSMediaView.class.getDeclaredField("mPresenterController");
        presenters.setAccessible(true);
        ((PresenterController) presenters.get(media)).requestActivatePresenter(SubPresenterControllerInterface.PresentersType.CAST_PRESENTER);
        assertFalse(player.isPlaying());
        assertTrue(texts(media).toString(), texts(media).contains("Connecting to the cast device… (e_video)"));
        withText(media, "Play on this device").performClick();
        assertTrue(player.isPlaying());
        // Playing back on the device resumes at the position rounded down to whole seconds,
        // exactly; for example, 3120 ms gives 3000.
        assertEquals(position / 1000 * 1000, player.getCurrentPosition());
        assertFalse(texts(media).contains("Play on this device"));
    }

    @Test
    public void anAnonymousEndRecordsNoHistoryAndWithoutContinuousPlayThePlaylistStops() throws Exception {
        HomeActivity home = home(false);
        // With continuous play off, the end of the entry must leave the playlist where it is.
        Utils.setContinuousPlayEnabled(home, false);
        KMSMediaView media = play(home, "Conference keynote");
        waitFor(media::isPlaying);
        playFor(61000);
        await(() -> !media.isPlaying());
        // time for a history request to reach the portal
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", records("userEntries", "entryId", "e_youtube"));
        assertEquals(1, KMSApplication.get().getPlaylistData().getPosition());
    }

    @Test
    public void playRefusedWithItsReason() throws Exception {
        HomeActivity home = home(false);
        // a quiz is for a signed-in user
        KMSMediaView media = play(home, "Safety quiz");
        // Played while signed out, the quiz fails to load and its player stays stopped.
        waitFor(() -> withText(media, "Failed to load the quiz") != null);
        assertFalse(media.getPlayer().isPlaying());
        // on a mobile network, with play on Wi-Fi only
        KMSApplication.get().setPlayOnWifiOnly(true);
        // This play's return value is not kept; the assertions go on checking media, the view
        // returned by the first play.
        play(home, "Welcome video");
        waitFor(() -> shown(media, R.id.play_on_wifi_only));
        assertTrue(texts(media).contains("This media can be played on a Wi-Fi connection only."));
        playFor(2000);
        // 2 s after the Wi-Fi-only message shows, the player must still not be playing.
        assertFalse(media.getPlayer().isPlaying());
    }

    @Test
    public void mediaTheApiRefusesShowsItsErrorAndAnExpiredSessionOffersARestart() throws Exception {
        HomeActivity home = home(false);
        // home's request for the phone state permission
        shadowOf(home).getNextStartedActivity();
        // Removing the entry makes the API refuse it, so the error dialog names the entry's id.
        mServer.getData().getAsJsonArray("entries").remove(entry("e_chapters"));
        play(home, "Course with slides");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        List<String> shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Playback error") && String.join(" ", shown).contains("e_chapters"));
        ShadowDialog.getLatestDialog().dismiss();
        // the portal forgets the players' sessions
        Field sessions = PortalServer.class.getDeclaredField("mKsUsers");
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(mServer)).clear();
        play(home, "Welcome video");
        waitFor(() -> withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your session has expired.") != null);
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Restart now").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        // The restart goes to LoadingActivity with FLAG_ACTIVITY_CLEAR_TASK set, tested as a bit
        // in the intent's flags.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aSubmittedQuizShowsItsResultAndARetakeStartsAgain() throws Exception {
        // A submitted attempt with id 50, status quiz.3 and score 0.5 is seeded for the demo user,
        // so the quiz opens on its result.
        mServer.getData().getAsJsonArray("userEntries").add(JsonParser.parseString("{objectType:'KalturaQuizUserEntry',id:50,"
                + "entryId:'e_quiz',userId:'demo',status:'quiz.3',score:0.5,createdAt:1714600200}"));
        String[][] answers = {{"q_1", "answerKey:'1',isCorrect:true"}, {"q_2", "answerKey:'2',isCorrect:false"}, {"q_3", "isCorrect:false"},
                {"q_4", "openAnswer:'Small',isCorrect:false"}};
        for (String[] answer : answers) {
            // Each answer cue point names its question through parentId and the attempt through
            // quizUserEntryId, with its own correctness fields.
            mServer.getData().getAsJsonArray("cuePoints").add(JsonParser.parseString("{objectType:'KalturaAnswerCuePoint',id:'a_" + answer[0]
                    + "',entryId:'e_quiz',parentId:'" + answer[0] + "',quizUserEntryId:'50',userId:'demo',createdAt:1714600150," + answer[1] + "}"));
        }
        HomeActivity home = home(true);
        View screen = home.getWindow().getDecorView();
        KMSMediaView media = play(home, "Safety quiz");
        waitFor(() -> withText(screen, "Answers submitted") != null);
        List<String> shown = texts(screen);
        assertTrue(shown.toString(), shown.contains("Your score: 50%") && String.join("\n", shown).contains("1. Which colour are the thumbnails here? Correct"));
        // The attempts are counted before the retake, so the new one can be told from the seeded
        // one by the count alone.
        int attempts = records("userEntries", "objectType", "KalturaQuizUserEntry").split("\n").length;
        withText(screen, "Retake").performClick();
        // a new attempt: its questions unanswered from the start
        await(() -> records("userEntries", "objectType", "KalturaQuizUserEntry").split("\n").length == attempts + 1);
        waitFor(() -> withText(screen, "Answers submitted") == null);
        media.findViewById(R.id.icon_play_pause).performClick();
        waitFor(() -> withText(screen, "Which colour are the thumbnails here?") != null);
        // On the new attempt the first question's answers can be picked again.
        assertTrue(withText(screen, "Blue").isEnabled());
    }

    /** A member (a plugin, what it was configured with) of the player's parts, as the player set it. */
    @SuppressWarnings("unchecked")
    private static <T> T memberOf(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField on the runtime class finds only fields declared by that class itself,
        // not inherited ones; the unchecked cast means a wrong type fails with ClassCastException
        // at the caller.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void hotspotsBesideAnUnreadableOneShowTheirJumpIsReportedAndNewDataClearsThem() throws Exception {
        // A hotspot whose partnerData is not JSON is added beside the readable ones; the others
        // must still show and work.
        mServer.getData().getAsJsonArray("cuePoints").add(JsonParser.parseString("{objectType:'KalturaAnnotation',id:'ha_3',entryId:'e_hotspots',"
                + "startTime:1000,endTime:9000,text:'Unreadable',tags:'hotspots',createdAt:1714620103,partnerData:'not json'}"));
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Product tour");
        waitFor(() -> media.getPlayer().isPlaying());
        playFor(2500);
        await(() -> withText(media, "Skip to the demo") != null);
        withText(media, "Skip to the demo").performClick();
        // xAPI: the seek, to where it jumped
        await(() -> records("xapiEvents", "eventType", "seek").contains("e_hotspots"));
        // The seek event's end point is the jump target, 30000 ms, stored as a string.
        assertTrue(records("xapiEvents", "eventType", "seek"), records("xapiEvents", "eventType", "seek").contains("\"playEndingPoint\":\"30000\""));
        await(() -> withText(media, "Read more") != null);
        // configured again, with data that has no hotspots: the one shown goes
        ((PlayerHotspotPlugin) memberOf(media, "hotspotPlugin")).updateConfig(new HotspotContentData(Collections.emptyList()));
        // After the plugin is configured again with data holding no hotspots, 1.5 s of play must
        // clear the one on screen.
        playFor(1500);
        assertEquals(null, withText(media, "Read more"));
    }

    @Test
    public void pluginsConfiguredAgainOnTheSamePlayerReportOnceAndOnlyTheNewEntry() throws Exception {
        HomeActivity home = home(true);
        KMSMediaView media = play(home, "Product tour");
        waitFor(() -> media.getPlayer().isPlaying());
        await(() -> records("userEntries", "entryId", "e_hotspots").contains("lastTimeReached"));
        String history = records("userEntries", "entryId", "e_hotspots");
        // The plugins are configured again on the same player: xAPI with the same entry, and
        // history with a different entry id, e_audio.
        KMSEntry entry = memberOf(media, "mCurrentEntry");
        ((PlayerXAPIPlugin) memberOf(media, "xapiPlugin")).updateConfig(entry, null);
        ((PlayerHistoryPlugin) memberOf(media, "historyPlugin")).updateConfig(new PlayerHistoryPlugin.Config("demo", "e_audio", null,
                entry.getEntryPlayerKs(), KMS.getInstance(home).getConfig().getServiceUrl()));
        // past the history's sampling interval
        playFor(11000);
        // The 11 s of play before this line pass the history's sampling interval, so the
        // reconfigured history has had a chance to report.
        media.findViewById(R.id.icon_play_pause).performClick();
        await(() -> records("xapiEvents", "eventType", "pause").contains("e_hotspots"));
        await(() -> records("userEntries", "entryId", "e_audio").contains("viewHistory.VIEWED"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // After the sleep and idle, a single pause record shows that reconfiguring did not add a
        // second listener, and the old entry's history is unchanged.
        assertEquals(1, records("xapiEvents", "eventType", "pause").split("\n").length);
        assertEquals(history, records("userEntries", "entryId", "e_hotspots"));
    }

    @Test
    public void anInteractivePathConfiguredAgainListensOnceAndActsOnceAtTheEnd() throws Exception {
        // the start node ends by opening a page
        JsonObject onEnded = mServer.getData().getAsJsonArray("fileAssets").get(0).getAsJsonObject().getAsJsonObject("content")
                .getAsJsonArray("nodes").get(0).getAsJsonObject().getAsJsonArray("onEnded").get(0).getAsJsonObject();
        // The start node's first end action is changed to open a page, so acting at the node's end
        // can be counted through started activities.
        onEnded.addProperty("type", "browser:open");
        onEnded.getAsJsonObject("payload").addProperty("href", "https://example.com/end");
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Choose your path");
        waitFor(() -> media.getPlayer().isPlaying());
        Intent orientation = new Intent("broadcast_orientation_mode_changed");
        // The orientation-broadcast receivers are counted before the plugin is configured again;
        // the count must stay the same, so no receiver is registered twice.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(orientation).size();
        ((PlayerRaptPlugin) memberOf(media, "raptPlugin")).updateConfig(memberOf(media, "mRaptDataResponse"), memberOf(media, "mCurrentEntry"));
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(orientation).size());
        // 31 s is past the 30 s start node, and every started activity is drained to count the
        // ones opening the end page; there must be exactly one.
        playFor(31000);
        int opened = 0;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened += "https://example.com/end".equals(started.getDataString()) ? 1 : 0;
        }
        assertEquals(1, opened);
    }

    @Test
    public void liveWithAnExpiredSessionStillLoadsAndOffersARestart() throws Exception {
        HomeActivity home = home(false);
        // The players' sessions are cleared before the live entry loads, and the live view must
        // still reach the expired-session dialog.
        Field sessions = PortalServer.class.getDeclaredField("mKsUsers");
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(mServer)).clear();
        play(home, "Live town hall");
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your session has expired.") != null);
    }

    @Test
    public void xApiEndSetInSecondsAloneIsReported() throws Exception {
        // With xAPIVideoEndPercent removed from the config, the end of the audio must still be
        // reported.
        mServer.getData().getAsJsonObject("config").remove("xAPIVideoEndPercent");
        HomeActivity home = home(false);
        play(home, "Morning podcast");
        waitFor(() -> records("xapiEvents", "playPercentage", "playReached100Percent").contains("e_audio"));
    }

    @Test
    public void aQuizShowsItsPlayerInFullscreenAndItsThumbnailOutOfIt() throws Exception {
        HomeActivity home = home(true);
        KMSMediaView media = play(home, "Safety quiz");
        waitFor(() -> withText(media.getRootView(), "Welcome to this quiz") != null);
        // In portrait fullscreen a quiz shows its player wrapper and hides the thumbnail; leaving
        // fullscreen reverses both.
        media.handlePortraitEntryFullScreen(true);
        assertTrue(shown(media, R.id.player_wrapper) && !shown(media, R.id.entry_thumbnail));
        media.handlePortraitEntryFullScreen(false);
        assertTrue(shown(media, R.id.entry_thumbnail) && !shown(media, R.id.player_wrapper));
    }

    @Test
    public void aQuizOnWifiOnlyLeavesFullscreenByItsExitButton() throws Exception {
        HomeActivity home = home(true);
        KMSApplication.get().setPlayOnWifiOnly(true);
        KMSMediaView media = play(home, "Safety quiz");
        waitFor(() -> shown(media, R.id.play_on_wifi_only));
        // the screen turned to landscape
        media.toggleFullscreen(true, false);
        // The exit button on the Wi-Fi-only message must leave the fullscreen entered just before.
        media.findViewById(R.id.play_on_wifi_exit_btn).performClick();
        assertFalse(KMSApplication.get().isFullScreen());
    }

    @Test
    public void liveGoneOnAirGivesTheScreenSizeButtonBack() throws Exception {
        entry("e_live").getAsJsonObject("liveStatus").addProperty("liveMessage", "upcomingEvent");
        HomeActivity home = home(false);
        KMSMediaView media = play(home, "Live town hall");
        waitFor(() -> shown(media, R.id.live_off_air_container));
        // The live status is changed under the server's lock because the server may be reading it
        // while the view polls.
        synchronized (mServer) {
            entry("e_live").getAsJsonObject("liveStatus").addProperty("liveMessage", "liveNow");
        }
        waitFor(() -> !shown(media, R.id.live_off_air_container));
        // Once the entry is on air, the screen-size button, unavailable while off air, must be
        // enabled again.
        assertTrue(media.findViewById(R.id.icon_screen_size).isEnabled());
    }

    @Test
    public void youTubeResumesFromHistoryAndWithHistoryOffRecordsNoMore() throws Exception {
        // A seeded view-history record with lastTimeReached 20 makes the keynote resume at 20 s,
        // even with historyEnabled false in the config.
        mServer.getData().getAsJsonArray("userEntries").add(JsonParser.parseString("{objectType:'KalturaViewHistoryUserEntry',id:60,"
                + "entryId:'e_youtube',userId:'demo',status:'1',lastTimeReached:20,extendedStatus:'viewHistory.VIEWED'}"));
        mServer.getData().getAsJsonObject("config").addProperty("historyEnabled", false);
        HomeActivity home = home(true);
        Utils.setContinuousPlayEnabled(home, false);
        KMSMediaView media = play(home, "Conference keynote");
        waitFor(media::isPlaying);
        assertEquals(20, media.getCurrentPosition() / 1000);
        playFor(41000);
        await(() -> !media.isPlaying());
        // time for the history requests to reach the portal
        for (int i = 0; i < 20; i++) {
            // The loop gives requests made off the main thread 2 s in 100 ms steps, idling the
            // looper after each, before checking that no completion was recorded.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(records("userEntries", "entryId", "e_youtube").contains("PLAYBACK_COMPLETE"));
    }

    @Test
    public void aRetakeThePortalRefusesHidesItsProgress() throws Exception {
        mServer.getData().getAsJsonArray("userEntries").add(JsonParser.parseString("{objectType:'KalturaQuizUserEntry',id:50,"
                + "entryId:'e_quiz',userId:'demo',status:'quiz.3',score:0.5,createdAt:1714600200}"));
        // Four answers for attempt 50 make the quiz open on its submitted state, where Retake is
        // offered.
        for (String question : new String[] {"q_1", "q_2", "q_3", "q_4"}) {
            mServer.getData().getAsJsonArray("cuePoints").add(JsonParser.parseString("{objectType:'KalturaAnswerCuePoint',id:'a_" + question
                    + "',entryId:'e_quiz',parentId:'" + question + "',quizUserEntryId:'50',userId:'demo',createdAt:1714600150,answerKey:'1'}"));
        }
        HomeActivity home = home(true);
        View screen = home.getWindow().getDecorView();
        play(home, "Safety quiz");
        waitFor(() -> withText(screen, "Retake") != null);
        // The entry is removed after Retake is on screen, so the retake's request fails on the
        // server.
        mServer.getData().getAsJsonArray("entries").remove(entry("e_quiz"));
        withText(screen, "Retake").performClick();
        // The loading view shows as soon as Retake is tapped and must hide again once the failure
        // toast has appeared.
        assertTrue(shown(screen, R.id.quiz_loading));
        waitFor(() -> ShadowToast.showedToast("Failed to load data"));
        assertFalse(shown(screen, R.id.quiz_loading));
    }

    @Test
    public void aMissedCallInFullscreenPlaybackBringsNoQuizBack() throws Exception {
        HomeActivity home = home(true);
        View screen = home.getWindow().getDecorView();
        KMSMediaView media = play(home, "Safety quiz");
        waitFor(() -> withText(screen, "Welcome to this quiz") != null);
        media.findViewById(R.id.icon_screen_size).performClick();
        playFor(100);
        // After the welcome's Continue in fullscreen, quiz_content is hidden; a call that rings
        // and then ends must not show it again.
        withText(screen, "Continue").performClick();
        assertFalse(screen.findViewById(R.id.quiz_content).isShown());
        ShadowTelephonyManager phone = shadowOf(home.getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(screen.findViewById(R.id.quiz_content).isShown());
    }

    @Test
    public void aCallAfterTheQuizIsLeftKeepsTheNextEntryInFullscreen() throws Exception {
        HomeActivity home = home(true);
        View screen = home.getWindow().getDecorView();
        play(home, "Safety quiz");
        waitFor(() -> withText(screen, "Welcome to this quiz") != null);
        KMSMediaView media = play(home, "Welcome video");
        waitFor(() -> media.getPlayer().isPlaying());
        media.findViewById(R.id.icon_screen_size).performClick();
        // The quiz was left for another entry, so a ringing call during that entry's fullscreen
        // playback must leave fullscreen on.
        shadowOf(home.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        playFor(100);
        assertTrue(KMSApplication.get().isFullScreen());
    }
}
