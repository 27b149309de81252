/*
 * Builds and refreshes the home screen, and the infinite scroll inside its playlist rows. Each
 * load starts two concurrent playlist fetches: a mandatory set rendered first with placeholder
 * rows, and an additional set that fills those placeholders. Their completion handlers share a
 * lock and a pair of result fields, so the page renders correctly whichever fetch finishes first.
 * Views get the preview helper from the host activity when it is a HomeActivity. Pull-to-refresh,
 * refreshHome and a newer application update time on return from another activity all rerun the
 * same load path.
 */
package com.evvania.kaltura.kmsapplication.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.activities.HomeActivity;
import com.evvania.kaltura.kmsapplication.activities.KMSActivity;
import com.evvania.kaltura.kmsapplication.activities.MyPageActivity;
import com.evvania.kaltura.kmsapplication.activities.SettingsActivity;
import com.evvania.kaltura.kmsapplication.services.ChannelsDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyHistoryDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.kaltura.kmsapplication.services.WatchLaterDataFetcher;
import com.evvania.kaltura.kmsapplication.tasks.FetchHomePlaylistsTask;
import com.evvania.kaltura.kmsapplication.utils.PreviewHelper;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmsapplication.views.MainPlaylistLayout;
import com.evvania.kaltura.kmsapplication.views.MySubscriptionsLayout;
import com.evvania.kaltura.kmsapplication.views.SinglePlaylistLayout;
import com.evvania.kaltura.kmssdk.Controllers.KMSChannelsController;
import com.evvania.kaltura.kmssdk.Controllers.KMSPlaylistsController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSChannel;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSFilter;
import com.evvania.kaltura.kmssdk.Models.KMSPlaylist;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSChannelsList;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSPlaylistList;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts as both the pull-to-refresh listener and the page loader that every SinglePlaylistLayout it
 * creates calls back into through onLoadMore.
 */
