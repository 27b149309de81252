/*
 * Robolectric tests drive the home screen against the local portal server that the shared support
 * base holds in mServer and mBase. Each test seeds or edits the server's JSON data, opens
 * HomeActivity through home(mBase) and then uses await to poll until the page layout has its
 * children. The children come in a fixed order: the main playlist pager first, then the
 * subscriptions row when a user is signed in, then one row per further home playlist. The tests
 * check that slice previews follow what is in view, that rows page in more entries and that taps
 * start playback or open other activities. They also check pull-to-refresh and the error screen
 * shown when the network or the server is gone.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.LoadingActivity;
import com.evvania.kaltura.kmsapplication.activities.MyPageActivity;
import com.evvania.kaltura.kmsapplication.activities.PlaylistPageActivity;
import com.evvania.kaltura.kmsapplication.activities.SettingsActivity;
import com.evvania.kaltura.kmsapplication.fragments.HomeFragment;
import com.evvania.kaltura.kmsapplication.views.MainPlaylistLayout;
import com.evvania.kaltura.kmsapplication.views.MySubscriptionsLayout;
import com.evvania.kaltura.kmsapplication.views.SinglePlaylistLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import portal.PortalServer;

/** The home page: the portal's home playlists, the subscriptions row, previews, paging, refresh and the top buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends PortalTestSupport {
    /**
     * Tests need the HomeFragment to call its refresh handler directly instead of simulating a
     * swipe; get() throws NoSuchElementException if no HomeFragment is attached yet.
     */
    private static HomeFragment fragment(HomeActivity home) {
        return (HomeFragment) home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).findFirst().get();
    }

    @Test
    public void playlistsPreviewsPagingRefreshAndButtons() throws Exception {
        // Nine extra entries under playlists/p_learning give the learning row a second page: its
        // first load shows 10 items and paging brings it to 12, as asserted further down.
        addEntries(mServer, 9, "playlists/p_learning");
        signIn(mBase);
        HomeActivity home = home(mBase);
        ViewGroup page = home.findViewById(R.id.home_page_layout);
        // Signed in, the page has four children: the main pager at 0, the subscriptions row at 1,
        // the learning row at 2 and a fourth row at 3; the casts below depend on this order.
        await(() -> page.getChildCount() == 4);
        MainPlaylistLayout main = (MainPlaylistLayout) page.getChildAt(0);
        MySubscriptionsLayout subscriptions = (MySubscriptionsLayout) page.getChildAt(1);
        SinglePlaylistLayout learning = (SinglePlaylistLayout) page.getChildAt(2);
        assertTrue(texts(main).contains("Featured"));
        assertTrue(texts(page.getChildAt(3)).contains("From the main channel"));
        await(() -> texts(subscriptions).contains("Morning podcast"));

        // The page in view previews its slices; the next one takes over
        await(() -> main.getPreviewChild(0) != null && main.getPreviewChild(0).isSlicesPlaying());
        ((ViewPager) main.getChildAt(main.getChildCount() - 1)).setCurrentItem(1);
        // The pager is the main layout's last child; after setCurrentItem(1) the switch is checked
        // at once, without await, so the handover from page 0 to page 1 happens synchronously.
        assertTrue(main.getPreviewChild(1).isSlicesPlaying());
        assertFalse(main.getPreviewChild(0).isSlicesPlaying());
        // Scrolled down to a row, it previews instead
        home.findViewById(R.id.scroll_view).scrollTo(0, learning.getTop());
        // Scrolling the row into view starts the row's own preview, fetched here with index -1,
        // and stops the main pager's page 1.
        await(() -> learning.getPreviewChild(-1) != null && learning.getPreviewChild(-1).isSlicesPlaying());
        assertFalse(main.getPreviewChild(1).isSlicesPlaying());
        // Back at the top, then down until the row's bottom meets the screen's lower edge, it previews again
        View scroll = home.findViewById(R.id.scroll_view);
        // At scroll offset 0 the learning row is out of view, so its preview must stop without
        // waiting.
        scroll.scrollTo(0, 0);
        assertFalse(learning.getPreviewChild(-1).isSlicesPlaying());
        // The offset learning.getBottom() - scroll.getHeight() puts the row's bottom edge exactly
        // on the scroll view's lower edge; for example, a row ending at 1500 in a view 1000 high
        // gives offset 500, the least scroll at which the whole row is visible.
        scroll.scrollTo(0, learning.getBottom() - scroll.getHeight());
        await(() -> learning.getPreviewChild(-1).isSlicesPlaying());

        // The row asks for its next page at its end
        RecyclerView row = learning.findViewById(R.id.playlist_recycler_view);
        // The first page holds 10 items; scrolling to the last one, position 9, makes the row load
        // its next page, which adds the remaining 2.
        assertEquals(10, row.getAdapter().getItemCount());
        row.scrollToPosition(9);
        await(() -> row.getAdapter().getItemCount() == 12);

        // A tap plays the row from the entry
        row.scrollToPosition(0);
        // Idling the main looper lets the RecyclerView lay out again after scrolling back,
        // otherwise findViewHolderForAdapterPosition(1) can still return null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        row.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The tap hands the whole row to playback: the playlist data keeps the row's name and the
        // tapped position, so the entry at that position is the second one shown.
        KMSApplication.PlaylistData played = played(home);
        assertEquals("Learning", played.getPlaylistName());
        assertEquals("Course with slides", played.getEntries().get(played.getPosition()).getName());

        // Pull to refresh shows what changed on the portal
        mServer.getData().getAsJsonArray("playlists").get(1).getAsJsonObject().addProperty("name", "Courses");
        // The rename is made on the server's second playlist before the refresh; finding the new
        // name on the page shows that the refresh reloads from the portal instead of reusing
        // cached data.
        fragment(home).onRefresh();
        await(() -> texts(page).contains("Courses"));

        // getNextStartedActivity removes the intent it returns, so each of the two assertions
        // reads the activity started by its own click.
        home.findViewById(R.id.user_image_view).performClick();
        assertEquals(MyPageActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.settings_image_view).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playlistsAfterTheFirstThreeFillTheirRowsAndAChannelRowPagesItsChannel() throws Exception {
        // The extra entries go to channel c_main and its playlist p_channel, so the channel row
        // pages: 10 items at first, 13 after paging.
        addEntries(mServer, 9, "channels/c_main", "playlists/p_channel");
        JsonObject empty = new JsonObject();
        empty.addProperty("id", "p_empty");
        empty.addProperty("name", "Nothing yet");
        empty.add("entries", new JsonArray());
        // The empty playlist is added to the server data and also listed in homePlaylists after
        // p_mine, so the test can show that a home playlist with no entries gets no row.
        mServer.getData().getAsJsonArray("playlists").add(empty);
        JsonArray homePlaylists = mServer.getData().getAsJsonObject("config").getAsJsonArray("homePlaylists");
        homePlaylists.add("p_mine");
        homePlaylists.add("p_empty");
        // There is no signIn here, so the page is built for a signed-out user.
        HomeActivity home = home(mBase);
        ViewGroup page = home.findViewById(R.id.home_page_layout);
        // Signed out: no subscriptions row; the empty playlist's row goes
        await(() -> page.getChildCount() == 4 && texts(page.getChildAt(3)).contains("My favourites"));
        assertFalse(texts(page).contains("Nothing yet"));

        // Index 2 is the channel playlist's row when signed out: the main pager is 0 and the first
        // further home playlist is 1.
        SinglePlaylistLayout channelRow = (SinglePlaylistLayout) page.getChildAt(2);
        RecyclerView row = channelRow.findViewById(R.id.playlist_recycler_view);
        assertEquals(10, row.getAdapter().getItemCount());
        row.scrollToPosition(9);
        await(() -> row.getAdapter().getItemCount() == 13);

        // Show all opens the playlist page with the channel flag set and also sets the app's
        // current channel to c_main.
        channelRow.findViewById(R.id.playlist_show_all).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("p_channel", opened.getStringExtra(PlaylistPageActivity.INTENT_PLAYLIST_ID));
        // The default passed to getBooleanExtra is the opposite of the expected value here and at
        // the featured check below, so a missing extra fails the assertion instead of passing.
        assertTrue(opened.getBooleanExtra(PlaylistPageActivity.INTENT_PLAYLIST_IS_FROM_CHANNEL_PLAYLIST, false));
        assertEquals("c_main", KMSApplication.get().getCurrentChannel().getId());
        // Tapping the main playlist's title opens its own page as a plain playlist, with the
        // channel flag false.
        page.getChildAt(0).findViewById(R.id.playlist_title).performClick();
        opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("p_featured", opened.getStringExtra(PlaylistPageActivity.INTENT_PLAYLIST_ID));
        assertFalse(opened.getBooleanExtra(PlaylistPageActivity.INTENT_PLAYLIST_IS_FROM_CHANNEL_PLAYLIST, true));
    }

    @Test
    public void withoutAPortalPickedHomeLeavesForThePicker() {
        // The activity is built directly instead of through the support's home(mBase), so no
        // portal has been set up; onCreate finishes it and starts LoadingActivity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertTrue(home.isFinishing());
        assertEquals(LoadingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkOrPortalTheErrorShowsUntilARefreshLoads() throws Exception {
        // The port is kept so that a new server can later listen on the same address that the app
        // was loaded with.
        int port = mServer.getPort();
        HomeActivity home = home(mBase);
        ViewGroup page = home.findViewById(R.id.home_page_layout);
        View error = home.findViewById(R.id.error_container);
        // Signed out, the page shows three children once it has loaded.
        await(() -> page.getChildCount() == 3);

        ShadowConnectivityManager network = shadowOf(home.getSystemService(ConnectivityManager.class));
        // The connected NetworkInfo is saved before it is cleared, so it can be restored later in
        // the test.
        NetworkInfo connected = home.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // With no active network, the refresh shows the error at once, before any request is made.
        fragment(home).onRefresh();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(texts(error).contains("Something went wrong"));

        network.setActiveNetworkInfo(connected);
        // The network is back but the server is down, so the next refresh must fail on the request
        // itself.
        mServer.stop();
        // As a pull starts it
        SwipeRefreshLayout pull = home.findViewById(R.id.swipe_layout);
        // setRefreshing(true) stands for a pull in progress: onRefresh hides the error first, the
        // failed request shows it again, and the spinner must then stop.
        pull.setRefreshing(true);
        fragment(home).onRefresh();
        assertEquals(View.GONE, error.getVisibility());
        await(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(pull.isRefreshing());

        // A new server on the same port serves the data again; the refresh hides the error and
        // rebuilds the three children.
        mServer = new PortalServer(port);
        mServer.start();
        fragment(home).onRefresh();
        await(() -> error.getVisibility() == View.GONE && page.getChildCount() == 3 && page.isShown());
    }
}
