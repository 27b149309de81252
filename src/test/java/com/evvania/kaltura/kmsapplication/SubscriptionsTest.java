package com.evvania.kaltura.kmsapplication;

import static com.evvania.kaltura.PortalTestSupport.addEntries;
import static com.evvania.kaltura.PortalTestSupport.await;
import static com.evvania.kaltura.PortalTestSupport.base;
import static com.evvania.kaltura.PortalTestSupport.home;
import static com.evvania.kaltura.PortalTestSupport.next;
import static com.evvania.kaltura.PortalTestSupport.signIn;
import static com.evvania.kaltura.PortalTestSupport.startPortal;
import static com.evvania.kaltura.PortalTestSupport.tab;
import static com.evvania.kaltura.PortalTestSupport.texts;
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

import com.evvania.kaltura.kmsapplication.activities.ChannelsListActivity;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.MySubscriptionsFragment;
import com.evvania.kaltura.kmsapplication.fragments.SearchFragment;
import com.evvania.kaltura.kmsapplication.services.SubscriptionsIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import portal.PortalServer;

/** My subscriptions (search and filter), the channels list with subscribe and unsubscribe, and a channel's entries. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SubscriptionsTest {
    private PortalServer mServer;

    @After
    public void stop() {
        mServer.stop();
    }

    @Test
    public void subscriptionsChannelsAndSubscribing() throws Exception {
        mServer = startPortal();
        String base = base(mServer);
        addEntries(mServer, "channels", "c_training", 9);
        signIn(base);
        HomeActivity home = home(base);
        // The service started for the signed-in user refreshes the subscribed channels
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SubscriptionsIntentService.class.getName(), service.getComponent().getClassName());
        KMSApplication.get().setCurrentChannelList(null);
        Robolectric.buildIntentService(SubscriptionsIntentService.class, service).handleIntent();
        await(() -> KMSApplication.get().getCurrentChannelList() != null);
        assertEquals("Main channel", KMSApplication.get().getCurrentChannelList().getObjects().get(0).getName());

        View page = tab(home, "Subscriptions", MySubscriptionsFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.entries_recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        assertTrue(texts(list).containsAll(Arrays.asList("Campus map", "From Main channel")));
        search(page, "town");
        TextView results = page.findViewById(R.id.search_results_text);
        await(() -> results.getText().toString().equals("1 results for \"town \"") && list.getAdapter().getItemCount() == 1);
        search(page, "m");
        filter(page, "Alphabetically (A-Z)");
        await(() -> results.getText().toString().equals("4 results for \"m \""));
        assertTrue(texts(list).indexOf("Campus map") < texts(list).indexOf("Welcome video"));

        // Explore's channels: subscribe to one, open it
        tab(home, "Explore", SearchFragment.class);
        clickTexts(home.findViewById(R.id.categories_layout), Arrays.asList("Channels"));
        ChannelsListActivity channels = next();
        RecyclerView channelList = channels.findViewById(R.id.recycler_view);
        await(() -> texts(channelList).equals(Arrays.asList("Main channel", "4 media", "Unsubscribe", "Training", "13 media", "Subscribe")));
        clickTexts(channelList.getChildAt(1), Arrays.asList("Subscribe"));
        await(() -> texts(channelList).get(5).equals("Unsubscribe"));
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
        shadowOf(home).receiveResult(new Intent(home, ChannelsListActivity.class), Activity.RESULT_CANCELED, null);
        // The subscriptions page reloads half a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> list.getAdapter().getItemCount() == 17);
        ViewGroup homePage = home.findViewById(R.id.home_page_layout);
        await(() -> texts(homePage.getChildAt(1)).contains("Choose your path"));
    }
}
