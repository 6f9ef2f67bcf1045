/*
 * Hosts four bottom-navigation tabs, each backed by a fragment that is created lazily in one
 * container, with the chosen tab shown and the one being left hidden. Intent extras (a URI, a
 * starting tab, and a push URL, id and boot flag) are copied into fields by preserveIntentInfo.
 * The fragment factories or the tab listener then use and clear them, so each is delivered once.
 * mTabIdentity records the active tab, and back presses, activity results and new intents are
 * routed to that tab's fragment. The window brightness is saved at creation, restored on every tab
 * selection and fixed at 0.7 on Tab03, while sensor readings choose the screen orientation only in
 * fullscreen.
 */
package com.valbelia.sp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valbelia.sp.AppConfig;
import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.R;
import com.valbelia.sp.activity.web.DefaultWebActivity;
import com.valbelia.sp.classesArtist.AuthUtil;
import com.valbelia.sp.classesArtist.PointAdd;
import com.valbelia.sp.fragment.EmtgAppMainFragment;
import com.valbelia.sp.fragment.EmtgAppSubFragment;
import com.valbelia.sp.fragment.MyPageFragment;
import com.valbelia.sp.fragment.MyTicketFragment;
import com.valbelia.sp.util.PreferenceHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.Serializable;

import timber.log.Timber;

/**
 * メインタブ
 */
public class MainTabActivity extends AppCompatActivity implements EmtgAppMainFragment.OnLoginListener,EmtgAppSubFragment.OnLoginListener, SensorEventListener {
    /**
     * index is the item's position in the navigation menu, used with getMenu().getItem, and resId
     * is its menu id; the two have to agree with the menu layout's order.
     */
    public enum TabIdentity {
        Tab00(0, R.id.bottom_navigation_view_item0),
        Tab01(1, R.id.bottom_navigation_view_item1),
        Tab02(2, R.id.bottom_navigation_view_item2),
        Tab03(3, R.id.bottom_navigation_view_item3);

        private final int index;
        private final int resId;

        TabIdentity(final int index, final int resId) {
            this.index = index;
            this.resId = resId;
        }

        public int getIndex() {
            return index;
        }

        public int getResId() {
            return resId;
        }

        /**
         * Linear search over the four values; returns null for an id that belongs to no tab, and
         * callers store that result straight into mTabIdentity.
         */
        public static TabIdentity getByResId(final int resId) {

            for (final TabIdentity identity : TabIdentity.values()) {

                if (identity.getResId() != resId) {
                    continue;
                }

                return identity;
            }

            return null;
        }
    }

    /**
     * Tab00 and Tab01 fragments are kept once built, while the Tab02 and Tab03 fields are nulled
     * by showFragment when their tab is left, so those two are rebuilt on every visit.
     */
    private EmtgAppMainFragment mMainFragment;
    private EmtgAppSubFragment mSubFragment;

    private MyTicketFragment mMyTicketFragment;

    private MyPageFragment mMyPageFragment;

    /**
     * Every transaction in this class, adds and shows alike, goes through this one manager.
     */
    private final FragmentManager mFragmentManager = getSupportFragmentManager();
    /* タブ情報 */
    private TabIdentity mTabIdentity = null;

    private static final String ARG_URI = "ARG_URI";  // Uri
    private static final String ARG_TAB_IDENTITY = "ARG_TAB_IDENTITY";  // TabIdentity

    /**
     * Pending URI from the intent or from onLogin; whoever hands it to the ticket fragment sets it
     * back to null, and a host containing "showFreeLogin" is never passed on as a page to load.
     */
    private Uri mUri = null;

    public static final String ARG_PUSH_URL = "widget_url";
    /**
     * Non-null means a push is still waiting for the main fragment; preserveIntentInfo overwrites
     * it with the extra, which is null when the intent lacks it.
     */
    private String mPushUrl = "";

    public static final String ARG_PUSH_BOOT_NOTIFICATION = "boot_notification";
    private boolean mBootNotification = false;

    public static final String ARG_PUSH_ID = "pushId";
    private int mPushId = 0;

    private BottomNavigationView bottomNavigationView;

