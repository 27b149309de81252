/*
 * Runs each KMS controller request once against a portal server that setUp starts in-process and
 * tearDown stops, with the KMS instance URL set to that server's base. Every listener is a dynamic
 * proxy that writes what its callback received into one shared slot. result() waits for that slot
 * to fill and then empties it, so each request must be followed by result() before the next
 * request is sent. Tests that read entries or quizzes call config() or signIn first to get the
 * state those requests depend on.
 */
package com.evvania.kaltura.kmssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.evvania.kaltura.PortalTestSupport.await;
import static com.evvania.kaltura.PortalTestSupport.postLogin;
import static com.evvania.kaltura.PortalTestSupport.signIn;
import static com.evvania.kaltura.PortalTestSupport.startPortal;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.evvania.kaltura.PortalTestSupport;
import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController;
import com.evvania.kaltura.kmssdk.Controllers.KMSConfigController;
import com.evvania.kaltura.kmssdk.Controllers.KMSEntriesController;
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController;
import com.evvania.kaltura.kmssdk.Controllers.KMSQuizController;
import com.evvania.kaltura.kmssdk.Controllers.KMSRaptController;
import com.evvania.kaltura.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSEntry;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist;
import com.evvania.kaltura.kmssdk.Models.KMSUrlParamsBuilder;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSPlaylistList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kaltura.client.types.AnswerCuePoint;
import com.kaltura.client.types.FileAsset;
import com.kaltura.client.types.Quiz;
import com.kaltura.client.types.QuizUserEntry;
import com.kaltura.client.types.UserEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import portal.PortalServer;

