/*
 * Robolectric tests of the user page reached from the home screen's user image. They cover signing
 * in through the SDK's LoginActivity, signing out through the menu, opening downloads with no
 * network, and the media, history and watch-later lists with their counts and continue-watching
 * playback. Each started activity is taken with next(), and results are passed back with
 * returnResult, so every step runs on real activity objects. Sign-in state is read from
 * KMS.getInstance(...).getUserAccess(), and the logout is also checked against the portal itself.
 */
package com.evvania.kaltura.kmsapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmsapplication.activities.DownloadListActivity;
import com.evvania.kaltura.kmsapplication.activities.EntryListActivity;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.MyPageActivity;
import com.evvania.kaltura.kmsapplication.views.KMSMediaView;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.LoginActivity;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

/** Signing in and out from my page, and my page's lists. */
@RunWith(RobolectricTestRunner.class)
public class MyPageTest extends PortalTestSupport {
    @Test
    public void signInOnMyPageThenSignOut() throws Exception {
        HomeActivity home = home(mBase);
        home.findViewById(R.id.user_image_view).performClick();
        // The click on the user image starts my page, which next() hands back as the activity to
        // drive.
        MyPageActivity myPage = next();
        myPage.findViewById(R.id.login_button).performClick();
        LoginActivity login = next();
        signInOn(login, mBase);
        // The login result goes back to my page, which finishes once the user is signed in; my
        // page's own result then goes back to home in turn.
        returnResult(login, myPage);
        await(myPage::isFinishing);
        assertTrue(KMS.getInstance(home).getUserAccess().isUserLoggedIn());
        returnResult(myPage, home);

        home.findViewById(R.id.user_image_view).performClick();
        MyPageActivity signedIn = next();
        assertEquals("Demo User", ((CollapsingToolbarLayout) signedIn.findViewById(R.id.collapsing_toolbar)).getTitle());
        // The session cookie is saved before logout so the portal can be asked about it
        // afterwards.
        String session = KMS.getSessionCookie();
        shadowOf(signedIn).clickMenuItem(R.id.logout);
        await(signedIn::isFinishing);
        assertFalse(KMS.getInstance(home).getUserAccess().isUserLoggedIn());
        // The old cookie is sent to the portal's access endpoint directly, bypassing the app, and
        // the first response line must hold status 0 once the user has logged out.
        HttpURLConnection access = (HttpURLConnection) new URL(mBase + "/kmsapi/access").openConnection();
        access.setRequestProperty("Cookie", session);
        assertTrue(new Scanner(access.getInputStream()).nextLine().contains("\"status\":0"));
    }

    @Test
    public void myDownloadsOpenWithoutConnection() throws Exception {
        signIn(mBase);
        HomeActivity home = home(mBase);
        // Removing the active network before my page opens shows that the downloads list is
        // reachable offline.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.user_image_view).performClick();
        MyPageActivity myPage = next();
        click(myPage.getWindow().getDecorView(), "My downloads");
        assertTrue(next() instanceof DownloadListActivity);
    }

    /** Opens my page's section and gives the titles its list shows. */
    private List<String> open(MyPageActivity myPage, String section) throws Exception {
        click(myPage.getWindow().getDecorView(), section);
        EntryListActivity list = next();
        List<String> titles = texts(list.findViewById(R.id.entry_list));
        // Texts containing a colon and the text Portal Team are dropped, so the list keeps only
        // the entry titles in the order shown.
        titles.removeIf(text -> text.contains(":") || text.equals("Portal Team"));
        return titles;
    }

    @Test
    public void myPageListsOpenAndPlay() throws Exception {
        signIn(mBase);
        MyPageActivity myPage = myPage(mBase, "Welcome video");
        // The sections' counts come as each list answers
        String sections = "[My media, 2 media, History, 2 media, Watch later, 2 media, My downloads, 0 media]";
        // Each section's count arrives as its own request answers, so the whole list of texts is
        // compared as one string until every count has arrived.
        await(() -> sections.equals(texts(myPage.findViewById(R.id.my_media_layouts_recycler_view)).toString()));
        assertEquals("[Choose your path, Product tour]", open(myPage, "My media").toString());
        assertEquals("[Morning podcast, Welcome video]", open(myPage, "History").toString());
        assertEquals("[Course with slides, Conference keynote]", open(myPage, "Watch later").toString());

        // Continue watching plays from where the user left
        click(myPage.findViewById(R.id.continue_watching_playlist_layout), "Welcome video");
        // The player is taken from my page itself; continue watching must resume near 5 s, within
        // 500 ms, not from the start.
        KMSMediaView player = KMSMediaView.get(myPage);
        await(player::isPlaying);
        assertEquals(5000, player.getCurrentPosition(), 500);
    }
}