    /**
     * Stores the login URL, then taps the Tab02 item so the tab listener, not this method, decides
     * whether the ticket fragment receives it.
     */
    @Override
    public void onLogin(){
        mUri = Uri.parse(NpfApplication.getStringResource(R.string.url_npf_open_login));
        bottomNavigationView.findViewById(TabIdentity.Tab02.getResId()).performClick();
    }

    public static void start(final AbstractBaseActivity from) {

        final Intent intent = new Intent(from.getApplicationContext(), MainTabActivity.class);
        from.startActivity(intent);
    }

    public static void start(final Activity from) {
        final Intent intent = new Intent(from.getApplicationContext(), MainTabActivity.class);
        from.startActivity(intent);
    }

    public static void start(final Activity from, final Uri uri) {
        final Intent intent = new Intent(from.getApplicationContext(), MainTabActivity.class);
        intent.putExtra(ARG_URI, uri);
        from.startActivity(intent);
    }

    public static void start(final AbstractBaseActivity from, final Uri uri, final TabIdentity identity) {
        final Intent intent = new Intent(from.getApplicationContext(), MainTabActivity.class);
        intent.putExtra(ARG_URI, uri);
        intent.putExtra(ARG_TAB_IDENTITY, identity);
        from.startActivity(intent);
    }

    /**
     * NEW_TASK together with CLEAR_TASK discards the existing task, so a fresh instance reads
     * these extras in onCreate rather than in onNewIntent.
     */
    public static void start(final AbstractBaseActivity from, final Uri uri, final TabIdentity identity, final String push_url, final int push_id, boolean boot_notification) {
        final Intent intent = new Intent(from.getApplicationContext(), MainTabActivity.class);
        intent.putExtra(ARG_URI, uri);
        intent.putExtra(ARG_TAB_IDENTITY, identity);
        intent.putExtra(ARG_PUSH_URL, push_url);
        intent.putExtra(ARG_PUSH_BOOT_NOTIFICATION, boot_notification);
        intent.putExtra(ARG_PUSH_ID, push_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        from.startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        // Fragments saved before the process died are not restored: the tabs below are built
        // anew from the intent, and restored copies would stay in the container beside them.
        super.onCreate( null );

        // レイアウトをステータスバー領域まで広げる
        final View view = findViewById(android.R.id.content);
        // Lets the content draw behind the status bar while keeping the reported insets stable.
        final int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        view.setSystemUiVisibility(uiOption);

        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();

        //--- 現在の明るさを保存 ---
        final SharedPreferences.Editor editor = getSharedPreferences("pref", MODE_PRIVATE).edit();
        // Records the window brightness before any tab changes it; the tab listener reads this
        // value back on every selection, so it must be saved before the Tab03 case below sets 0.7.
        editor.putFloat("def_screenBrightness", layoutParams.screenBrightness);
        editor.apply();

        // Status bar colour only takes effect with the translucent flag cleared and system bar
        // backgrounds drawn by the window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_status_bar));
        }

        setContentView(R.layout.activity_tab);

        // Has to run before showFragment, because makeMainFragment and makeMyTicketFragment read
        // mPushUrl and mUri.
        preserveIntentInfo(getIntent());

        TabIdentity defaultTabIdentity = TabIdentity.Tab00;
        // Falls back to Tab00 when the extra is missing or is not a TabIdentity.
        final Serializable serializable = getIntent().getSerializableExtra(ARG_TAB_IDENTITY);
        if (serializable instanceof TabIdentity) {
            defaultTabIdentity = (TabIdentity)serializable;
        }

        // アイコンの色付けを無効にする
        bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        // A null tint list leaves each icon in its own colours.
        bottomNavigationView.setItemIconTintList(null);

        // TabのリスナーをActivityに登録.
        bottomNavigationView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener);

        // Nor is the mark that the bar saved: it would be put back over this one after onCreate.
        bottomNavigationView.setSaveEnabled(false);
        // Marks the starting item directly on the menu; the fragment for it is shown by the switch
        // below.
        bottomNavigationView.getMenu().getItem(defaultTabIdentity.getIndex()).setChecked(true);