/** Each controller job once, through KMS, against the stand-in portal started in-process. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class KMSControllersTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Holds the outcome of a single callback at a time, and null means nothing has arrived yet. If
     * a callback's first argument were null, the slot would stay empty and result() would keep
     * waiting.
     */
    private final AtomicReference<Object> mResult = new AtomicReference<>();
    /**
     * Records the name of the callback that ran last. This lets a test tell which callback fired
     * when its argument alone does not show it, as with the bare false in
     * unknownEntryRunsFailureCallback.
     */
    private String mCalled;
    private PortalServer mServer;
    private String mBase;
    private KMS mKms;

    @Before
    public void setUp() throws Exception {
        mServer = startPortal();
        mBase = PortalTestSupport.base(mServer);
        mKms = KMS.getInstance(mContext);
        // Points every controller request at this test's server. A test may change it and set it
        // back, as the first test does.
        mKms.setKmsInstanceUrl(mBase);
    }

    @After
    public void tearDown() {
        // Each test gets a fresh server from setUp, so any data one test changes on the portal
        // does not reach another test.
        mServer.stop();
    }

    /** A listener that keeps what its callback got: the first argument, else the callback's name. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        // The proxy implements whatever listener interface is passed in, and every method of that
        // interface goes to this one handler.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            mCalled = method.getName();
            // Proxy passes null args for methods without parameters. A callback such as
            // onUpdatePlaylistCompleted() therefore stores its own name, and tests compare that
            // name as a string.
            mResult.set(args == null ? method.getName() : args[0]);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private <T> T result() throws InterruptedException {
        await(() -> mResult.get() != null);
        // getAndSet(null) clears the slot as it reads it, so the next result() waits for a new
        // callback instead of returning this one again. The cast is unchecked, so a wrong expected
        // type only fails where the caller uses the value.
        return (T) mResult.getAndSet(null);
    }

    private <T> T config() throws InterruptedException {
        // Returns the KMSConfig on success, or the string "onGetConfigFailed" when the failure
        // callback passes no argument. The generic return type lets callers either compare the
        // result to that string or assign it to KMSConfig.
        mKms.getConfigController().getConfig(listener(KMSConfigController.OnGetConfigListener.class));
        return result();
    }

    private KMSEntry entry(String id) throws InterruptedException {
        mKms.getEntriesController().getEntry(id, new KMSFilter(), listener(KMSEntriesController.OnGetEntryListener.class));
        return result();
    }

    @Test
    public void configFromTypedAddressAfterLocatingIt() throws Exception {
        // The picker tries the https form of the typed address first; this portal answers on http only
        String typed = "https://127.0.0.1:" + mServer.getPort();
        // At this point the server has not been located yet, so the config request to the https
        // address fails.
        mKms.setKmsInstanceUrl(typed);
        assertEquals("onGetConfigFailed", config());
        // locateSecuredUrl reports the address that answered, which here is the plain http base,
        // and not the https form that was typed.
        mKms.locateSecuredUrl(typed, listener(KMS.OnSecureUrlListener.class));
        assertEquals(mBase, result());

        mKms.setKmsInstanceUrl(mBase);
        KMSConfig config = config();
        // The config delivered to the listener is the same object that KMS keeps, not a copy.
        assertSame(config, mKms.getConfig());
        assertEquals(mBase, config.getServiceUrl());
        assertEquals("p_featured", config.getHomePlaylists().getObjects().get(0).getPlaylistId());
    }

    @Test
    public void loginPageGivesUserAccessAndSendsXapiLoginEvent() throws Exception {
        config();
        KMSUserAccessController access = mKms.getUserAccessController();
        access.getUserData(listener(KMSUserAccessController.OnGetUserDataListener.class));
        // Before any login the user-data request goes to its failure callback, which passes no
        // argument.
        assertEquals("onGetUserDataFailed", result());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        access.login(host, listener(KMSUserAccessController.OnUserLoginListener.class));
        // login() starts LoginActivity from the host activity, and the test builds that activity
        // from the intent it captured.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        String page = postLogin(mBase);
        WebView view = login.findViewById(R.id.login_web_view);
        shadowOf(view).getWebViewClient().onPageFinished(view, mBase + "/kmsapi/access/session");
        // evaluateJavascript hands back the page body as a JSON string, so the page from postLogin
        // is quoted before it is fed to the callback.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(page));
        // Passes on the login activity's result code so the controller can finish the login. The
        // request code 999 is just the value this test uses.
        access.onActivityResult(999, shadowOf(login).getResultCode(), null);
        assertEquals("demo", ((KMSUserAccess) result()).getUserId());

        JsonArray events = mServer.getData().getAsJsonArray("xapiEvents");
        // The xAPI event reaches the server asynchronously, so the test waits until one has been
        // recorded before reading it.
        await(() -> events.size() > 0);
        JsonObject event = events.get(0).getAsJsonObject();
        assertEquals("login", event.get("eventType").getAsString());
        assertEquals("demo", event.get("sessionUserId").getAsString());
    }

    @Test
    public void playlistsListAndPageOfOne() throws Exception {
        mKms.getPlaylistsController().getPlaylistsList(listener(KMSPlaylistsController.OnGetPlaylistListListener.class), new KMSFilter());
        // The total count is 4 for the whole playlist list.
        assertEquals(4, ((KMSPlaylistList) result()).getTotalCount());
        KMSUrlParamsBuilder page = new KMSUrlParamsBuilder();
        page.addParam("page", "2");
        page.addParam("pageSize", "3");
        // Requests page 2 with 3 entries per page, which is entries 4 to 6 of p_featured.
        mKms.getPlaylistsController().getPlaylist("p_featured", page, listener(KMSPlaylistsController.OnGetPlaylistListener.class));
        KMSEntriesList entries = ((KMSPlaylist) result()).getEntries();
        assertEquals("e_chapters", entries.getObjects().get(0).getId());
        // getTotalCount stays at the full 10 entries of the playlist even though only one page of
        // entries was returned.
        assertEquals(10, entries.getTotalCount());
    }

    @Test
    public void playlistCreateUpdateAddEntryDelete() throws Exception {
        // Creating, editing and listing your own playlists all need a signed-in session.
        signIn(mBase);
        KMSPlaylistsController playlists = mKms.getPlaylistsController();
        playlists.createPlaylist("Road trip", null, "For the road", "travel", "e_video", listener(KMSPlaylistsController.OnCreatePlaylistListener.class));
        KMSPlaylist created = result();
        assertEquals("Road trip", created.getName());
        String id = created.getPlaylistId();
        playlists.updatePlaylist(id, "Long road trip", "For the long road", "travel", "e_video", listener(KMSPlaylistsController.OnUpdatePlaylistListener.class));
        assertEquals("onUpdatePlaylistCompleted", result());
        playlists.addEntry(id, "e_audio", listener(KMSPlaylistsController.OnAddEntryListener.class));
        assertEquals("onAddEntryCompleted", result());

        playlists.getMyPlaylists(new KMSFilter(), listener(KMSPlaylistsController.OnGetMyPlaylistsListener.class));
        // The new playlist is at index 1 of "my playlists", after the one entry the portal already
        // had.
        KMSPlaylist mine = ((KMSPlaylistList) result()).getObjects().get(1);
        assertEquals(id, mine.getPlaylistId());
        assertEquals("Long road trip", mine.getName());
        // addEntry appends to the CSV list in call order: "e_video" from create, then "e_audio".
        assertEquals("e_video,e_audio", mine.getEntriesCsvList());

        playlists.deletePlaylist(id, listener(KMSPlaylistsController.OnDeletePlaylistListener.class));
        assertEquals("onDeletePlaylistCompleted", result());
        playlists.getPlaylist(id, new KMSUrlParamsBuilder(), listener(KMSPlaylistsController.OnGetPlaylistListener.class));
        // Once the playlist is deleted, fetching it by id goes to the failure callback.
        assertEquals("onGetPlaylistFailed", result());
    }

    @Test
    public void subscriptionEntriesEntryAndLiveState() throws Exception {
        signIn(mBase);
        mKms.getEntriesController().getMySubscriptionEntries(new KMSFilter(), listener(KMSEntriesController.OnGetEntryListListener.class));
        assertEquals(4, ((KMSEntriesList) result()).getTotalCount());
        KMSEntry live = entry("e_live");
        // 7 is the type value the portal returns for e_live, and checkIsEntryLive is called with
        // this fetched entry.
        assertEquals(7, live.getType());
        mKms.getEntriesController().checkIsEntryLive(live, listener(KMSEntriesController.OnCheckIsLiveListener.class));
        // The live check delivers a Boolean, so true is compared as a boxed value.
        assertEquals(true, result());
    }

    @Test
    public void myChannelsAndChannel() throws Exception {
        signIn(mBase);
        mKms.getChannelsController().getMyChannelsList(new KMSFilter(), listener(KMSChannelsController.OnGetChannelListListener.class));
        // The first of my channels is c_training.
        assertEquals("c_training", ((KMSChannelsList) result()).getObjects().get(0).getId());
        mKms.getChannelsController().getChannel("c_main", new KMSFilter(), listener(KMSChannelsController.OnGetChannelsListener.class));
        // The channel's entry count is read from the entries list inside the KMSChannel that comes
        // back.
        assertEquals(4, ((KMSChannel) result()).getEntries().getTotalCount());
    }

    @Test
    public void unknownEntryRunsFailureCallback() throws Exception {
        mKms.getEntriesController().getEntry("e_none", new KMSFilter(), listener(KMSEntriesController.OnGetEntryListener.class));
        assertEquals(false, result()); // needsLogin: a 404 asks for no login
        // The failure callback's first argument is the boolean false, so mCalled is what proves
        // the failure callback ran.
        assertEquals("onGetEntryFailed", mCalled);
    }

    @Test
    public void quizAttemptAnsweredAndSubmitted() throws Exception {
        // The quiz test fetches the config and signs in first, then fetches the entry and sets it
        // as KMS's current entry before making any quiz call.
        config();
        signIn(mBase);
        KMSEntry entry = entry("e_quiz");
        mKms.setCurrentEntry(entry);
        KMSQuizController quiz = mKms.getQuizController();
        quiz.getQuiz(entry, listener(KMSQuizController.GetQuizListener.class));
        assertEquals(3, (int) ((Quiz) result()).getAttemptsAllowed());
        quiz.getQuizQuestionCuePoints(entry, listener(KMSQuizController.GetQuizQuestionsListener.class));
        assertEquals(4, ((List<?>) result()).size());

        quiz.createQuizUserEntry("e_quiz", "demo", listener(KMSQuizController.CreateQuizUserEntryListener.class));
        // The id of the new user entry is the attempt id that both the answer call and the submit
        // call use.
        Integer attempt = ((UserEntry) result()).getId();
        // Answers question q_1 with "1" for user demo in this attempt, and the returned cue point
        // says the answer was correct.
        quiz.addQuizAnswerCuePoint("e_quiz", "demo", "1", null, "q_1", attempt, false, listener(KMSQuizController.AddAnswerListener.class));
        assertTrue(((AnswerCuePoint) result()).getIsCorrect());
        quiz.submitQuiz(attempt, listener(KMSQuizController.SubmitQuizListener.class));
        QuizUserEntry submitted = result();
        // After submit the status value reads "quiz.3".
        assertEquals("quiz.3", submitted.getStatus().getValue());
        assertEquals(0.5, submitted.getScore(), 0); // one of the two questions with a right answer
    }

    @Test
    public void raptGraphData() throws Exception {
        config();
        KMSEntry entry = entry("e_rapt");
        // The first file asset of e_rapt is the one named GRAPH_DATA, and its id is then passed to
        // serveFileAsset.
        mKms.getRaptController().getFileAssets(entry, listener(KMSRaptController.GetFileAssetsListener.class));
        FileAsset graph = ((List<FileAsset>) result()).get(0);
        assertEquals("GRAPH_DATA", graph.getSystemName());
        mKms.getRaptController().serveFileAsset(entry, graph.getId(), listener(KMSRaptController.ServeFileAssetListener.class));
        // serveFileAsset delivers the asset body as a String, and the test parses it as JSON to
        // read settings.startNodeId.
        assertEquals("n_start", new JSONObject((String) result()).getJSONObject("settings").getString("startNodeId"));
    }
}
