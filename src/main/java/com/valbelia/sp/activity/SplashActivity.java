/*
 * Launch screen that collects the runtime permissions it needs, prepares the whitelist database in
 * the background and then forwards to the tutorial or the main tab screen. onCreate and
 * onNewIntent read the launch URI and push extras into fields, then call requestPermissions. That
 * either runs splash at once or asks the system, and onRequestPermissionsResult calls splash
 * unless a non-notification permission was denied. splash runs SplashTask, which seeds, syncs and
 * tops up the whitelist, registers FCM and applies the push id. Forwarding goes through
 * startNextActivityAndFinish: from the background thread for existing installs, or from
 * onPostExecute on a first launch.
 */
package com.valbelia.sp.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valbelia.sp.AppConfig;
import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.R;
import com.valbelia.sp.activity.tutorial.TutorialActivity;
import com.valbelia.sp.classesArtist.ApiPush;
import com.valbelia.sp.classesArtist.DatabaseHelper;
import com.valbelia.sp.classesArtist.DefaultWhiteList;
import com.valbelia.sp.classesArtist.DownloadWhiteList;
import com.valbelia.sp.classesArtist.Utility;
import com.valbelia.sp.classesArtist.dao.WhiteListDao;
import com.valbelia.sp.classesArtist.entity.WhiteListEntity;
import com.valbelia.sp.service.MyFcmListenerService;
import com.valbelia.sp.util.EmtgPreferenceHelper;
import com.valbelia.sp.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * このアプリが起動されて最初に表示される画面です。
 */
public class SplashActivity extends AbstractBaseActivity {
    /**
     * Only passed to destroyLoader in onPause, which drops any loader registered under this id
     * before the screen goes away.
     */
    private static final int LOADER_ID_CHECK_LOGIN = 1;
    /**
     * Extra key that start writes and getUri reads back, but only when the intent carries no data
     * URI.
     */
    private static final String ARG_URI = "ARG_URI";
    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code skip the
     * denial check and go straight to splash.
     */
    private static final int REQUEST_PERMISSION_ID = 170;

    private static final String TAG = SplashActivity.class.getName();

    /**
     * @param context コンテキスト.
     * @param uri {@link android.content.Intent#getData()} から取得される値.
     */
    public static void start(final AbstractBaseActivity context, final Uri uri) {
        // The intent is built from the application context but launched through the calling
        // activity, so it joins that activity's task.
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        intent.putExtra(ARG_URI, uri);
        context.startActivity(intent);
    }

    /**
     * Cancelled by stopDelayedTransition on pause; while it is null there is nothing to cancel.
     */
    private Timer mTimer;
    private Uri mUri = null;

    /**
     * Launch state read by startNextActivityAndFinish; the push URL, push id and boot flag are
     * reset once the push route has used them.
     */
    private String mPushMessage = null;
    private String mPushUrl = null;
    /**
     * Passed to bootApi, where only a value above zero triggers ApiPush.boot.
     */
    private int mPushId = 0;
    private boolean mBootNotification = false;

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes getUri and later getIntent calls see the new launch
        // instead of the first one.
        setIntent(intent);
        mUri = getUri();
        // Every new intent runs the permission flow again, so each one can start another
        // SplashTask.
        requestPermissions();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // フルスクリーン化
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The user agent is built before any other step so later network work finds it ready.
        NpfApplication.createUserAgent();
        ensureUserAgent();

        mPushUrl = this.getIntent().getStringExtra("widget_url");
        mBootNotification = this.getIntent().getBooleanExtra("boot_notification", false);
        mPushId = this.getIntent().getIntExtra("pushId", 0);
        mUri = getUri();

        // When this activity sits on top of an existing task, it forwards at once and skips the
        // layout, the permissions and the splash task.
        if (!isTaskRoot()) {
            // Activity がタスクルートでない場合
            startNextActivityAndFinish();
            return;
        }

        setContentView(R.layout.activity_splash);