        // mTabIdentity is still null here, so showFragment hides nothing on this first call.
        switch (defaultTabIdentity) {

            case Tab00:
            case Tab01:
                showFragment(defaultTabIdentity);
                break;

            case Tab02:
                // A new ticket fragment is built inside this call, and makeMyTicketFragment has
                // already given it mUri through its arguments and cleared the field before the
                // check below runs.
                showFragment(defaultTabIdentity);

                // 引数で渡されたURIがあれば画面遷移する
                if (mUri != null && !mUri.getHost().contains("showFreeLogin")) {
                    final String strUri = mUri.toString();
                    mMyTicketFragment.onLoadWebView(strUri);
                }
                else {
                    mMyTicketFragment.onLoadWebView();
                }
                mUri = null;
                break;

            case Tab03:
                // マイページ
                layoutParams.screenBrightness = 0.7f;
                window.setAttributes(layoutParams);

                showFragment(defaultTabIdentity);
                break;

            default:
                break;
        }

        // Assigned only after the switch so the first showFragment treats no tab as the one being
        // left.
        mTabIdentity = defaultTabIdentity;
        //センサーを取得する
        sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    /**
     * Runs both PointAdd calls one after another on a new background thread, first with true and
     * then with false; nothing waits for the thread, and onResume starts a new one on every resume
     * while an API key exists.
     */
    void addPoint() {
        Timber.d("POINT ADD");
        //ポイント加算
        new Thread(null, () -> {
            PointAdd.execute(NpfApplication.getInstance(),true);
            PointAdd.execute(NpfApplication.getInstance(),false);
        }).start();
    }

    /**
     * Gives the pending push URL to the new main fragment and clears all three push fields, so the
     * tab listener's second mPushUrl check then sees null and does not deliver the push again.
     */
    private EmtgAppMainFragment makeMainFragment() {
        EmtgAppMainFragment fragment = EmtgAppMainFragment.newInstance(mPushUrl);
        mPushUrl = null;
        mBootNotification = false;
        mPushId = 0;

        return fragment;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private EmtgAppSubFragment makeSubFragment() {

        return new EmtgAppSubFragment();
    }

    /**
     * An empty string is passed when there is no URI or its host contains "showFreeLogin"; mUri is
     * cleared either way.
     */
    private MyTicketFragment makeMyTicketFragment() {
        MyTicketFragment fragment;
        if (mUri != null && !mUri.getHost().contains("showFreeLogin")) {
            final String strUri = mUri.toString();
            fragment = MyTicketFragment.newInstance(strUri);
        } else {
            fragment = MyTicketFragment.newInstance("");
        }
        mUri = null;

        return fragment;
    }

    private MyPageFragment makeMyPageFragment() {

        return MyPageFragment.newInstance();
    }

    /**
     * Builds the requested tab's fragment if it has no instance, queues pops of the back stack,
     * hides the tab being left (removing it for Tab02 and Tab03), and shows the new one in one
     * commit. The tab listener calls it only for a tab other than the current one.
     */
    private void showFragment(final TabIdentity tab) {
        // Placeholder that is replaced in every case, since each of the four tabs has its own
        // branch.
        Fragment showFragment = new Fragment();
        switch (tab) {

            case Tab00:
                if (mMainFragment == null) {
                    mMainFragment = makeMainFragment();
                    mMainFragment.setOnLoginListener(this);
                    addFragment(mMainFragment);
                }
                showFragment = mMainFragment;
                break;

            case Tab01:
                if (mSubFragment == null) {
                    mSubFragment = makeSubFragment();
                    mSubFragment.setOnLoginListener(this);
                    addFragment(mSubFragment);
                }
                showFragment = mSubFragment;
                break;

            case Tab02:
                if (mMyTicketFragment == null) {

                    mMyTicketFragment = makeMyTicketFragment();

                    addFragment(mMyTicketFragment);
                }
                showFragment = mMyTicketFragment;
                break;

            case Tab03:
                if (mMyPageFragment == null) {

                    mMyPageFragment = makeMyPageFragment();
                    addFragment(mMyPageFragment);
                }
                showFragment = mMyPageFragment;
                break;

            default:
                break;
        }

        // popBackStack only queues a pop, so the entry count does not change during the loop, and
        // N entries queue N pops.
        for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++) {
            mFragmentManager.popBackStack();
        }

        final FragmentTransaction transaction = mFragmentManager.beginTransaction();

        // mTabIdentity still names the tab being left; the caller updates it after this returns.
        if (mTabIdentity != null) {

            switch (mTabIdentity) {

                case Tab00:
                    transaction.hide(mMainFragment);
                    break;

                case Tab01:
                    transaction.hide(mSubFragment);
                    break;

                case Tab02:
                    transaction.hide(mMyTicketFragment);
                    // Removing the fragment and nulling the field makes the next visit go through
                    // makeMyTicketFragment again, which picks up whatever mUri holds at that
                    // moment.
                    transaction.remove(mMyTicketFragment);
                    mMyTicketFragment = null;
                    break;

                case Tab03:
                    transaction.hide(mMyPageFragment);
                    transaction.remove(mMyPageFragment);
                    mMyPageFragment = null;
                    break;

                default:
                    break;
            }
        }

        // The add from addFragment was committed first, and commits run in order, so the fragment
        // is in the container before this show.
        transaction.show(showFragment);
        transaction.commit();
    }

