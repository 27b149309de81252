/*
 * Drives the playlist screens under Robolectric against the test portal, then checks both what the
 * views show and what the portal stored in mServer.getData(). Each test signs in first. It then
 * moves from My page, the home page or the all-playlists screen into the create, edit, add-media
 * or playlist page activities. Each child's result is handed back to its parent with returnResult
 * before the test waits for the parent to show the change. The playlist helper reads the stored
 * playlists array directly, so assertions see the saved data, and some tests seed extra playlists
 * with addPlaylist before opening any screen.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.AddMediaPageActivity;
import com.evvania.kaltura.kmsapplication.activities.MyPageActivity;
import com.evvania.kaltura.kmsapplication.activities.NewPlaylistActivity;
import com.evvania.kaltura.kmsapplication.activities.PlaylistPageActivity;
import com.evvania.kaltura.kmsapplication.activities.PlaylistsActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The user's playlists: list, sort, open, create, edit, reorder, add media, share, delete (on a screen tall enough for all of them). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class PlaylistsTest extends PortalTestSupport {
    @Before
    public void signedIn() throws Exception {
        // Runs before every test, so each one starts signed in to the portal at mBase.
        signIn(mBase);
    }

    private static View root(Activity activity) {
        // The decor view covers the whole window, so text searches through it also reach the
        // toolbar and every row.
        return activity.getWindow().getDecorView();
    }

    /** The stored playlist of that name. */
    private JsonObject playlist(String name) {
        // Linear scan by exact, case-sensitive name; if names repeat the first match wins, and
        // null means no such playlist, which the delete tests wait for.
        for (JsonElement playlist : mServer.getData().getAsJsonArray("playlists")) {
            if (name.equals(playlist.getAsJsonObject().get("name").getAsString())) {
                return playlist.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void createWithOwnMediaFromMyPage() throws Exception {
        MyPageActivity myPage = myPage(mBase, "My favourites");
        click(root(myPage), "Create playlist");
        NewPlaylistActivity create = next();
        ((EditText) create.findViewById(R.id.nameEditText)).setText("Road trip");
        ((EditText) create.findViewById(R.id.descriptionEditText)).setText("For the road");
        ((EditText) create.findViewById(R.id.tagsEditText)).setText("travel, cars");
        create.findViewById(R.id.addMediaText).performClick();
        AddMediaPageActivity add = next();
        awaitText(add, "Product tour");
        // Select all followed by Unselect all leaves nothing picked, so only Choose your path ends
        // up selected; that is why the count reads 1 media and the stored entries hold a single
        // id.
        click(root(add), "Select all");
        click(root(add), "Unselect all");
        click(root(add), "Choose your path");
        add.findViewById(R.id.doneText).performClick();
        // Hands the picker's result to the create screen before its media count is read.
        returnResult(add, create);
        assertEquals("1 media", ((TextView) create.findViewById(R.id.mediaCountText)).getText().toString());
        create.findViewById(R.id.saveText).performClick();
        // Saving completes later, so the test waits for the create screen to finish before passing
        // its result on to My page.
        await(create::isFinishing);
        returnResult(create, myPage);

        awaitText(myPage, "Road trip");
        JsonObject created = playlist("Road trip");
        assertEquals("[\"e_rapt\"]", created.get("entries").toString());
        // The tags field text "travel, cars" is stored split at the comma and trimmed, giving a
        // two-element array.
        assertEquals("[\"travel\",\"cars\"]", created.get("tags").toString());
        assertEquals("For the road", created.get("description").getAsString());
    }

    @Test
    public void openEditReorderAddMediaShareAndDelete() throws Exception {
        MyPageActivity myPage = myPage(mBase, "My favourites");
        click(root(myPage), "My favourites");
        PlaylistPageActivity page = next();
        awaitText(page, "Morning podcast");
        click(root(page), "Kept for later.");
        awaitText(page, "mine");
        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        // Menu items show up only after loading, so the test polls until delete exists and is
        // visible; the other-user test shows that this visibility marks an own playlist.
        await(() -> menu.findItem(R.id.delete) != null && menu.findItem(R.id.delete).isVisible());

        page.findViewById(R.id.editButton).performClick();
        NewPlaylistActivity edit = next();
        // Editing reuses the create activity, prefilled from the playlist; only the name changes
        // here, so the stored entries keep their order.
        assertEquals("Kept for later.", ((EditText) edit.findViewById(R.id.descriptionEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.nameEditText)).setText("Best of");
        edit.findViewById(R.id.saveText).performClick();
        await(edit::isFinishing);
        returnResult(edit, page);
        awaitText(page, "Best of");
        assertEquals("[\"e_video\",\"e_audio\"]", playlist("Best of").get("entries").toString());

        // A drag of the first entry below the second, as the touch helper reports it
        RecyclerView list = page.findViewById(R.id.playlistEntriesList);
        ItemTouchHelper.Callback drag = touchCallback(list);
        // Adapter positions 1 and 2 hold the first two entries, so position 0 is not an entry row.
        drag.onMove(list, list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(2));
        // clearView ends the drag, and the test expects the new order to reach the portal only
        // after it, hence the await on the stored entries.
        drag.clearView(list, list.findViewHolderForAdapterPosition(2));
        await(() -> "[\"e_audio\",\"e_video\"]".equals(playlist("Best of").get("entries").toString()));

        page.findViewById(R.id.addMediaButton).performClick();
        AddMediaPageActivity add = next();
        awaitText(add, "Product tour");
        click(root(add), "Product tour");
        add.findViewById(R.id.doneText).performClick();
        returnResult(add, page);
        awaitText(page, "Product tour");
        // The added entry is appended after the two reordered ones, so the stored array shows both
        // the earlier drag and the addition.
        assertEquals("[\"e_audio\",\"e_video\",\"e_hotspots\"]", playlist("Best of").get("entries").toString());

        shadowOf(page).clickMenuItem(R.id.share);
        // Share starts a chooser whose wrapped EXTRA_INTENT carries the link: the base URL, then
        // /playlist/, then the playlist id p_mine.
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mBase + "/playlist/p_mine", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(page).clickMenuItem(R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        // Confirming the dialog finishes the page at once; the stored data and My page are then
        // checked separately for the playlist's removal.
        assertTrue(page.isFinishing());
        returnResult(page, myPage);
        await(() -> playlist("Best of") == null);
        await(() -> !texts(root(myPage)).contains("Best of"));
    }

    @Test
    public void anotherUsersPlaylistIsSharedButNotDeleted() throws Exception {
        ViewGroup homePage = home(mBase).findViewById(R.id.home_page_layout);
        await(() -> homePage.getChildCount() > 0);
        // The first playlist on the home page belongs to another user, which this test relies on.
        homePage.getChildAt(0).findViewById(R.id.playlist_title).performClick();
        PlaylistPageActivity page = next();
        awaitText(page, "Welcome video");
        Menu menu = ((Toolbar) page.findViewById(R.id.toolbar)).getMenu();
        await(() -> menu.findItem(R.id.share) != null && menu.findItem(R.id.share).isVisible());
        // The await above ensures the menu has been filled in before delete's visibility is read.
        assertFalse(menu.findItem(R.id.delete).isVisible());
    }

    /** Picks an option in the menu of the playlist entry at that position. */
    private static void option(PlaylistPageActivity page, int position, String option) {
        RecyclerView list = page.findViewById(R.id.playlistEntriesList);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // rely on the tall h1500dp screen to have every row bound.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.entryMenuButton).performClick();
        // The options open in a dialog, so the click searches that dialog's window rather than the
        // activity.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
    }

    @Test
    public void entryOptionsWatchLaterAndRemoveFromPlaylist() throws Exception {
        MyPageActivity myPage = myPage(mBase, "My favourites");
        click(root(myPage), "My favourites");
        PlaylistPageActivity page = next();
        awaitText(page, "Morning podcast");
        option(page, 1, "Add to watch later");
        JsonObject user = mServer.getData().getAsJsonArray("users").get(0).getAsJsonObject();
        // The first stored user's watchLater array is polled until it matches, since the request
        // completes later.
        await(() -> user.get("watchLater").toString().equals("[\"e_video\",\"e_chapters\",\"e_youtube\"]"));
        // The last entry's row goes at once, before page 1 comes again from the portal
        RecyclerView list = page.findViewById(R.id.playlistEntriesList);
        option(page, 2, "Remove from playlist");
        step(() -> list.getAdapter().getItemCount() == 2);
        // A fresh measure and layout at the list's current size rebinds the rows, so texts(list)
        // reflects the adapter's remaining items rather than stale views.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        assertFalse(texts(list).contains("Morning podcast"));
        await(() -> !texts(root(page)).contains("Morning podcast"));
        assertEquals("[\"e_video\"]", playlist("My favourites").get("entries").toString());

        page.finish();
        returnResult(page, myPage);
        awaitText(myPage, "3 media");
        awaitText(myPage, "1 media");
    }

    /**
     * Seeds one empty playlist owned by user demo straight into the portal data. The id is p_ plus
     * the name, and updated fills both createdAt and lastUpdated, so larger values list as more
     * recently updated. Tests call it before opening the screens that should list it.
     */
    private void addPlaylist(String name, long updated) {
        JsonObject playlist = new JsonObject();
        playlist.addProperty("id", "p_" + name);
        playlist.addProperty("name", name);
        playlist.addProperty("description", "");
        playlist.addProperty("userId", "demo");
        playlist.addProperty("createdAt", updated);
        playlist.addProperty("lastUpdated", updated);
        playlist.add("entries", new JsonArray());
        mServer.getData().getAsJsonArray("playlists").add(playlist);
    }

    /** The playlists' names in the order the list shows them. */
    private static List<String> names(Activity activity) {
        // Drops row texts ending in media, which are the counts under each name, leaving the names
        // plus the Create playlist row.
        List<String> names = new ArrayList<>(texts(activity.findViewById(R.id.playlistsRecyclerView)));
        names.removeIf(text -> text.endsWith("media"));
        return names;
    }

    @Test
    public void allPlaylistsPagedSortedSearchedAndOpened() throws Exception {
        addPlaylist("Zulu", 1714750000);
        addPlaylist("Alpha", 1714740000);
        addPlaylist("Mixtape", 1714720000);
        for (int i = 1; i <= 8; i++) {
            // These eight get values far below the first three, so by last update they fall after
            // Mixtape, from List 8 down to List 1.
            addPlaylist("List " + i, 1714000000 + i);
        }
        MyPageActivity myPage = myPage(mBase, "My favourites");
        // My page shows the three last updated
        assertEquals("[Create playlist, Zulu, Alpha, My favourites]", texts(myPage.findViewById(R.id.playlists_recycler_view)).stream()
                .filter(text -> !text.endsWith("media")).collect(Collectors.toList()).toString());

        // The second page of ten comes in the same order, last updated first
        click(root(myPage), "Show all");
        PlaylistsActivity all = next();
        awaitText(all, "List 8");
        assertEquals("[Create playlist, Zulu, Alpha, My favourites, Mixtape, List 8, List 7, List 6, List 5, List 4, List 3, List 2, List 1]",
                names(all).toString());
        // Twelve in all: the three named ones, the eight numbered ones and My favourites; the
        // Create playlist row is not counted.
        assertEquals("12 playlists", ((TextView) all.findViewById(R.id.playlistsCount)).getText().toString());

        all.findViewById(R.id.sortButton).performClick();
        // The sort choices sit in a popup window, found through the application's latest popup.
        shadowOf(all.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sortAtoZText).performClick();
        // A to Z puts List 1 right after Alpha and ends with Mixtape, My favourites and Zulu, so
        // the order is now by name rather than by update.
        await(() -> names(all).toString().startsWith("[Create playlist, Alpha, List 1,"));
        assertTrue(names(all).toString().endsWith("List 8, Mixtape, My favourites, Zulu]"));

        all.findViewById(R.id.searchImage).performClick();
        ((EditText) all.findViewById(R.id.searchEditText)).setText("MI");
        await(() -> names(all).toString().equals("[Mixtape]"));
        assertEquals("1 playlists", ((TextView) all.findViewById(R.id.playlistsCount)).getText().toString());

        // Deleted from its page, it leaves the list in its search and sort
        click(root(all), "Mixtape");
        PlaylistPageActivity page = next();
        // A seeded playlist has no entries, so its page shows the empty message.
        awaitText(page, "Your playlist is empty");
        shadowOf(page).clickMenuItem(R.id.delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        returnResult(page, all);
        await(() -> names(all).isEmpty());
        assertEquals("0 playlists", ((TextView) all.findViewById(R.id.playlistsCount)).getText().toString());
    }

    @Test
    public void namesWithLongNumbersSortByValue() throws Exception {
        // Update order puts the middle name first, unlike name order, so the expected result
        // proves the A to Z sort ran; these digit runs exceed the int range, although they fit in
        // a long.
        addPlaylist("Take 20240601120000", 1714750000);
        addPlaylist("Take 20240501120000", 1714740000);
        addPlaylist("Take 20240701120000", 1714730000);
        MyPageActivity myPage = myPage(mBase, "My favourites");
        click(root(myPage), "Show all");
        PlaylistsActivity all = next();
        awaitText(all, "Take 20240501120000");
        all.findViewById(R.id.sortButton).performClick();
        shadowOf(all.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sortAtoZText).performClick();
        await(() -> names(all).toString().equals("[Create playlist, My favourites, Take 20240501120000, Take 20240601120000, Take 20240701120000]"));
    }

    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // Reads ItemTouchHelper's private mCallback field by reflection, taking the helper to be
        // the list's first item decoration; if another decoration came first, the cast would fail.
        return (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
    }

    @Test
    public void aPlaylistWithoutDescriptionOpens() throws Exception {
        // Removing the key, not just emptying it, checks that the page opens for a playlist with
        // no description at all.
        playlist("My favourites").remove("description");
        MyPageActivity myPage = myPage(mBase, "My favourites");
        click(root(myPage), "My favourites");
        PlaylistPageActivity page = next();
        awaitText(page, "Morning podcast");
    }
}