        if (getIntent() != null && getIntent().getExtras() != null) {
            // Reads the same extra as above, so the value only changes if the intent was replaced
            // in between.
            mPushId = getIntent().getIntExtra("pushId", 0);
        }
        // Runs before the URI check below, so a URI launch can still start the splash task.
        requestPermissions();

        // A URI launch forwards right away, without waiting for the permission answer or the
        // splash task, which then forwards nothing more.
        if(mUri != null) {
            startNextActivityAndFinish();
        }

    }
    /**
     * {@link #start(AbstractBaseActivity, Uri)} で設定された { {@link android.content.Intent#getData()} から取得される値.
     *
     * @return uri
     */
    private Uri getUri() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        // A data URI takes precedence: a deep link returns its data, while a launch through start
        // returns the ARG_URI extra; no intent gives null.
        if (intent.getData() != null) {
            return intent.getData();
        }
        return intent.getParcelableExtra(ARG_URI);
    }

    /**
     * 必要なら権限付加を要求する
     */
    protected void requestPermissions() {

        // Below Android 6.0 permissions are granted at install time, so startup continues without
        // asking.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {//Android 6.0未満は実行時の権限要求が不要
            splash();
            return;
        }

        // Collects only permissions not yet granted; an empty list means nothing is missing and
        // splash runs directly.
        List<String> permissionList = new ArrayList<String>();
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {//Android 10以下はREAD_PHONE_STATE、それ以降はREAD_PHONE_NUMBERS
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }else{
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS)!=PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_NUMBERS);
            }
        }

        // S_V2 is API 32; API 33 and above read media through the three per-type permissions below
        // instead of external storage.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {//Android 13以上はメディア種別ごとの Permissionが必要
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }else{
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_MEDIA_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.GET_ACCOUNTS);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//Android13以上は通信開始前に通知の許可を取る
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // ユーザーが一度試行していたらパーミッションダイアログを表示しない
                if(!EmtgPreferenceHelper.getNotificationPermissionChecked(this)){
                    permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }

        // The request is asynchronous; when any permission is missing, splash is reached only
        // through onRequestPermissionsResult.
        if(permissionList.size()>0){
            String[] permissions = permissionList.toArray(new String[permissionList.size()]);
            try {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION_ID);//権限付与が不足の場合はPermission要求
            }catch(Exception e){
                //例外は無視する
            }
        }else{
            splash();//権限付与済みの場合は起動処理を継続
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,final @NonNull String[] permissions,final @NonNull int[] grantResults) {

        // POST_NOTIFICATIONS is marked as checked whatever the answer; any other denial shows the
        // confirm dialog and returns before splash. Example: READ_PHONE_NUMBERS granted and
        // POST_NOTIFICATIONS denied still reaches splash, and an empty result array also falls
        // through to splash.
        if (requestCode == REQUEST_PERMISSION_ID && grantResults != null) {
            for (int i = 0; grantResults.length > i; i++ ) {
                // Android 13 notification permission request
                if(permissions[i].equals(Manifest.permission.POST_NOTIFICATIONS)){
                    Log.d(TAG, "android.permission.POST_NOTIFICATIONS");
                    EmtgPreferenceHelper.saveNotificationPermissionChecked(this);
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    finishWithConfirmInsufficientPrivileges();
                    return;
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        splash();
    }

    /**
     * 終了について確認する
     */
    public void finishWithConfirmInsufficientPrivileges() {

        // The positive button opens this app's system settings page in a new task and finishes;
        // any other button asks again, which can lead back here while a permission stays denied.
        showConfirm(R.string.dialog_title_finish_insufficient_privileges,
                R.string.dialog_button_app_settings_open, 0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                                finish();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestPermissions();
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        // 遷移の予約をキャンセル
        getSupportLoaderManager().destroyLoader(LOADER_ID_CHECK_LOGIN);
        stopDelayedTransition();
    }

    /**
     * 新しい画面に遷移して、このActivityは終了します。
     */
    private void startNextActivityAndFinish() {
        // A URI launch has already moved on from onCreate when the splash task gets here.
        if (isFinishing()) {
            return;
        }
        // Clearing the new-install flag here means onPostExecute, which checks the same flag, does
        // not forward a second time.
        Utility.saveNewInstall(getApplicationContext(), false);

        // The tutorial check comes first and wins over both push and URI routes, and it hands the
        // URI on.
        if (AppConfig.NPF_TUTORIAL_ENABLE != 0 && ! PreferenceHelper.getTutorialViewed(this)) {
            TutorialActivity.start(this, mUri);
            finish();
            return;
        }

        // push通知から起動された場合
        if (!TextUtils.isEmpty(mPushUrl)) {
            MainTabActivity.start(this, mUri, MainTabActivity.TabIdentity.Tab00, mPushUrl, mPushId, mBootNotification);
            mPushUrl = null;
            mBootNotification = false;
            mPushId = 0;
            finish();
            return;

        /*
            character schema で ticketsdkと言う文字列が来たら、
            チケット購入画面を開く
         */
        } else if (mUri != null
                && (mUri.getScheme().equals("com.valbelia.sp") || mUri.getScheme().equals("com.buck-tick.sp"))
                && mUri.getPath().contains("ticketsdk")
        ) {
            // A ticketsdk path under either app scheme opens Tab02, and the URI is cleared after
            // it is handed over.
            MainTabActivity.start(this, mUri, MainTabActivity.TabIdentity.Tab02);
            mUri = null;
            finish();
            return;
        }
        else if (mUri != null && AppConfig.SCHEMES.contains(mUri.getScheme())) {
            if (mUri != null && (mUri.getScheme().equals("com.valbelia.sp") || mUri.getScheme().equals("com.buck-tick.sp"))
                    && mUri.getPath().contains("ticketsdk")
            ) {
                MainTabActivity.start(this, mUri, MainTabActivity.TabIdentity.Tab02);
                finish();
                return;
            }
            else if (mUri.getHost().contains("showFreeMemberRegistration")) {
                MainTabActivity.start(this, mUri);
                finish();
                return;
            }
            else if (mUri.getHost().contains("showFreeLogin")) {
                MainTabActivity.start(this, mUri, MainTabActivity.TabIdentity.Tab02);
                finish();
                return;
            }
            if ((mUri != null) && (mUri.toString().equals("com.valbelia.sp" + "://")
                    || mUri.toString().equals("com.buck-tick.sp" + "://"))) {

                //スキームのみの場合はURIを渡さない
                mUri = null;
            }
        }

        // Fallback for every other case: Tab00 with whatever URI remains, including URIs whose
        // scheme is not in SCHEMES.
        MainTabActivity.start(this, mUri, MainTabActivity.TabIdentity.Tab00);
        finish();

    }

    //スプラッシュ処理の開始
    private void splash() {
        //非同期で実行
        SplashTask task = new SplashTask();
        // doInBackground runs off the main thread, and onPostExecute then runs on the main thread.
        task.execute();
    }

    /**
     * 現在遷移を予約しているなら、その予約を解除します。
     */
    private void stopDelayedTransition() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
    private class SplashTask extends AsyncTask<Void, Void, Void> {

        private Context mContext = null;

        public void setContext(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            //初回起動チェック
            if(Utility.getNewInstall(getApplicationContext())) {
                SQLiteDatabase db = (new DatabaseHelper(SplashActivity.this)).getWritableDatabase();
                WhiteListDao dao = new WhiteListDao(db);
                dao.deleteAll();
                List<WhiteListEntity> list = DefaultWhiteList.getWhiteList(getApplicationContext());
                for (WhiteListEntity entity : list) {
                    dao.insert(entity);
                }
                db.close();
            }

            try {
                //初回起動でなければ待機してから次の画面へ遷移
                if(!Utility.getNewInstall(getApplicationContext())) {
                    // Existing installs wait 200 ms and forward from this background thread; the
                    // sync, FCM and push steps below still run afterwards.
                    Thread.sleep(200);
                    //既存データがあるのでトップページに移動
                    NpfApplication.getUserAgent();
                    startNextActivityAndFinish();
                }

                //ホワイトリストの更新チェック
                Date whiteListUpdate = Utility.getWhiteListUpdate(getApplicationContext());
                // Rows are replaced only when a downloaded date exists and is newer. Example:
                // stored 1000 ms against downloaded 2000 ms replaces them, while a null download
                // result skips the sync.
                Date newWhiteListUpdate = DownloadWhiteList.whiteListUpdate(SplashActivity.this);
                if((newWhiteListUpdate != null) && (whiteListUpdate.getTime() < newWhiteListUpdate.getTime())) {
                    SQLiteDatabase db = (new DatabaseHelper(SplashActivity.this)).getWritableDatabase();
                    try {
                        WhiteListDao dao = new WhiteListDao(db);
                        // The table is emptied before the downloaded rows are inserted. If that
                        // fails midway, the database is closed, the exception is logged and the
                        // empty-table check below reseeds the defaults.
                        dao.deleteAll();
                        List<WhiteListEntity> list = DownloadWhiteList.getWhiteList(getApplicationContext());
                        for (WhiteListEntity whitelist : list) {
                            dao.insert(whitelist);
                        }
                    } finally {
                        db.close();
                    }
                    // Stores the current time rather than the downloaded date as the new baseline.
                    Utility.saveWhiteListUpdate(getApplicationContext(), Calendar.getInstance().getTime());
                }
            }catch(Exception e) {
                // Any exception in the forwarding or sync block is logged, and processing still
                // goes on to the empty-table check.
                Log.e("WidgettaSplashActivity", "whitelist sync error.", e);
            }

            SQLiteDatabase db = (new DatabaseHelper(SplashActivity.this)).getWritableDatabase();
            WhiteListDao dao = new WhiteListDao(db);
            // An empty table, for example after an interrupted sync, is refilled with the defaults
            // through a second connection, while the first stays open for the inserts below.
            if(dao.getCount() == 0) {   //ホワイトリストが空の場合はデフォルトのホワイトリストを追加する
                SQLiteDatabase db2 = (new DatabaseHelper(SplashActivity.this)).getWritableDatabase();
                WhiteListDao dao2 = new WhiteListDao(db2);
                List<WhiteListEntity> list = DefaultWhiteList.getWhiteList(getApplicationContext());
                for (WhiteListEntity whitelist : list) {
                    dao2.insert(whitelist);
                }
                db2.close();
                Utility.saveWhiteListUpdate(getApplicationContext(), Calendar.getInstance().getTime());
            }

            // 強制的に追加する ドメイン
            for (WhiteListEntity c : DefaultWhiteList.getWhiteList_addlist()) {
                dao.insert(c);
            }
            db.close();

            //FCM設定
            registerFCM(getApplicationContext());

            //プッシュ値設定を差し替える
            bootApi(getApplicationContext(), mPushId);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                super.onPostExecute(param);
                //初回起動時はここで次の画面へ遷移
                if(Utility.getNewInstall(getApplicationContext())) {
                    startNextActivityAndFinish();
                }

            } catch (Exception e) {
                Log.e("SplashActivity", "error.", e);
                //最終手段
                if(Utility.getNewInstall(getApplicationContext())) {
                    startNextActivityAndFinish();
                }
            }
        }
    }

    /**
     * プッシュ通知に対するプッシュ設定値を差し替えます
     * @param context
     * @param pushId
     */
    protected void bootApi(Context context, int pushId){
        // ApiPush.boot is called only for a positive id, but the saved push id and URL are reset
        // on every call.
        if(pushId > 0){
            ApiPush.boot(context, pushId);
        }
        Utility.savePushId(context, 0);
        Utility.savePushUrl(context, "");
    }

    protected void registerFCM(Context context){
        // Delegates FCM registration to the listener service with the application context passed
        // in.
        MyFcmListenerService.registerFCM(context);
    }

}