    private void addFragment(final Fragment fragment) {
        final FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // Tagged with its class name.
        transaction.add(R.id.main_contents, fragment, fragment.getClass().getName());
        transaction.commit();
    }

    /**
     * Intentの情報を保存する
     *
     * @param intent Intent
     */
    private void preserveIntentInfo(final Intent intent) {

        // Missing extras give null for the URI and push URL, false for the boot flag and 0 for the
        // id, replacing any values held before.
        if (intent != null) {
            mUri = intent.getParcelableExtra(ARG_URI);
            mPushUrl = intent.getStringExtra(ARG_PUSH_URL);
            mBootNotification = intent.getBooleanExtra(ARG_PUSH_BOOT_NOTIFICATION,false);
            mPushId = intent.getIntExtra(ARG_PUSH_ID,0);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // When the stored finished flag is set, the activity ends and leaves the recent tasks on
        // API 21 and above; on older versions nothing happens.
        if (PreferenceHelper.getAppFinishedFlag(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both sensors report at UI rate until onPause unregisters them.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

        // ポイント加算APIを呼び出す
        if (AuthUtil.isGeneratedApiKey(this)) {
            addPoint();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // If no tab has been recorded, it is recovered from the bar's selected item; getByResId
        // can still return null.
        if (mTabIdentity == null) {
            final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
            mTabIdentity = TabIdentity.getByResId(bottomNavigationView.getSelectedItemId());
        }

        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);
    }

    public void hideTabMenu() {
        final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setVisibility(View.GONE);
    }

    public void hideTabMenuByAnimation() {
        final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);

        // Only a visible bar is animated out, so repeated calls do not replay the animation.
        if (bottomNavigationView.getVisibility() == View.VISIBLE) {

            Animation animation = AnimationUtils.loadAnimation(bottomNavigationView.getContext(), R.anim.slide_out_down);
            bottomNavigationView.startAnimation(animation);
            bottomNavigationView.setVisibility(View.GONE);
        }
    }

    public void showTabMenu() {
        final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);
        bottomNavigationView.setVisibility(View.VISIBLE);
    }

    public void showTabMenuByAnimation() {
        final BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_navigation_view);

        // Only a hidden bar is animated in.
        if (bottomNavigationView.getVisibility() == View.GONE) {

            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
            bottomNavigationView.startAnimation(animation);
            bottomNavigationView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the intent to the current Tab00 or Tab01 fragment, then replaces the stored extras
     * with its own. A push URL is delivered at once or by switching to Tab00, and a URI opens the
     * registration page or goes to Tab02.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            return;
        }

        if (mTabIdentity != null) {
            switch (mTabIdentity) {
                case Tab00:

                    if (mMainFragment != null) {
                        mMainFragment.onNewIntent(intent);
                    }
                    break;

                case Tab01:

                    if (mSubFragment != null) {
                        mSubFragment.onNewIntent(intent);
                    }
                    break;

                default:
                    break;
            }
        }

        // Overwrites every stored extra, so an intent without a push URL clears a push that was
        // still pending.
        preserveIntentInfo(intent);

        if (mPushUrl != null) {
            // On Tab00 the main fragment exists and is current, so the push goes to it directly;
            // on any other tab, tapping the Tab00 item lets the listener show Tab00 and hand the
            // push over.
            if (mTabIdentity == TabIdentity.Tab00) {
                mMainFragment.receivedPush(mPushUrl, mBootNotification, mPushId);
                mPushUrl = null;
                mBootNotification = false;
                mPushId = 0;
            }
            else {
                bottomNavigationView.findViewById(TabIdentity.Tab00.getResId()).performClick();
            }
        }

        if (mUri != null) {
            if (mUri.getHost().contains("showFreeMemberRegistration")) {
                // The registration URL is formatted with the first entry of AppConfig.SCHEMES and
                // opened in a separate web activity.
                final String url = getString(R.string.free_member_registration_url, AppConfig.SCHEMES.get(0));
                DefaultWebActivity.start(this, url);
            }
            else {
                // When Tab02 is already current, the tap runs 1000 ms later on the main thread;
                // the listener then skips showFragment and loads mUri in the existing ticket
                // fragment.
                if (mTabIdentity == TabIdentity.Tab02) {
                    new Handler().postDelayed(() -> bottomNavigationView.findViewById(TabIdentity.Tab02.getResId()).performClick(), 1000); // 1s
                }
                else {
                    bottomNavigationView.findViewById(TabIdentity.Tab02.getResId()).performClick();
                }
            }
        }

    }

