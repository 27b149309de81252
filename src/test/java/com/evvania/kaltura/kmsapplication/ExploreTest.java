/*
 * Drives the explore tab (SearchFragment) and the inspire me tab of HomeActivity against the test
 * portal, whose data the tests change before or during a run through mServer.getData(). The static
 * helpers search, filter and clickTexts type keywords, pick filter dialog choices and tap texts,
 * and the tests then wait for result counts, result text, order and the played playlist. The tall
 * screen qualifier makes a page of 10 results lay out at once, so texts of the list cover the
 * whole page; one test uses a short screen on purpose so rows get recycled while scrolling.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.adapters.EntryListAdapter;
import com.evvania.kaltura.kmsapplication.fragments.InspireMeFragment;
import com.evvania.kaltura.kmsapplication.fragments.SearchFragment;
import com.evvania.kaltura.kmsapplication.services.GalleriesDataFetcher;
import com.evvania.kaltura.kmsapplication.views.preview.Viewable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** Explore (search by keyword, gallery, sort, field and media type) and inspire me, on a screen tall enough for a page of results. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ExploreTest extends PortalTestSupport {
    /** Types the keyword into the search box and presses the keyboard's search key. */
    static void search(View page, String keyword) {
        // Child 1 of the search view is taken as its text box; child 2 is used as its clear button
        // further on.
        EditText box = (EditText) ((ViewGroup) page.findViewById(R.id.search_view)).getChildAt(1);
        box.setText(keyword);
        // Sending IME_ACTION_SEARCH acts like the keyboard's search key, which is what starts the
        // search.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** In the filter dialog, taps the choices with those texts, then OK. */
    static void filter(View page, String... choices) {
        // The filter icon opens a dialog, and the latest dialog is that one.
        page.findViewById(R.id.search_filter_image).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> wanted = Arrays.asList(choices);
        // Choices are tapped before OK; with no choices, only OK is tapped, applying the dialog as
        // it stands.
        clickTexts(dialog.getWindow().getDecorView(), wanted);
        clickTexts(dialog.getWindow().getDecorView(), Arrays.asList("OK"));
    }

    /** Clicks each shown text wanted, or its nearest ancestor that takes clicks. */
    static void clickTexts(View view, List<String> wanted) {
        // A matching label is often inside a row that takes the click, so the walk climbs parents
        // until one is clickable.
        if (view instanceof TextView && wanted.contains(((TextView) view).getText().toString())) {
            View clicked = view;
            while (!clicked.isClickable()) clicked = (View) clicked.getParent();
            clicked.performClick();
        }
        // Recurses depth-first into every child in order, so all matching texts under the view are
        // tapped, including those inside a view already clicked.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) clickTexts(((ViewGroup) view).getChildAt(i), wanted);
    }

    /**
     * Showing the last row is what makes the list ask for its next page; the returned count lets a
     * wait compare it, for example with 25 once all pages are in.
     */
    private static int scrolledToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return list.getAdapter().getItemCount();
    }

    /**
     * indexOf of an absent second text is -1, so the result is false unless both texts appear in
     * that order.
     */
    private static boolean before(List<String> texts, String first, String second) {
        return texts.contains(first) && texts.indexOf(first) < texts.indexOf(second);
    }

    @Test
    public void searchWithGalleriesAndFilters() throws Exception {
        HomeActivity home = home(mBase);
        View page = tab(home, "Explore", SearchFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.entries_recycler_view);
        TextView results = page.findViewById(R.id.search_results_text);
        ViewGroup chips = page.findViewById(R.id.categories_layout);
        // Newest first
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // Entries come newest first, so "Choose your path" comes before "Safety quiz".
        assertTrue(before(texts(list), "Choose your path", "Safety quiz"));
        await(() -> texts(chips).equals(Arrays.asList("Channels", "News", "Learning")));

        search(page, "a short");
        await(() -> results.getText().toString().equals("2 results for \"a short\""));
        search(page, "video");
        await(() -> results.getText().toString().equals("3 results for \"video\""));
        // Searching by title and sorting by most viewed narrows "video" from 3 to 1 result.
        filter(page, "Title", "Most viewed");
        await(() -> results.getText().toString().equals("1 results for \"video\""));
        assertTrue(texts(list).contains("Welcome video"));

        // The clear button searches everything again; a gallery narrows it
        ((ViewGroup) page.findViewById(R.id.search_view)).getChildAt(2).performClick();
        clickTexts(chips, Arrays.asList("News"));
        // The News gallery holds 4 entries, still sorted by most viewed.
        await(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(before(texts(list), "Welcome video", "Campus map"));
        // With no keyword after the clear, the results line is hidden.
        assertEquals(View.GONE, results.getVisibility());
        // The first result that can preview plays its slices, until the results it is in go
        Viewable preview = ((EntryListAdapter) list.getAdapter()).getPreviewChild(0);
        await(preview::isSlicesPlaying);
        filter(page, "Live");
        // Checking Live replaces the results with the one live entry, so the preview's results are
        // gone.
        await(() -> list.getAdapter().getItemCount() == 1 && texts(list).contains("Live town hall"));
        assertFalse(preview.isSlicesPlaying());

        // A filter with no media type checked takes all again
        clickTexts(chips, Arrays.asList("Learning"));
        filter(page);
        // The Learning gallery holds 5 entries.
        await(() -> list.getAdapter().getItemCount() == 5);
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.entry_layout).performClick();
        // The playlist that played carries the gallery's name and id, all 5 of its entries, and 2,
        // the row tapped.
        KMSApplication.PlaylistData played = played(home);
        assertEquals("Learning", played.getPlaylistName());
        assertEquals("g_learning", played.getCategoryId());
        assertEquals(5, played.getEntries().size());
        assertEquals(2, played.getPosition());
    }

    /** Scrolled down and back on a short screen, each row shows the watch progress of its own entry only. */
    @Test
    @Config(qualifiers = "h470dp")
    public void scrolledRowsShowTheirOwnWatchProgress() throws Exception {
        signIn(mBase);
        HomeActivity home = home(mBase);
        RecyclerView list = tab(home, "Explore", SearchFragment.class).getView().findViewById(R.id.entries_recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // 40 steps of 40 pixels down, then the same back up, make rows get recycled for other
        // entries on this short screen.
        for (int dy : new int[] {40, -40}) {
            for (int i = 0; i < 40; i++) {
                list.scrollBy(0, dy);
                for (int row = 0; row < list.getChildCount(); row++) {
                    View child = list.getChildAt(row);
                    String title = ((TextView) child.findViewById(R.id.entry_item_title)).getText().toString();
                    // Only these two titles have watch history for the signed-in user.
                    boolean watched = title.equals("Welcome video") || title.equals("Morning podcast");
                    // Every row laid out is checked after each step, so a recycled row keeping
                    // another entry's progress fails here.
                    assertEquals(title, watched, child.findViewById(R.id.historyProgress).getVisibility() == View.VISIBLE);
                }
            }
        }
    }

    @Test
    public void inspireMePicksAgainOnPull() throws Exception {
        HomeActivity home = home(mBase);
        // Galleries are loaded before inspire me opens, so the next check shows explore stays
        // unloaded only because its page is not shown.
        await(() -> GalleriesDataFetcher.getInstance().getGalleries() != null);
        InspireMeFragment inspire = tab(home, "Inspire me", InspireMeFragment.class);
        // Explore, further on, loads only when its own page shows: its galleries are not in yet
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.categories_layout)).getChildCount());
        RecyclerView list = inspire.getView().findViewById(R.id.entries_recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertTrue(texts(list).contains("Welcome video"));

        // Renaming the first entry on the server shows whether the refresh fetches again, not
        // whether it reuses the old list.
        mServer.getData().getAsJsonArray("entries").get(0).getAsJsonObject().addProperty("name", "Hello video");
        inspire.onRefresh();
        await(() -> texts(list).contains("Hello video"));
        clickTexts(list, Arrays.asList("Hello video"));
        KMSApplication.PlaylistData played = played(home);
        assertEquals("Inspire me", played.getPlaylistName());
        assertEquals(10, played.getEntries().size());
        // The playlist holds all 10 picks, and its position points at the tapped entry.
        assertEquals("Hello video", played.getEntries().get(played.getPosition()).getName());
    }

    @Test
    public void resultsPageInWithTheSameSearchAndEmptyOrFailedSearchesSaySo() throws Exception {
        // 15 added News entries with the 10 existing ones give 25, so results take more than one
        // page.
        addEntries(mServer, 15, "galleries/g_news");
        HomeActivity home = home(mBase);
        View page = tab(home, "Explore", SearchFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.entries_recycler_view);
        TextView empty = page.findViewById(R.id.empty_text);
        // Scrolled to the end, the next pages follow; the last has no "loading more" row
        await(() -> list.getAdapter() != null && scrolledToEnd(list) == 25);
        search(page, "extra");
        // The keyword search starts from the first page again; 15 results mean the whole "extra"
        // set arrived.
        await(() -> scrolledToEnd(list) == 15 && texts(list).contains("Extra 1"));

        search(page, "nothing like this");
        await(() -> empty.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 0);
        assertEquals("No media found", empty.getText().toString());
        mServer.stop();
        search(page, "video");
        // With the server stopped, the failed search shows its error text in the same empty view.
        await(() -> empty.getText().toString().equals("Something went wrong") && empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void withoutInspireMeChannelsAndUploadExploreIsTheSecondPage() throws Exception {
        JsonObject config = mServer.getData().getAsJsonObject("config");
        config.addProperty("hideInspireMe", true);
        config.addProperty("channelsEnabled", false);
        // Hiding inspire me, channels and upload leaves only Home and Explore in the bar.
        config.addProperty("uploadEnabled", false);
        HomeActivity home = home(mBase);
        BottomNavigationView bar = home.findViewById(R.id.bottom_navigation);
        assertEquals(Arrays.asList("Home", "Explore"), texts(bar));
        View page = tab(home, "Explore", SearchFragment.class).getView();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        ViewGroup chips = page.findViewById(R.id.categories_layout);
        // Channels is missing from the galleries since channels are disabled.
        await(() -> texts(chips).equals(Arrays.asList("News", "Learning")));
        // Back from another tab goes home
        home.onBackPressed();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
