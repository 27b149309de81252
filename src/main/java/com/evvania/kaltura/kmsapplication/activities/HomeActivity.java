/*
 * Runs the main screen: a ViewPager of up to four fragment pages (home, an optional inspire-me
 * page, an optional subscriptions page, explore), driven by a bottom navigation bar built from the
 * config, plus an upload item that opens a dialog instead of a page. onCreate sends the user to a
 * loading screen when no instance URL is set, starts data fetches and services, then builds the
 * bar and the pager. The bar and the pager are linked through a list of tab tags, because the
 * upload item has no page and optional pages shift positions. mSelectedMenuItem holds the page the
 * bar last pointed to, so the selection can be restored after the upload dialog or a child
 * activity returns. Sign-in refreshes cached data and the home page, and activity and permission
 * results are passed on to hosted fragments and the upload helper.
 */
package com.evvania.kaltura.kmsapplication.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.evvania.kaltura.kmsapplication.KMSApplication;
import com.evvania.kaltura.kmsapplication.R;
import com.evvania.kaltura.kmsapplication.adapters.HomeFragmentPagerAdapter;
import com.evvania.kaltura.kmsapplication.dialogs.UploadDialog;
import com.evvania.kaltura.kmsapplication.fragments.HomeFragment;
import com.evvania.kaltura.kmsapplication.fragments.InspireMeFragment;
import com.evvania.kaltura.kmsapplication.fragments.SearchFragment;
import com.evvania.kaltura.kmsapplication.services.GalleriesDataFetcher;
import com.evvania.kaltura.kmsapplication.services.MyMediaDataFetcher;
import com.evvania.kaltura.kmsapplication.services.SubscriptionsIntentService;
import com.evvania.kaltura.kmsapplication.utils.DownloadManager;
import com.evvania.kaltura.kmsapplication.utils.FileUtils;
import com.evvania.kaltura.kmsapplication.utils.MediaPicker;
import com.evvania.kaltura.kmsapplication.utils.PreviewHelper;
import com.evvania.kaltura.kmsapplication.utils.UploadHelper;
import com.evvania.kaltura.kmsapplication.utils.Utils;
import com.evvania.kaltura.kmssdk.Controllers.KMSUserAccessController;
import com.evvania.kaltura.kmssdk.KMS;
import com.evvania.kaltura.kmssdk.Models.KMSConfig;
import com.evvania.kaltura.kmssdk.Models.KMSUserAccess;
import com.evvania.kaltura.kmssdk.Models.ListResponse.KMSEntriesList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class HomeActivity extends KMSActivity implements KMSUserAccessController.OnUserLoginListener {
    private static final String TAG = "HomeActivity";
    /**
     * Request code for the phone-state permission. onRequestPermissionsResult ignores results with
     * this code and forwards every other code to the fragments and the upload helper.
     */
    private static final int REQUEST_CODE_PHONE_STATE = 333;
    /**
     * Menu item ids for the bottom bar. They are not pager positions: upload has no page, and
     * inspire-me and subscriptions may be absent, so pages are found through the tab tags instead.
     */
    private static final int ACTION_UPLOAD = 1;
    private static final int ACTION_INSPIRE = 2;
    private static final int ACTION_HOME = 0;
    private static final int ACTION_SUBSCRIPTIONS = 3;
    private static final int ACTION_EXPLORE = 4;
    /**
     * Tags stored in mViewPagerTabsArrayList, one per pager page in adapter order, so a page's
     * position is found with indexOf(tag).
     */
    private static final String HOME_TAB = "homeTab";
    private static final String INSPIRE_ME_TAB = "inspireMeTab";
    private static final String SUBSCRIPTION_TAB = "subscriptionTab";
    private static final String EXPLORE_TAB = "exploreTab";
    BottomNavigationView mBottomNavigationView;
    KMS kms;
    private ViewPager mViewPager;
    /**
     * Tab tags parallel to the adapter's pages. This stays null when setupViewPager ran without a
     * connection, and the navigation listener checks for that case.
     */
    private ArrayList<String> mViewPagerTabsArrayList;
    private SearchFragment mSearchFragment;
    /**
     * Menu id of the page the bar should show. Navigation sets it, and the upload dismissal and
     * onActivityResult use it to re-check the bar's item.
     */
    private int mSelectedMenuItem;
    private MySubscriptionsFragment mMySubscriptionFragment;
    private UploadHelper mUploadHelper;
    /**
     * Compared with the application's last update time in onActivityResult to decide whether the
     * subscriptions page needs a refresh.
     */
    private long mLastUpdateTime = 0;
    private HomeFragment mHomeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        KMSApplication.get().applicationStarted();
        Utils.setStatusBarColor(this);
        kms = KMS.getInstance(this);
        // With a connection but no instance URL configured, the activity hands off to the loading
        // screen and finishes, returning before any view or service setup.
        if (hasConnection() && TextUtils.isEmpty(kms.getKmsInstanceUrl())) {
            Intent loadingIntent = new Intent(HomeActivity.this, LoadingActivity.class);
            startActivity(loadingIntent);
            finish();
            return;
        }
        // Without internet, the no-internet screen is started for a result (request code 123), and
        // setup still continues below.
        if (!hasInternetConnection()) {
            Intent intent = new Intent(this, NoInternetActivity.class);
            startActivityForResult(intent, 123);
        }

        mUploadHelper = new UploadHelper(this);

        KMSApplication.get().resetIdleTimer();

        GalleriesDataFetcher.getInstance().fetchData(HomeActivity.this, null);

        KMSUserAccess userAccess = kms.getUserAccess();
        // The subscriptions service is started only for a signed-in user. userAccess may be null
        // here, so each use below checks it.
        if (userAccess != null && userAccess.isUserLoggedIn()) {
            startService(new Intent(HomeActivity.this, SubscriptionsIntentService.class));
        }

        // Partner id registration and the last-user record happen only with a connection, and the
        // user id is stored only when an access object exists.
        if (hasConnection()) {
            Utils.registerToFirebase(this, kms.getConfig().getPartnerId());
            Utils.savePartnerId(this, kms.getConfig().getPartnerId());
            if (userAccess != null)
                Utils.setLastUserId(this, userAccess);
        }

        setContentView(R.layout.activity_home);

        mViewPager = findViewById(R.id.viewpager);
        // The page listener is added before the adapter is set, so every selection, including ones
        // caused by the bar, goes through the tag switch below.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {

                // Cases are the tabs' tags, found by pager position in the tabs setupViewPager
                // added, e.g. with Inspire Me hidden and no subscriptions, position 1 is the
                // explore page.
                switch (mViewPagerTabsArrayList.get(i)) {
                    case HOME_TAB:
                        FlurryAgent.logEvent("RETURN_TO_HOME_PAGE");

                        break;
                    case EXPLORE_TAB:
                        // Explore data is fetched when its page becomes visible. The offscreen
                        // limit keeps the page alive, so it does not reload on its own.
                        if (mSearchFragment != null)
                            mSearchFragment.fetchData();
                        break;
                    case INSPIRE_ME_TAB:
                        FlurryAgent.logEvent("OPEN_INSPIRE_ME");

                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        mBottomNavigationView = findViewById(R.id.bottom_navigation);

        Menu menu = mBottomNavigationView.getMenu();

        KMSConfig kmsConfig = kms.getConfig();

        // Items are added in the order home, upload, inspire-me, subscriptions, explore, all with
        // order 0, so they show in insertion order. Labels are lowercased and then have their
        // first letter capitalized, for example "INSPIRE ME" becomes "Inspire me".
        MenuItem home = menu.add(0, ACTION_HOME, 0, StringUtils.capitalize(getString(R.string.home).toLowerCase()));
        home.setIcon(R.drawable.home_menu);

        // The upload item is shown only when the config exists and enables upload. Inspire-me and
        // subscriptions follow the same config checks that setupViewPager uses to add their pages.
        if (isShowUploadItem()) {
            MenuItem upload = menu.add(0, ACTION_UPLOAD, 0, StringUtils.capitalize(getString(R.string.upload).toLowerCase()));
            upload.setIcon(R.drawable.upload_menu);
        }

        if (kmsConfig != null && !kmsConfig.isHideInspireMe()) {
            MenuItem inspire = menu.add(0, ACTION_INSPIRE, 0, StringUtils.capitalize(getString(R.string.inspire_me).toLowerCase()));
            inspire.setIcon(R.drawable.inspire_menu);
        }
        if (isShowSubscriptionItem()) {
            MenuItem subscriptions = menu.add(0, ACTION_SUBSCRIPTIONS, 0, StringUtils.capitalize(getString(R.string.subscriptions).toLowerCase()));
            subscriptions.setIcon(R.drawable.subscriptions_menu);
        }
        MenuItem explore = menu.add(0, ACTION_EXPLORE, 0, StringUtils.capitalize(getString(R.string.explore).toLowerCase()));
        explore.setIcon(R.drawable.explore_menu);


        // Colors pair index by index with states below: gray for unchecked items and the app color
        // for the checked item. A ColorStateList uses the first state set that matches.
        int[] colors =
                new int[]{
                        ContextCompat.getColor(this, R.color.grayscale9),// default text - unselected
                        Utils.getAppColor(this)

                };
        int[][] states =
                new int[][]{
                        new int[]{-android.R.attr.state_checked},// unchecked states
                        new int[]{android.R.attr.state_checked}

                };
        mBottomNavigationView.setItemTextColor(new ColorStateList(states, colors));
        mBottomNavigationView.setItemIconTintList(new ColorStateList(states, colors));

        // The listener is set before setupViewPager creates the tab list, which is why the
        // listener checks both the pager and the list for null.
        setBottomNavigationViewOnNavigationItemSelectedListener();

        setupViewPager(mViewPager);

        DownloadManager.getInstance().reset();
        // Push notifications and continuous play are switched off locally when the config
        // disallows them. They are never switched on from here.
        if (kmsConfig != null && !kmsConfig.isAllowPushNotifications()) {
            Utils.setPushNotificationEnabled(this, false);
        }

        if (kmsConfig != null && !kmsConfig.isPlaylistContinuousPlay()) {
            Utils.setContinuousPlayEnabled(this, false);
        }

        // Marks the moment this screen loaded its data, so later application updates can be
        // detected in onActivityResult.
        mLastUpdateTime = System.currentTimeMillis();

        // Asks for the phone-state permission on each launch until it is granted. The result is
        // not acted on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PHONE_STATE);
        }

        // Media shared while signed out: the sign-in first, as for the upload tab, and the upload
        // screen with the shared file once it completes.
        if (savedInstanceState == null && getIntent().getBooleanExtra("isReceivedShareMedia", false) && hasConnection()
                && userAccess != null && !userAccess.isUserLoggedIn()) {
            // This listener passes completion to the activity's own onUserLoginCompleted to
            // refresh state, then opens the upload activity with the shared file's local path.
            // Cancel and failure do nothing.
            kms.getUserAccessController().login(this, new KMSUserAccessController.OnUserLoginListener() {
                @Override
                public void onUserLoginCompleted(KMSUserAccess userAccess) {
                    HomeActivity.this.onUserLoginCompleted(userAccess);
                    UploadHelper.openUploadActivity(HomeActivity.this, getIntent().getStringExtra("mediaLocalPath"));
                }

                @Override
                public void onUserLoginCanceled() {
                }

                @Override
                public void onUserLoginFailed() {
                }
            });
        }
    }

    /**
     * True only when a config exists and enables upload. It controls whether the upload item is
     * added to the bar.
     */
    private boolean isShowUploadItem() {
        KMSConfig kmsConfig = kms.getConfig();
        return kmsConfig != null && kmsConfig.isUploadEnabled();
    }

    /**
     * The subscriptions item and page are shown only when channels, the my-subscriptions section
     * and channel subscription are all enabled in the config.
     */
    private boolean isShowSubscriptionItem() {
        KMSConfig kmsConfig = kms.getConfig();
        return kmsConfig != null && kmsConfig.isChannelsEnabled() && kmsConfig.isShowMySubscriptionSection() && kmsConfig.isChannelSubscriptionEnabled();
    }

    private void setBottomNavigationViewOnNavigationItemSelectedListener() {
        mBottomNavigationView.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Label padding is cleared on every selection, so each item's large label
                        // is reset after the view re-lays it out.
                        removeBottomNavigationExtraPadding();

                        if (mViewPager != null && mViewPagerTabsArrayList != null) {
                            switch (item.getItemId()) {
                                case ACTION_HOME:
                                    // indexOf maps the tag to its page position, for example
                                    // position 3 for explore when inspire-me and subscriptions are
                                    // both shown.
                                    mViewPager.setCurrentItem(mViewPagerTabsArrayList.indexOf(HOME_TAB));
                                    mSelectedMenuItem = ACTION_HOME;
                                    break;
                                case ACTION_EXPLORE:
                                    mViewPager.setCurrentItem(mViewPagerTabsArrayList.indexOf(EXPLORE_TAB));
                                    mSelectedMenuItem = ACTION_EXPLORE;
                                    break;
                                case ACTION_UPLOAD:
                                    // The upload item is disabled while the upload flow runs, so
                                    // repeated taps do not open several dialogs. mSelectedMenuItem
                                    // takes the item that getSelectedItem reports here, and the
                                    // callback re-enables upload and re-selects that item, because
                                    // upload has no page to stay on.
                                    item.setEnabled(false);
                                    mSelectedMenuItem = getSelectedItem();
                                    uploadMedia(() -> {
                                        item.setEnabled(true);
                                        mBottomNavigationView.setSelectedItemId(mSelectedMenuItem);
                                    });
                                    break;
                                case ACTION_INSPIRE:
                                    mViewPager.setCurrentItem(mViewPagerTabsArrayList.indexOf(INSPIRE_ME_TAB));
                                    mSelectedMenuItem = ACTION_INSPIRE;

                                    break;
                                case ACTION_SUBSCRIPTIONS:
                                    // Subscriptions needs a connection and a signed-in user, so
                                    // the page switch and the mSelectedMenuItem update happen
                                    // inside onSubscriptionButtonClick.
                                    onSubscriptionButtonClick();
                                    break;

                            }
                        }

                        // Returning true lets the bar mark the tapped item as checked.
                        return true;
                    }
                });

    }

    /**
     * Checks run in order: connection, wifi-only setting, then sign-in. Only the wifi alert and
     * the upload dialog paths call the dismiss listener. Unlike the other two paths, the wifi
     * alert calls it without a null check.
     */
    private void uploadMedia( final UploadDialog.OnUploadDialogDismissListener onUploadDialogDismissListener) {
        if (!hasConnection()) {
            showNoConnectionSnackbar();
        } else {
            if (!Utils.isUploadWifiAllowed(this)) {
                Utils.showOnWifiOnlyAlert(this, R.string.uploaded_on_wifi_only_message, (dialog, which) -> onUploadDialogDismissListener.onUploadDialogDismiss());
            } else {
                if (!KMS.getInstance(this).getUserAccess().isUserLoggedIn()) {
                    KMS.getInstance(HomeActivity.this).getUserAccessController().login(HomeActivity.this, new KMSUserAccessController.OnUserLoginListener() {
                        @Override
                        public void onUserLoginCompleted(KMSUserAccess userAccess) {
                            // After sign-in, cached data is cleared and refetched, the new access
                            // is stored, and the user icon and home page are refreshed before the
                            // upload dialog opens.
                            Utils.clearCachedDataAndFetch();

                            KMS.getInstance(HomeActivity.this).setUserAccess(userAccess);
                            setUserIcon();
                            if (mHomeFragment != null)
                                mHomeFragment.refreshHome();

                            showUploadDialog(onUploadDialogDismissListener);
                        }

                        @Override
                        public void onUserLoginCanceled() {

                        }

                        @Override
                        public void onUserLoginFailed() {

                        }
                    });

                } else {

                    showUploadDialog(onUploadDialogDismissListener);
                }
            }
        }
    }

    /**
     * Upload is refused when both the config setting and the user's own upload permission are off,
     * or when the role is "viewerRole" in any letter case. For example, an enabled config with
     * role "ViewerRole" is still refused. Every way out of this method ends with the dismiss
     * listener, so the caller can restore the bar.
     */
    private void showUploadDialog(final UploadDialog.OnUploadDialogDismissListener onUploadDialogDismissListener) {
        KMSUserAccess userAccess = KMS.getInstance(this).getUserAccess();
        KMSConfig kmsConfig = KMS.getInstance(this).getConfig();
        boolean uploadAllowedSetting = kmsConfig != null && kmsConfig.isUploadEnabled();
        if ((!uploadAllowedSetting && !userAccess.isUploadAllowed()) || userAccess.getUserRole().equalsIgnoreCase("viewerRole")) {
            // Both alert buttons call the dismiss listener, so the upload item is re-enabled
            // whichever button is chosen.
            Utils.generateAlert(HomeActivity.this, R.string.it_seems_you_do_not_have_privileges_to_add_media, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onUploadDialogDismissListener != null)
                        onUploadDialogDismissListener.onUploadDialogDismiss();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (onUploadDialogDismissListener != null)
                        onUploadDialogDismissListener.onUploadDialogDismiss();
                }
            });
        } else {
            UploadDialog uploadDialog = new UploadDialog(this, new UploadDialog.OnUploadClickListener() {
                @Override
                public void onUploadMediaClick(FileUtils.MediaType type) {
                    // Each media choice logs its analytics event and starts the helper's upload
                    // flow for that type. Any other type is ignored.
                    if (mUploadHelper != null) {
                        switch (type) {
                            case VIDEO:
                                FlurryAgent.logEvent("UPLOAD_VIDEO");
                                mUploadHelper.startUploadFlow(FileUtils.MediaType.VIDEO);
                                break;
                            case AUDIO:
                                FlurryAgent.logEvent("UPLOAD_AUDIO");
                                mUploadHelper.startUploadFlow(FileUtils.MediaType.AUDIO);
                                break;
                            case IMAGE:
                                FlurryAgent.logEvent("UPLOAD_IMAGE");
                                mUploadHelper.startUploadFlow(FileUtils.MediaType.IMAGE);
                                break;
                            default:
                                break;
                        }
                    }
                }

            });
            // The dialog's dismiss, not the media choice, calls the listener, so the bar is
            // restored after any choice or a cancel.
            uploadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onUploadDialogDismissListener != null)
                        onUploadDialogDismissListener.onUploadDialogDismiss();
                }
            });
            uploadDialog.show();
        }
    }

    public void openSubscriptionItem() {
        // Checking the subscriptions item runs the bar's listener, which opens the page (or asks
        // for the sign-in) once, so the bar matches the page shown.
        mBottomNavigationView.setSelectedItemId(ACTION_SUBSCRIPTIONS);
    }

    /**
     * Without a connection only a snackbar is shown. When the user is signed out, sign-in starts
     * with this activity as the listener, and the page is not switched. Only a signed-in user
     * reaches the subscriptions page.
     */
    private void onSubscriptionButtonClick() {
        if (!hasConnection()) {
            showNoConnectionSnackbar();
        } else if (!kms.getUserAccess().isUserLoggedIn()) {
            KMS.getInstance(this).getUserAccessController().login(this, this);
        } else {
            mViewPager.setCurrentItem(mViewPagerTabsArrayList.indexOf(SUBSCRIPTION_TAB));
            mSelectedMenuItem = ACTION_SUBSCRIPTIONS;
            FlurryAgent.logEvent("OPEN_SUBSCRIPTIONS");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public PreviewHelper getPreviewHelper() {
        // Returns the preview helper field that this class does not assign itself.
        return mPreviewHelper;
    }

    /**
     * Passes channel data changes to the explore page, if it was created, so it can update its
     * channel section.
     */
    public void onChannelsDataChanged() {
        if (mSearchFragment != null) {
            mSearchFragment.handleChannelsVisibility();
        }
    }

    /**
     * Delegates to the home fragment, which setupViewPager assigns only when it runs with a
     * connection.
     */
    public void setUserIcon() {
        mHomeFragment.setUserIcon();
    }


    /**
     * Builds the pages in the same order as the bar, minus upload, and records each page's tag in
     * mViewPagerTabsArrayList. Without a connection the adapter stays empty, and the tag list and
     * fragment fields stay unset.
     */
    private void setupViewPager(ViewPager viewPager) {
        // With BEHAVIOR_SET_USER_VISIBLE_HINT, pages get visibility hints on selection instead of
        // having their lifecycle capped.
        HomeFragmentPagerAdapter adapter = new HomeFragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        KMSConfig kmsConfig = KMS.getInstance(this).getConfig();
        if (hasConnection()) {

            mHomeFragment = new HomeFragment();
            adapter.addFragment(mHomeFragment);
            mViewPagerTabsArrayList = new ArrayList<>();
            mViewPagerTabsArrayList.add(HOME_TAB);

            if (kmsConfig != null && !kmsConfig.isHideInspireMe()) {
                adapter.addFragment(new InspireMeFragment());
                mViewPagerTabsArrayList.add(INSPIRE_ME_TAB);
            }
            if (isShowSubscriptionItem()) {
                mMySubscriptionFragment = new MySubscriptionsFragment();
                adapter.addFragment(mMySubscriptionFragment);
                mViewPagerTabsArrayList.add(SUBSCRIPTION_TAB);
            }
            mSearchFragment = new SearchFragment();
            adapter.addFragment(mSearchFragment);
            mViewPagerTabsArrayList.add(EXPLORE_TAB);
        }
        viewPager.setAdapter(adapter);
        // A limit of 5 exceeds the four-page maximum, so every page stays created after the first
        // load.
        viewPager.setOffscreenPageLimit(5);
    }

    @Override
    public void onBackPressed() {
        // Back works in steps: leave fullscreen playback back to portrait, then collapse an
        // expanded bottom sheet, then return to home from another tab. Only on home does it finish
        // this activity and those below it with the same affinity.
        if (isFullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setPlayerOrientation(false, true);
        } else if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        } else if (mBottomNavigationView != null && getSelectedItem() != ACTION_HOME) {
            mBottomNavigationView.setSelectedItemId(ACTION_HOME);
        } else {
            finishAffinity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Phone-state results end here. All other codes go to each hosted fragment and then to the
        // upload helper, which handles its own permission requests.
        switch (requestCode) {
            case REQUEST_CODE_PHONE_STATE:

                break;
            default:
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (Fragment fragment : fragments) {
                        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
                mUploadHelper.onRequestPermissionsResult(requestCode);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_PICK_MEDIA carries a picked media item and REQUEST_UPLOAD opens the user's media
        // list once it loads. Both are ignored unless the result is RESULT_OK.
        if (UploadHelper.REQUEST_PICK_MEDIA == requestCode && resultCode == RESULT_OK) {
            MediaPicker.getMediaUriFromResult(this, resultCode, data);
        } else if (UploadHelper.REQUEST_UPLOAD == requestCode && resultCode == RESULT_OK) {
            MyMediaDataFetcher.getInstance().fetchData(this, new MyMediaDataFetcher.MyMediaNotifyDataInterface() {
                @Override
                public void dataLoadCompleted(KMSEntriesList list) {
                    ((KMSApplication) getApplicationContext()).setCurrentEntryList(list);
                    Intent myMediaIntent = new Intent(HomeActivity.this, MyMediaEntryListActivity.class);
                    startActivity(myMediaIntent);
                }

                @Override
                public void dataLoadFailed() {

                }
            });
        }
        // Every result is also passed to each hosted fragment, whatever the request code.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        // A child returning SHOW_HOME_RESULT_CODE sends the bar to home. Otherwise the bar is
        // re-checked to mSelectedMenuItem when it differs, which also re-runs navigation for that
        // item.
        if (resultCode == MyPageActivity.SHOW_HOME_RESULT_CODE && mBottomNavigationView != null)
            mBottomNavigationView.setSelectedItemId(ACTION_HOME);
        else if (mBottomNavigationView != null) {
            if (getSelectedItem() != mSelectedMenuItem) {
                mBottomNavigationView.setSelectedItemId(mSelectedMenuItem);
            }
        }

        // When the application recorded an update after this screen's last refresh, the timestamp
        // is reset and the subscriptions page refreshes after 500 ms on the main thread.
        if (((KMSApplication) getApplication()).getLastUpdateTime() > mLastUpdateTime) {
            mLastUpdateTime = System.currentTimeMillis();
            if (mMySubscriptionFragment != null) {
                new Handler().postDelayed(() -> mMySubscriptionFragment.onRefresh(), 500);
            }
        }

        // The upload item is re-enabled after any returning activity, covering flows where the
        // dismiss callback was not reached.
        MenuItem upload = mBottomNavigationView.getMenu().findItem(ACTION_UPLOAD);
        if (upload != null) {
            upload.setEnabled(true);
        }

        // Request code 999 refreshes the subscriptions page right away, on top of any delayed
        // refresh above.
        if (requestCode == 999 &&
                mMySubscriptionFragment != null) {
            mMySubscriptionFragment.onRefresh();
        }
    }

    @Override
    public void onUserLoginCompleted(KMSUserAccess userAccess) {

        kms.setUserAccess(userAccess);
        Utils.clearCachedDataAndFetch();

        Utils.setLastUserId(this, userAccess);

        setUserIcon();
        if (mHomeFragment != null)
            mHomeFragment.refreshHome();
    }

    @Override
    public void onUserLoginCanceled() {

    }

    @Override
    public void onUserLoginFailed() {

    }

    /**
     * The first child of the bottom bar is its menu view. Each item's large label view, when it is
     * a TextView, gets zero padding.
     */
    private void removeBottomNavigationExtraPadding() {
        if (mBottomNavigationView != null) {
            BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) mBottomNavigationView.getChildAt(0);
            for (int i = 0; i < bottomNavigationMenuView.getChildCount(); i++) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(i);
                View v = itemView.findViewById(R.id.navigation_bar_item_large_label_view);
                if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    textView.setPadding(0, 0, 0, 0);
                }

            }
        }

    }

    /**
     * Returns the id of the checked menu item, scanning in menu order. It falls back to
     * ACTION_HOME when nothing is checked or the bar is missing.
     */
    private int getSelectedItem() {
        if (mBottomNavigationView != null) {
            Menu menu = mBottomNavigationView.getMenu();
            for (int i = 0; i < mBottomNavigationView.getMenu().size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                if (menuItem.isChecked()) {
                    return menuItem.getItemId();
                }
            }
        }
        return ACTION_HOME;

    }



}