    /**
     * Only the active tab's fragment receives the result, and only if it exists.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (mTabIdentity != null) {
            switch (mTabIdentity) {
                case Tab00:

                    if (mMainFragment != null) {
                        mMainFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;

                case Tab01:

                    if (mSubFragment != null) {
                        mSubFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;

                case Tab02:

                    if (mMyTicketFragment != null) {
                        mMyTicketFragment.onActivityResult(requestCode, resultCode, data);
                    }

                    break;

                case Tab03:

                    if (mMyPageFragment != null) {
                        mMyPageFragment.onActivityResult(requestCode, resultCode, data);
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * super is never called, so back presses do not finish the activity here; the active tab's
     * fragment handles them.
     */
    @Override
    public void onBackPressed() {

        if (mTabIdentity != null) {
            switch (mTabIdentity) {
                case Tab00:

                    if (mMainFragment != null) {
                        mMainFragment.onBackPressed();
                    }
                    break;

                case Tab01:

                    if (mSubFragment != null) {
                        mSubFragment.onBackPressed();
                    }
                    break;

                case Tab02:

                    if (mMyTicketFragment != null) {
                        mMyTicketFragment.onBackPressed();
                    }

                    break;

                case Tab03:

                    if (mMyPageFragment != null) {
                        mMyPageFragment.onBackPressed();
                    }

                    break;

                default:

                    break;

            }
        }
    }

    /**
     * gravity and geomagnetic hold the latest reading of each sensor, and both must be present
     * before an orientation is computed.
     */
    private Sensor accelerometer = null;
    private Sensor magnetometer = null;
    private float[] gravity = null;
    private float[] geomagnetic = null;
    private SensorManager sensorManager = null;

    private boolean isFullscreen = false;

