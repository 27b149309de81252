/*
 * These tests sign in or stay signed out against the portal in mServer, open home, and move
 * between the Subscriptions tab, the explore tab's channels list, and a single channel's list,
 * checking the texts each RecyclerView shows. Subscribing or unsubscribing in a channel list
 * changes the user's subscriptions on the portal. Home only picks up the change after it receives
 * a result for ChannelsListActivity and the main looper has run half a second. Entry counts follow
 * from the portal data: Main channel starts with 4 media, Training with 4, and addEntries adds to
 * one channel's entries before sign-in. The clickTexts, filter and search helpers come from
 * ExploreTest.
 */
package com.evvania.kaltura.kmsapplication;

import static com.evvania.kaltura.kmsapplication.ExploreTest.clickTexts;
import static com.evvania.kaltura.kmsapplication.ExploreTest.filter;
import static com.evvania.kaltura.kmsapplication.ExploreTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.ChannelsListActivity;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.MySubscriptionsFragment;
import com.evvania.kaltura.kmsapplication.fragments.SearchFragment;
import com.evvania.kaltura.kmsapplication.services.SubscriptionsIntentService;
import com.evvania.kaltura.kmsapplication.views.MySubscriptionsLayout;
import com.evvania.kaltura.kmssdk.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

/** My subscriptions (search and filter), the channels list with subscribe and unsubscribe, and a channel's entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SubscriptionsTest extends PortalTestSupport {
    /** From the explore tab's channels button, the channels list, built so it can pause and resume. */
    private static ActivityController<ChannelsListActivity> channelsList(HomeActivity home) {
        // The channels button sits in the explore tab's categories layout, so that tab has to be
        // open first.
        tab(home, "Explore", SearchFragment.class);
        clickTexts(home.findViewById(R.id.categories_layout), Arrays.asList("Channels"));
        // getNextStartedActivity consumes home's launch intent, and a controller is built from it
        // instead of using next(). Keeping the controller lets a test pause and resume the list
        // later.
        return Robolectric.buildActivity(ChannelsListActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /**
     * Counts the application's receivers registered for the download-finished action. A search
     * compares this count before and after the list is rebuilt.
     */
    private static int downloadReceivers() {
        return (int) shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("com.kaltura.DownloadEntryFinishedBroadcast")).count();
    }

    @Test
    public void subscriptionsChannelsAndSubscribing() throws Exception {
        // Nine added entries bring Training from 4 to the "13 media" checked below.
        addEntries(mServer, 9, "channels/c_training");
        signIn(mBase);
        HomeActivity home = home(mBase);
        // The service started for the signed-in user refreshes the subscribed channels
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SubscriptionsIntentService.class.getName(), service.getComponent().getClassName());
        // Clearing the channel list means the await below can only pass on the list this service
        // run sets, not on one set earlier.
        KMSApplication.get().setCurrentChannelList(null);
        Robolectric.buildIntentService(SubscriptionsIntentService.class, service).handleIntent();
        await(() -> KMSApplication.get().getCurrentChannelList() != null);
        assertEquals("Main channel", KMSApplication.get().getCurrentChannelList().getObjects().get(0).getName());

        View page = tab(home, "Subscriptions", MySubscriptionsFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.entries_recycler_view);
        // Four items are Main channel's 4 entries, the only subscribed channel at this point.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertTrue(texts(list).containsAll(Arrays.asList("Campus map", "From Main channel")));
        // Sorted before any search
        filter(page, "Alphabetically (A-Z)");
        await(() -> texts(list).indexOf("Campus map") < texts(list).indexOf("Welcome video"));
        search(page, "town");
        TextView results = page.findViewById(R.id.search_results_text);
        // Of the 4 subscribed entries, exactly one matches "town".
        await(() -> results.getText().toString().equals("1 results for \"town \"") && list.getAdapter().getItemCount() == 1);
        search(page, "m");
        // The sort is chosen again after the new search, and the order check on the next lines
        // must still hold with all 4 "m" results shown.
        filter(page, "Alphabetically (A-Z)");
        await(() -> results.getText().toString().equals("4 results for \"m \""));
        assertTrue(texts(list).indexOf("Campus map") < texts(list).indexOf("Welcome video"));

        // Explore's channels: subscribe to one, open it
        ChannelsListActivity channels = channelsList(home).get();
        RecyclerView channelList = channels.findViewById(R.id.recycler_view);
        // Each channel row gives its name, media count and subscribe button text in that order.
        // Main channel is subscribed from the start, and Training is not.
        await(() -> texts(channelList).equals(Arrays.asList("Main channel", "4 media", "Unsubscribe", "Training", "13 media", "Subscribe")));
        // Child 1 is the Training row. Its button becomes text index 5, which is what the next
        // wait checks.
        clickTexts(channelList.getChildAt(1), Arrays.asList("Subscribe"));
        await(() -> texts(channelList).get(5).equals("Unsubscribe"));
        // The subscription is stored on the portal in the first user's subscriptions, not only
        // changed on screen.
        assertTrue(mServer.getData().getAsJsonArray("users").get(0).getAsJsonObject().get("subscriptions").toString().contains("c_training"));
        channelList.getChildAt(1).performClick();
        ChannelsListActivity training = next();
        RecyclerView entries = training.findViewById(R.id.recycler_view);
        // A page of 10 fills the tall screen, so the next one follows
        await(() -> entries.getAdapter() != null && entries.getAdapter().getItemCount() == 13);
        assertEquals("13 media", ((TextView) training.findViewById(R.id.channel_entries_count)).getText().toString());
        assertEquals("Unsubscribe", ((TextView) training.findViewById(R.id.subscribe_button)).getText().toString());

        // Back home, the subscriptions show the new channel's entries
        training.finish();
        channels.finish();
        // Home reacts to a result for the ChannelsListActivity intent. The canceled code is enough
        // to make it reload the subscriptions.
        shadowOf(home).receiveResult(new Intent(home, ChannelsListActivity.class), Activity.RESULT_CANCELED, null);
        // The subscriptions page reloads half a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 17 is Main channel's 4 entries plus Training's 13, now that both are subscribed.
        await(() -> list.getAdapter().getItemCount() == 17);
        ViewGroup homePage = home.findViewById(R.id.home_page_layout);
        // The home page's second row is the subscriptions row, now also showing an entry from
        // Training.
        await(() -> texts(homePage.getChildAt(1)).contains("Choose your path"));
    }

    @Test
    public void unsubscribingTheLastChannelEmptiesTheSubscriptions() throws Exception {
        signIn(mBase);
        HomeActivity home = home(mBase);
        ViewGroup homePage = home.findViewById(R.id.home_page_layout);
        // Signed in, home has 4 rows, and child 1 is the subscriptions row with Main channel's
        // entries.
        await(() -> homePage.getChildCount() == 4 && texts(homePage.getChildAt(1)).contains("Campus map"));
        // The home row's "show all" is the subscriptions tab
        homePage.getChildAt(1).findViewById(R.id.playlist_show_all).performClick();
        // Page 2 of the view pager is the Subscriptions tab.
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

        ActivityController<ChannelsListActivity> list = channelsList(home);
        RecyclerView channelList = list.get().findViewById(R.id.recycler_view);
        await(() -> texts(channelList).contains("Unsubscribe"));
        channelList.getChildAt(0).performClick();
        ChannelsListActivity main = next();
        TextView button = main.findViewById(R.id.subscribe_button);
        await(() -> button.getText().toString().equals("Unsubscribe"));
        button.performClick();
        await(() -> button.getText().toString().equals("Subscribe"));
        main.finish();
        // Pausing and resuming the list makes it reload, so Main channel's button shows the
        // unsubscribe made in the channel screen.
        list.pause().resume();
        await(() -> texts(channelList).equals(Arrays.asList("Main channel", "4 media", "Subscribe", "Training", "4 media", "Subscribe")));
        list.get().finish();

        // The same result and half-second idle as in the first test make home reload with no
        // channels left.
        shadowOf(home).receiveResult(new Intent(home, ChannelsListActivity.class), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View noSubscriptions = home.findViewById(R.id.no_subscriptions_layout);
        await(() -> noSubscriptions.getVisibility() == View.VISIBLE);
        assertTrue(texts(noSubscriptions).contains("You have no subscriptions yet"));
        // The subscriptions row stays in the home page as child 1 but is hidden.
        await(() -> homePage.getChildAt(1) instanceof MySubscriptionsLayout && homePage.getChildAt(1).getVisibility() == View.GONE);
        home.findViewById(R.id.tap_to_find_layout).performClick();
        assertEquals(ChannelsListActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedOutTheSubscriptionsTabAsksToSignInAndChannelsHaveNoSubscribeButtons() throws Exception {
        HomeActivity home = home(mBase);
        ViewGroup homePage = home.findViewById(R.id.home_page_layout);
        // Signed out, home has one row fewer than the 4 shown when signed in, because the
        // subscriptions row is missing.
        await(() -> homePage.getChildCount() == 3);
        tab(home, "Subscriptions", MySubscriptionsFragment.class);
        // Choosing the tab while signed out starts the login screen and leaves the pager on page
        // 0. This call takes that first login launch off the queue.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        // The home row's "show all" asks once too
        home.openSubscriptionItem();
        int logins = 0;
        // Drains every started activity and counts those aimed at the login screen. Exactly one
        // means "show all" asked once more on top of the launch already taken.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            logins += login.getComponent().equals(started.getComponent()) ? 1 : 0;
        }
        assertEquals(1, logins);
        ChannelsListActivity list = channelsList(home).get();
        // Signed out, each channel row has only its name and count, with no button text.
        await(() -> texts(list.findViewById(R.id.recycler_view)).equals(Arrays.asList("Main channel", "4 media", "Training", "4 media")));
        // Signed in, home gets the subscriptions row and the tab opens
        signIn(mBase);
        // Returning RESULT_OK to the login intent is how home learns that sign-in has finished.
        shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
        await(() -> homePage.getChildCount() == 4 && texts(homePage.getChildAt(1)).contains("Campus map"));
        RecyclerView entries = tab(home, "Subscriptions", MySubscriptionsFragment.class).getView().findViewById(R.id.entries_recycler_view);
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        await(() -> entries.getAdapter() != null && entries.getAdapter().getItemCount() == 4);
    }

    @Test
    public void subscribedEntriesPageInOnHomeAndWithTheSameSearch() throws Exception {
        addEntries(mServer, 15, "channels/c_main");
        signIn(mBase);
        HomeActivity home = home(mBase);
        ViewGroup homePage = home.findViewById(R.id.home_page_layout);
        await(() -> homePage.getChildCount() == 4 && homePage.getChildAt(1).findViewById(R.id.playlist_recycler_view) != null);
        RecyclerView row = homePage.getChildAt(1).findViewById(R.id.playlist_recycler_view);
        // The first page fills the row with 10 of the 19 entries: Main channel's 4 plus the 15
        // added.
        await(() -> row.getAdapter().getItemCount() == 10);
        // Scrolling to index 9, the last loaded item, loads the next page of 9.
        row.scrollToPosition(9);
        await(() -> row.getAdapter().getItemCount() == 19);

        View page = tab(home, "Subscriptions", MySubscriptionsFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.entries_recycler_view);
        // The tab's list starts with all 19 subscribed entries, as home's row had after paging.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 19);
        int receivers = downloadReceivers();
        search(page, "extra");
        await(() -> {
            // Each poll scrolls to the current last item, so the search result keeps loading pages
            // until all 15 added entries matching "extra" are in.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 15;
        });
        assertTrue(texts(list).contains("Extra 1"));
        // The new list's rows listen for downloads in place of the old ones
        assertEquals(receivers, downloadReceivers());
    }
}