public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SinglePlaylistLayout.OnLoadMore {

    private KMS kms;
    /**
     * Replaced with a new lock on every load; it serializes the two completion handlers so that
     * their reads and writes of the result fields below never interleave.
     */
    private ReentrantLock mFetchLock;
    /**
     * Non-null only after the mandatory fetch rendered its playlists with placeholders; the
     * additional handler fills placeholders only when this is set.
     */
    private KMSPlaylistList mMandatoryPlaylistlist;
    /**
     * Set by the additional handler even for an empty result; the mandatory handler, if it
     * finishes second, uses it to render everything in one pass without placeholders.
     */
    private KMSPlaylistList mAdditionalPlaylistlist;
    /**
     * Loading rows appended after the mandatory playlists, in the same order as the additional
     * playlists that will replace them by index.
     */
    private ArrayList<SinglePlaylistLayout> mAdditionalLoadingPlaylistViews;
    private View mErrorContainer;
    private View mProgressBarContainer;
    private SwipeRefreshLayout mSwipeLayout;
    private LinearLayout mHomePageLayout;
    private NestedScrollView mScrollLayout;
    /**
     * Start time of the latest load; onActivityResult compares it with the application's update
     * time to decide whether to reload.
     */
    private long mLastUpdateTime = 0;
    private PreviewHelper mPreviewHelper;

    public static final String EXTRA_MEDIA_PATH = "video_path";
    TextView mInstanceTextView;
    ImageView mUserImageView;

    /**
     * Running count of regular playlist rows, restarted at 0 per load so mandatory and additional
     * rows share one numbering sequence starting at 1.
     */
    private int mSectionNumber = 0;

    /**
     * Rebuilt by populateView on each full render and only shown or hidden by onResume.
     */
    private MySubscriptionsLayout mMySubscriptionView;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public HomeFragment(){}

    /**
     * Shares the host HomeActivity's preview helper when there is one, so previews across the
     * activity go through one object; any other host, or a null helper, gets a private instance.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof HomeActivity){
            mPreviewHelper = ((HomeActivity)getActivity()).getPreviewHelper();
        }
        if (mPreviewHelper == null){
            mPreviewHelper = new PreviewHelper();
        }
    }

    /**
     * Sets up the views in their loading state (full-screen spinner shown, swipe content
     * invisible) and starts the first load; the mandatory fetch's completion handler later
     * reverses that state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        kms = KMS.getInstance(getContext());

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        int homeColor = Utils.getAppColor(getContext());

        // Init Home Page Layout
        mHomePageLayout = (LinearLayout)rootView.findViewById(R.id.home_page_layout);


        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        mScrollLayout = (NestedScrollView)rootView.findViewById(R.id.scroll_view);
        mPreviewHelper.attachScrollParent(mScrollLayout);
        mSwipeLayout.setColorSchemeColors(homeColor);
        mSwipeLayout.setOnRefreshListener(this);

        // Show loading view
        mProgressBarContainer = rootView.findViewById(R.id.progress_bar_container);
        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bar);
        mErrorContainer = rootView.findViewById(R.id.error_container);
        TextView errorText = (TextView) rootView.findViewById(R.id.error_text);
        errorText.setText(getString(R.string.something_went_wrong));


        progressBar.setIndeterminate(true);
        // Tints the indeterminate spinner with the app color, drawing the color over the
        // drawable's own pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(homeColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        mProgressBarContainer.setVisibility(View.VISIBLE);
        mSwipeLayout.setVisibility(View.INVISIBLE);

        rootView.findViewById(R.id.tab_background).setBackgroundColor(Utils.getAppColor(getContext()));
        mInstanceTextView = rootView.findViewById(R.id.instance_text_view);
        mInstanceTextView.setTextColor(Color.WHITE);

        // The title is set only when a config with a title exists; otherwise the layout's default
        // text stays.
        KMSConfig config = KMS.getInstance(getContext()).getConfig();
        if (config != null && config.getTitle() != null){
            mInstanceTextView.setText(config.getTitle());
        }

        mUserImageView = rootView.findViewById(R.id.user_image_view);
        // The request code is not checked in onActivityResult, so any returning activity can
        // trigger a reload.
        mUserImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("OPEN_MY_PAGE");
                Intent intent = new Intent(getContext(), MyPageActivity.class);
                startActivityForResult(intent, 123);
            }
        });

        ImageView settingsBtn = rootView.findViewById(R.id.settings_image_view);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings open only with a connection; the cast assumes the host is a
                // HomeActivity.
                if (((HomeActivity)getActivity()).hasConnection()){
                    Intent i = new Intent(getContext(), SettingsActivity.class);
                    startActivity(i);
                }
                else{
                    ((HomeActivity)getActivity()).showNoConnectionSnackbar();
                }
            }
        });



        loadHomePageData();

        return rootView;
    }


    /**
     * Shows the subscriptions section only when a config and user access exist, the user is logged
     * in and the config enables the section; in every other case an existing section is hidden. It
     * also refreshes the profile icon, since login state may have changed while another screen was
     * open.
     */
    @Override
    public void onResume(){
        super.onResume();
        KMSUserAccess userAccess = KMS.getInstance(getActivity()).getUserAccess();
        KMSConfig config = KMS.getInstance(getContext()).getConfig();
        if (config == null || userAccess == null || !userAccess.isUserLoggedIn() || !config.isShowMySubscriptionSection()){
            if (mMySubscriptionView != null){
                mMySubscriptionView.setVisibility(View.GONE);
            }
        }
        else {
            // A section created here is not added to mHomePageLayout; populateView is where it
            // gets added.
            if (mMySubscriptionView == null){
                mMySubscriptionView = new MySubscriptionsLayout(getContext());
                mMySubscriptionView.initView((KMSActivity)getActivity());
            }
            mMySubscriptionView.setVisibility(View.VISIBLE);
        }

        setUserIcon();
    }

    /**
     * Picks the active or inactive profile drawable from login state; with no view yet or no user
     * access object, the icon is left as it is.
     */
    public void setUserIcon(){
        if (mUserImageView != null){
            KMSUserAccess userAccess = kms.getUserAccess();
            if (userAccess != null){
                if (userAccess.isUserLoggedIn()){
                    mUserImageView.setImageResource(R.drawable.profile_active_menu);
                }
                else{
                    mUserImageView.setImageResource(R.drawable.profile_menu);
                }
            }
        }
    }

    /**
     * Resets per-load state and starts the mandatory and additional fetches in parallel on the
     * thread pool. With no config it returns at once, before starting either fetch.
     */
    private void loadHomePageData(){
        mPreviewHelper.stopPreview();
        kms = KMS.getInstance(getContext());
        KMSConfig config = kms.getConfig();
        if (config == null){
            return;
        }

        // Resets the configured home playlists before splitting them, so a refresh starts from a
        // clean list rather than the previous load's state.
        kms.getConfig().getHomePlaylists().resetPlaylist();
        mSectionNumber = 0;
        mMandatoryPlaylistlist = null;
        mAdditionalPlaylistlist = null;
        // Get mandatory playlists
        final KMSPlaylistList partlyPlaylistlist = kms.getConfig().getHomePlaylists().getPartlyPlaylistlist(true);
        // A fresh lock per load, so handlers of this load share one lock.
        mFetchLock = new ReentrantLock();
        final long fetchHomeMandatoryPlaylistsTaskStartTime = System.currentTimeMillis();
        Log.d("homePlaylistLoading", "start fetchHomeMandatoryPlaylistsTask at time: " + fetchHomeMandatoryPlaylistsTaskStartTime);
        // The mandatory fetch works on the first part of the home playlists, passing 10 where the
        // additional fetch passes 0.
        final FetchHomePlaylistsTask fetchHomeMandatoryPlaylistsTask = new FetchHomePlaylistsTask(getActivity(),
                partlyPlaylistlist,
                10,
                new FetchHomePlaylistsTask.OnFetchHomePlaylistsListener() {
                    @Override
                    public void onFetchHomePlaylistsListenerCompleted(KMSPlaylistList playlistList) {
                        // Whichever handler runs, the loading spinners end here, because this
                        // result is what the user sees first.
                        mFetchLock.lock();
                        mSwipeLayout.setRefreshing(false);
                        mProgressBarContainer.setVisibility(View.INVISIBLE);
                        final long doneTime =  System.currentTimeMillis();
                        final long elapsedTime = doneTime-fetchHomeMandatoryPlaylistsTaskStartTime;
                        Log.d("homePlaylistLoading", "finished fetchHomeMandatoryPlaylistsTask before populate at time: " + doneTime + " elapsed time: " + elapsedTime);
                        mSwipeLayout.setVisibility(View.VISIBLE);

                        if (playlistList != null && playlistList.getObjects() != null && playlistList.getObjects().size() != 0) {
                            // The additional fetch already finished, so its playlists are merged
                            // after the mandatory ones and rendered at once with no placeholders;
                            // -1 is ignored in that path.
                            if (mAdditionalPlaylistlist != null){
                                KMSPlaylistList playlistlistToPopulate = partlyPlaylistlist.mergePlaylistlist(mAdditionalPlaylistlist);
                                populateView(playlistlistToPopulate, false, false, -1);
                            }
                            else {
                                // The additional fetch is still running, so placeholders are added
                                // for the remaining configured playlists. For example, 8
                                // configured playlists and a mandatory constant of 2 give 6
                                // loading rows. The view is built from partlyPlaylistlist, the
                                // object handed to the task, not from the callback argument.
                                mMandatoryPlaylistlist = playlistList;
                                populateView(partlyPlaylistlist, true, false, kms.getConfig().getHomePlaylists().size() - KMSPlaylistList.MANDATORY_PLAYLISTS);
                            }
                        }
                        final long doneTime2 =  System.currentTimeMillis();
                        final long elapsedTime2 = doneTime2 - fetchHomeMandatoryPlaylistsTaskStartTime;
                        Log.d("homePlaylistLoading", "finished fetchHomeMandatoryPlaylistsTask after populate at time: " + doneTime2 + " elapsed time: " + elapsedTime2);
                        // Follow-up data for the logged-in user is fetched only after the
                        // mandatory result, and even when that result was empty.
                        fetchMoreData();
                        mFetchLock.unlock();
                    }

                    // The same error screen is shown by the additional fetch's failure handler, so
                    // a failure in either fetch replaces the page.
                    @Override
                    public void onFetchHomePlaylistsListenerFailed() {
                        // Failure does not take the lock and shows the error screen, which also
                        // ends the refresh, even if the other fetch succeeds.
                        showErrorScreen();
                    }

                    @Override
                    public void onFetchHomePlaylistsListenerProgress(int precent) {

                    }
                });

        try {
            fetchHomeMandatoryPlaylistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e){}

        // Get additional playlists
        final long fetchHomeAdditionalPlaylistsTaskStartTime = System.currentTimeMillis();
        // The second part of the configured playlists, loaded in parallel without waiting for the
        // mandatory fetch.
        final KMSPlaylistList playlistlistToLoad = kms.getConfig().getHomePlaylists().getPartlyPlaylistlist(false);
        Log.d("homePlaylistLoading", "start fetchHomeAdditionalPlaylistsTask at time: " + System.currentTimeMillis());
        final FetchHomePlaylistsTask fetchHomeAdditionalPlaylistsTask = new FetchHomePlaylistsTask(getActivity(),
                playlistlistToLoad,
                0,
                new FetchHomePlaylistsTask.OnFetchHomePlaylistsListener() {
                    @Override
                    public void onFetchHomePlaylistsListenerCompleted(KMSPlaylistList playlistList) {
                        // Same lock as the mandatory handler, so the check of
                        // mMandatoryPlaylistlist and the write of mAdditionalPlaylistlist cannot
                        // interleave with that handler's checks and writes.
                        mFetchLock.lock();
                        final long doneTime =  System.currentTimeMillis();
                        final long elapsedTime = doneTime - fetchHomeAdditionalPlaylistsTaskStartTime;
                        Log.d("homePlaylistLoading", "finished fetchHomeAdditionalPlaylistsTask before populate at time: " + doneTime + " elapsed time: " + elapsedTime);
                        if (playlistList != null) {
                            if (playlistList.getObjects() != null && playlistList.getObjects().size() != 0) {
                                // Placeholders are filled only when the mandatory handler has
                                // already run; otherwise the result is kept below for the merge
                                // path. The count passed is the number of placeholders, not
                                // playlists.
                                if ((mAdditionalLoadingPlaylistViews != null) && (mMandatoryPlaylistlist != null)){
                                    populateView(playlistList, false, true, mAdditionalLoadingPlaylistViews.size());
                                }
                            }
                            // Stored even when empty, which tells a later mandatory handler to
                            // merge rather than add placeholders.
                            mAdditionalPlaylistlist = playlistList;
                        }
                        final long doneTime2 =  System.currentTimeMillis();
                        final long elapsedTime2 = doneTime2 - fetchHomeAdditionalPlaylistsTaskStartTime;
                        Log.d("homePlaylistLoading", "finished fetchHomeAdditionalPlaylistsTask after populate at time: " + doneTime2 + " elapsed time: " + elapsedTime2);
                        mFetchLock.unlock();
                    }

                    @Override
                    public void onFetchHomePlaylistsListenerFailed() {
                        showErrorScreen();
                    }

                    @Override
                    public void onFetchHomePlaylistsListenerProgress(int precent) {

                    }
                });

        try {
            fetchHomeAdditionalPlaylistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e){}

        // Init last update time
        mLastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Only for a logged-in user: loads followed channels into the application-wide list and
     * notifies the HomeActivity, then starts background loads of my media and history, and of
     * watch later when the config enables it. The results of those three loads are not handled
     * here.
     */
    private void fetchMoreData(){
        KMSUserAccess userAccess = kms.getUserAccess();
        KMSConfig kmsConfig = KMS.getInstance(getContext()).getConfig();

        // Get current channels user is following
        if (userAccess.isUserLoggedIn()) {
            // User previously logged in - populate the channels if necessary.
            ChannelsDataFetcher.getInstance().fetchData(getActivity(), new ChannelsDataFetcher.ChannelsNotifyDataInterface() {
                @Override
                public void dataLoadCompleted(KMSChannelsList channelsList) {
                    KMSApplication.get().setCurrentChannelList(channelsList);
                    if (getActivity() instanceof HomeActivity){
                        ((HomeActivity)getActivity()).onChannelsDataChanged();
                    }
                }

                @Override
                public void dataLoadFailed() {
                    // Nothing to do here.
                }
            });

            // Get my media and history
            MyMediaDataFetcher.getInstance().fetchData(getActivity(), null);
            MyHistoryDataFetcher.getInstance().fetchData(getActivity(), null, null);

            if (kmsConfig.isWatchLaterEnabled()){
                WatchLaterDataFetcher.getInstance().fetchData(getActivity(), null, null);
            }
        }
    }

    /**
     * Without a connection the error screen replaces the content and the pull spinner stops; with
     * one, the error screen is hidden before reloading so the new content can appear.
     */
    @Override
    public void onRefresh() {
        if (((KMSActivity)getActivity()).hasConnection()){
            hideErrorScreen();
            loadHomePageData();
        }
        else{
            showErrorScreen();
            mSwipeLayout.setRefreshing(false);
        }
    }

    /**
     * Reload that shows the full-screen spinner instead of the pull spinner; the mandatory
     * completion handler hides it again and shows the content.
     */
    public void refreshHome(){
        mSwipeLayout.setVisibility(View.INVISIBLE);
        mProgressBarContainer.setVisibility(View.VISIBLE);
        onRefresh();
    }

    /**
     * Renders one fetch result. Mandatory and merged results rebuild the whole page; an additional
     * result only fills placeholders. numOfAdditionalLoadingPlaylists means "placeholders to add"
     * with addLoadingPlaylists and "placeholders waiting" with isAdditionalPlaylists. Results that
     * arrive after the fragment is detached are dropped.
     */
    public void populateView(KMSPlaylistList playlistsList, boolean addLoadingPlaylists, boolean isAdditionalPlaylists, int numOfAdditionalLoadingPlaylists){
        // In case fragment not attached to activity
        // (when application is not active and fetching tasks results are coming)
        if (getActivity() == null){
            return;
        }

        // A full render clears every view, including old placeholders and the subscriptions
        // section, so a refresh never duplicates rows.
        if (!isAdditionalPlaylists){
            // Remove previous views in case changed settings
            if (mHomePageLayout.getChildCount() > 0){
                mHomePageLayout.removeAllViews();
            }
        }

        if (!isAdditionalPlaylists) {
            // The first playlist with entries becomes the large main row; later ones become
            // regular rows, and playlists with no entries get no row at all.
            boolean isMainPlaylistLayoutCreated = false;
            if (playlistsList != null && playlistsList.getObjects() != null && playlistsList.getObjects().size() != 0) {
                for (int i = 0; i < playlistsList.getObjects().size(); i++) {
                    KMSPlaylist playlist = playlistsList.getObjects().get(i);
                    if (playlist.getEntries() != null && playlist.getEntries().size() != 0) {
                        if (!isMainPlaylistLayoutCreated) {

                            // Create MainPlaylistLayout if first playlist that has entries
                            final MainPlaylistLayout mainPlaylistLayout = new MainPlaylistLayout((KMSActivity)getActivity(), playlist, mPreviewHelper);

                            mHomePageLayout.addView(mainPlaylistLayout);
                            // The old section went away with removeAllViews, so it is dropped and
                            // rebuilt below the main row only when the user is logged in and the
                            // config enables it.
                            mMySubscriptionView = null;
                            // Add My subscription section below mandatory playlist
                            KMSConfig kmsConfig = KMS.getInstance(getContext()).getConfig();
                            KMSUserAccess userAccess = KMS.getInstance(getContext()).getUserAccess();
                            if (kmsConfig != null && userAccess != null && userAccess.isUserLoggedIn() && kmsConfig.isShowMySubscriptionSection()){
                                mMySubscriptionView = new MySubscriptionsLayout(getContext());
                                mMySubscriptionView.initView((KMSActivity)getActivity());
                                mHomePageLayout.addView(mMySubscriptionView);
                            }
                            isMainPlaylistLayoutCreated = true;

                            // Posted so the preview request runs after the new row has been laid
                            // out.
                            mainPlaylistLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    mPreviewHelper.requestPreview(mScrollLayout, new Rect());
                                }
                            });


                            // Posted as well, so the scroll reset applies to the rebuilt content
                            // rather than to the old scroll position.
                            mScrollLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollLayout.scrollTo(0,0);

                                }
                            });
                        } else {
                            // Create all other playlists
                            SinglePlaylistLayout playlistLayout = new SinglePlaylistLayout(getContext());
                            // These are the same values onLoadMore branches on: the playlist type
                            // loads a playlist page and the channel type a channel page.
                            int layoutType = SinglePlaylistLayout.LAYOUT_TYPE_PLAYLIST;
                            if (playlist.getType().equals("custom_channel")) {
                                layoutType = SinglePlaylistLayout.LAYOUT_TYPE_CHANNEL;
                            }
                            playlistLayout.initView((KMSActivity)getActivity(),
                                    playlist.getEntries(),
                                    playlist.getFromChannel(),
                                    layoutType,
                                    playlist.getIsDetailsView(),
                                    playlist.getName(),
                                    playlist.getPlaylistId(),
                                    "",
                                    "",
                                    "",
                                    "",
                                    null,
                                    playlist.getUrl(),
                                    this,
                                    mPreviewHelper);
                            mHomePageLayout.addView(playlistLayout);
                            // Update section number for notifications
                            int sectionNumber = ++mSectionNumber;
                            // Pre-increment numbers regular rows from 1; the main row takes no
                            // number.
                            playlistLayout.setLayoutPosition(sectionNumber);

                        }
                    }

                }
            }
        }
        // Placeholders go after the rendered rows; the merged path, with both flags false, adds
        // nothing more.
        if (addLoadingPlaylists){
            addLoadingPlaylists(numOfAdditionalLoadingPlaylists);
        }
        else{
            if (isAdditionalPlaylists){
                populateAdditionalPlaylists(playlistsList, numOfAdditionalLoadingPlaylists);
            }
        }
    }

    /**
     * Fills placeholders by index with the additional playlists and then removes any left unused.
     * Example: 5 placeholders, 5 playlists with entries at indexes 0, 2 and 4 fill three rows; the
     * count drops from 5 to 2, and placeholders 1 and 3, left in viewsToRemove, are removed. With
     * 5 placeholders and 3 playlists that all have entries, placeholders 3 and 4 are removed.
     */
    void populateAdditionalPlaylists(KMSPlaylistList playlistList, int numOfAdditionalLoadingPlaylists){
        // The copy tracks which placeholders remain unused while the original list keeps the index
        // pairing with the playlists.
        ArrayList<SinglePlaylistLayout> viewsToRemove = (ArrayList<SinglePlaylistLayout>)mAdditionalLoadingPlaylistViews.clone();
        for (int i=0; i<playlistList.size(); i++){
            // Playlist i replaces placeholder i in place, so the additional rows keep their
            // configured order on screen.
            SinglePlaylistLayout playlistLayout = mAdditionalLoadingPlaylistViews.get(i);
            KMSPlaylist playlist = playlistList.getObjects().get(i);
            if (playlist.getEntries() != null && playlist.getEntries().size() != 0) {
                int layoutType = SinglePlaylistLayout.LAYOUT_TYPE_PLAYLIST;
                if (playlist.getType().equals("custom_channel")) {
                    layoutType = SinglePlaylistLayout.LAYOUT_TYPE_CHANNEL;
                }
                playlistLayout.initView((KMSActivity)getActivity(),
                        playlist.getEntries(),
                        playlist.getFromChannel(),
                        layoutType,
                        playlist.getIsDetailsView(),
                        playlist.getName(),
                        playlist.getPlaylistId(),
                        "",
                        "",
                        "",
                        "",
                        null,
                        playlist.getUrl(),
                        this,
                        mPreviewHelper);
                // A filled placeholder is now a real row and must survive the cleanup below.
                viewsToRemove.remove(playlistLayout);
                int sectionNumber = ++mSectionNumber;
                playlistLayout.setLayoutPosition(sectionNumber);
                // After the loop, the count equals the number of placeholders still in
                // viewsToRemove, which is what the removal loop relies on.
                numOfAdditionalLoadingPlaylists--;
            }
        }
        if (numOfAdditionalLoadingPlaylists > 0){
            for (int i=0; i<numOfAdditionalLoadingPlaylists; i++){
                SinglePlaylistLayout loadingView = viewsToRemove.get(i);
                mHomePageLayout.removeView(loadingView);
            }
        }
    }

    /**
     * Always replaces the tracked list, so a count of zero or less leaves no placeholders tracked.
     * Loading rows are appended at the end of the page and carry no entries, name or id.
     */
    void addLoadingPlaylists(int numOfPlaylistLayoutsToAdd){
        mAdditionalLoadingPlaylistViews = new ArrayList<SinglePlaylistLayout>();
        for (int i=0; i<numOfPlaylistLayoutsToAdd; i++){
            SinglePlaylistLayout loadingPlaylistLayout = new SinglePlaylistLayout(getContext());
            loadingPlaylistLayout.initView((KMSActivity)getActivity(), null, null, SinglePlaylistLayout.LAYOUT_TYPE_LOADING, false, "","", "", "", "", "", null, "",this, mPreviewHelper);
            mHomePageLayout.addView(loadingPlaylistLayout);
            mAdditionalLoadingPlaylistViews.add(loadingPlaylistLayout);
        }
    }

    /**
     * Loads one more page of a row's entries and appends them to that row. A failure shows the
     * full error screen rather than an error in the row.
     */
    @Override
    public void onLoadMore(String id, int page, final int layoutType, final SinglePlaylistLayout singlePlaylistLayout) {
        // Only the page number is set on the filter; other settings keep their defaults.
        KMSFilter filter = new KMSFilter();
        filter.setPage(page);

        // Only the playlist and channel types are handled. Any other value loads nothing.
        if (layoutType == SinglePlaylistLayout.LAYOUT_TYPE_PLAYLIST) {
            KMSPlaylistsController playlistsController = KMS.getInstance(getContext()).getPlaylistsController();
            playlistsController.getPlaylist(id, filter, new KMSPlaylistsController.OnGetPlaylistListener() {
                @Override
                public void onGetPlaylistCompleted(KMSPlaylist playlist) {
                    // No null check here, unlike the channel branch, so this relies on the
                    // playlist carrying an entries list.
                    singlePlaylistLayout.addEntries((ArrayList) playlist.getEntries().getObjects());
                }

                @Override
                public void onGetPlaylistFailed() {
                    showErrorScreen();

                }
            });
        } else if (layoutType == SinglePlaylistLayout.LAYOUT_TYPE_CHANNEL) {
            KMSChannelsController channelsController = KMS.getInstance(getContext()).getChannelsController();
            channelsController.getChannel(id, filter, new KMSChannelsController.OnGetChannelsListener() {
                @Override
                public void onGetChannelCompleted(KMSChannel channel) {
                    // An empty or incomplete channel response adds nothing and leaves the row as
                    // it is.
                    if (channel == null || channel.getEntries() == null || channel.getEntries().getObjects() == null){
                        return;
                    }
                    singlePlaylistLayout.addEntries((ArrayList) channel.getEntries().getObjects());
                }

                @Override
                public void onGetChannelFailed() {
                    showErrorScreen();
                }
            });
        }
    }


    /**
     * Hides the scroll content and both spinners and shows only the error view.
     */
    private void showErrorScreen(){
        // A pull that ends in the error stops its spinner, so the user can pull again.
        mSwipeLayout.setRefreshing(false);
        mScrollLayout.setVisibility(View.GONE);
        mErrorContainer.setVisibility(View.VISIBLE);
        mProgressBarContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves the full-screen spinner alone; refreshHome manages it on its own.
     */
    private void hideErrorScreen(){
        mScrollLayout.setVisibility(View.VISIBLE);
        mErrorContainer.setVisibility(View.GONE);
    }

    /**
     * Reloads only when the application records an update newer than the start of this fragment's
     * last load, so unchanged data is not fetched again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        KMSApplication app = (KMSApplication)getActivity().getApplication();
        if (app.getLastUpdateTime() > mLastUpdateTime){
            // Reload all data
            onRefresh();
        }

        // Runs on every result, whether or not a reload happened.
        KMSApplication.get().setIsIdleTimerDisabled(false);
    }
}