    /**
     * Last orientation requested, compared before each request so the same one is not requested
     * twice.
     */
    private int curOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    private final BottomNavigationView.OnNavigationItemSelectedListener onNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull final MenuItem item) {

            final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

            // 保存しておいた明るさに戻す
            final SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);

            // Restores the brightness saved in onCreate; 0.5 applies only if nothing was saved
            // under that key.
            layoutParams.screenBrightness = prefs.getFloat("def_screenBrightness", 0.5f);
            getWindow().setAttributes(layoutParams);

            if (item.getItemId() == R.id.bottom_navigation_view_item0) {

                if (mPushUrl != null) {
                    // A different current tab is switched to Tab00 first, and a newly built main
                    // fragment takes the push in makeMainFragment.
                    if (mTabIdentity.getResId() != item.getItemId()) {
                        showFragment(TabIdentity.Tab00);
                    }
                    // A main fragment built just now by showFragment has taken the push already.
                    if (mPushUrl != null) {
                        mMainFragment.receivedPush(mPushUrl, mBootNotification, mPushId);

                        mPushUrl = null;
                        mBootNotification = false;
                        mPushId = 0;
                    }
                }
                else {
                    // Tapping the already current tab reloads its pages with an empty argument
                    // instead of switching.
                    if (mTabIdentity.getResId() == item.getItemId()) {
                        mMainFragment.loadPages("");
                    }
                    else {
                        showFragment(TabIdentity.Tab00);
                    }
                }
            }
            else if (item.getItemId() == R.id.bottom_navigation_view_item1) {

                if (mTabIdentity.getResId() == item.getItemId()) {
                    mSubFragment.loadPages("");
                }
                else {
                    showFragment(TabIdentity.Tab01);
                }
            }
            else if (item.getItemId() == R.id.bottom_navigation_view_item2) {

                // Trace for onLogin from Tab00: showFragment builds a new ticket fragment,
                // makeMyTicketFragment consumes mUri, and onLoadWebView() runs. If Tab02 was
                // already current, mUri survives and onLoadWebView(strUri) runs instead.
                if (mTabIdentity.getResId() != item.getItemId()) {
                    showFragment(TabIdentity.Tab02);
                }

                // 引数で渡されたURIがあれば画面遷移する
                if (mUri != null && !mUri.getHost().contains("showFreeLogin")) {
                    final String strUri = mUri.toString();
                    mMyTicketFragment.onLoadWebView(strUri);
                    mUri = null;
                } else {
                    mMyTicketFragment.onLoadWebView();
                }
            }
            else if (item.getItemId() == R.id.bottom_navigation_view_item3) {
                // マイページでは明るさを固定する
                layoutParams.screenBrightness = 0.7f;
                getWindow().setAttributes(layoutParams);


                if (mTabIdentity.getResId() != item.getItemId()) {
                    showFragment(TabIdentity.Tab03);
                }
                // Runs on every tap of this item, whether or not the tab changed.
                mMyPageFragment.onLoadWebView();
            }
            else {

                return false;
            }

            // The id matched one of the four items above, so this lookup yields a tab.
            mTabIdentity = TabIdentity.getByResId(item.getItemId());

            return true;
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Needs a reading from both sensors, and getRotationMatrix must succeed, before any
     * orientation is chosen; nothing changes unless fullscreen is on.
     */
    @Override
    public void onSensorChanged(@NonNull SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            gravity = event.values;
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            geomagnetic = event.values;
        }

        if (gravity == null || geomagnetic == null) {
            return;
        }

        //センサーから回転情報を受け取る
        float R[] = new float[9];
        float I[] = new float[9];
        if (SensorManager.getRotationMatrix(R, I, gravity, geomagnetic)) {
            float orientation[] = new float[3];
            // getOrientation fills azimuth, pitch and roll in radians.
            SensorManager.getOrientation(R, orientation);

            final float azimuth = orientation[0]; // orientation contains: azimuth, pitch and roll
            final float pitch = orientation[1];
            final float roll = orientation[2];

            if (isFullscreen) {
                // Roll is tested before pitch, with limits of pi/3 (about 1.05 rad) for roll and
                // 0.7 rad for pitch. Example: roll 1.2 gives reverse landscape, and roll 0.5 with
                // pitch -0.9 gives portrait. Roll 0.5 with pitch 0.2 matches no branch and keeps
                // the current orientation.
                if (roll > Math.PI/3) {
                    //右傾け
                    if (curOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        curOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                }
                else if (roll < -Math.PI/3) {
                    //左傾け
                    if (curOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        curOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
                else if (pitch < -0.7) {
                    // 縦持ち
                    if (curOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        curOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                }
                else if (pitch > 0.7) {
                    // 天地逆さま
                    if (curOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        curOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                }
            }
        }
    }

    /**
     * The Boolean is unboxed on assignment, so null throws NullPointerException. Leaving
     * fullscreen shows the bar, forces portrait and resets curOrientation to match.
     */
    public void setFullscreen(Boolean v) {
        isFullscreen = v;
        if (isFullscreen) {
            hideTabMenu();
        }
        else {
            showTabMenu();

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            curOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }
}
