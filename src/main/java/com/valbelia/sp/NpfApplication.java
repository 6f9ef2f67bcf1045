/*
 * Serves as the app's Application object and as a holder of process-wide static state. The
 * constructor stores the instance so that static helpers, and AppConfig's static fields, can read
 * resources, preferences and the database without a Context. It builds and caches a WebView user
 * agent from the platform default plus an app part carrying user ids, app version and OS version.
 * It also stores and reads key/value user settings in the user_settings table through
 * DatabaseHelper, opening and closing a connection on each call.
 */
package com.valbelia.sp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.google.firebase.FirebaseApp;
import com.valbelia.sp.activity.web.CustomWebView;
import com.valbelia.sp.activity.web.VideoEnabledWebView;
import com.valbelia.sp.classesArtist.AuthUtil;
import com.valbelia.sp.classesArtist.DatabaseHelper;
import com.valbelia.sp.util.EmtgPreferenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;

/*
*  NpfApplication
*  アプリ共通処理の記述用クラス
*  AndroidManifest.xml の <application> 要素の android:name 属性で指定します。
*/
public final class NpfApplication extends Application implements Serializable {

    /**
     * Public static fields shared by the whole process. The Fragment and Activity slots start
     * null, and nothing in this class assigns any of them.
     */
    public  static Fragment                                         EmtgAppMainFragment_instance                = null;
    public  static VideoEnabledWebView                              EmtgAppMainFragment_mainWv;

    public  static Fragment                                         EmtgAppSubFragment_instance                = null;
    public  static WebView                                          EmtgAppSubFragment_mainWv;

    public  static Activity                                          EmtgAppVideoActivity_instance                = null;
    public  static WebView                                          EmtgAppVideoActivity_mainWv;

    public static CustomWebView mWebView;

    public static int mDefaultContentsApiMode = 1;

    public  static SharedPreferences                                Settings_sharedPreferences                = null;

    public  static SharedPreferences            				    WidgetUpdateTask_sharedPreferences                    = null;
    public  static SharedPreferences            				    WidgetUpdateTaskSmall_sharedPreferences                    = null;

    public static boolean mLoggedOutDialogShowing = false;

    public  static HashMap<String,String>   				        AuthUtil_xmlHm = null;
    public  static String      				                        AuthUtil_seqno = null;
    public  static HashSet<Class<?>>                                Utility_mainSet = new HashSet<Class<?>>();
    public  static HashSet<Class<?>>                                Utility_newsSet = new HashSet<Class<?>>();

    public static ScheduledFuture<?>                                WidgetService_scheduledFuture = null;
    public static ScheduledFuture<?>                                WidgetServiceSmall_scheduledFuture = null;

    public static ArrayList<String>                                  ImageDownloadService_downloadTask = new ArrayList<String>();

    public static String                              AuthUtil_retcode                        = "";
    public static String                              AuthUtil_reason                        = "";
    public static String                              AuthUtil_duedate                        = "";


    /**
     * Set by the constructor. Every static helper below dereferences it, so calling one before the
     * Application is constructed throws NullPointerException.
     */
    private static NpfApplication instance;
    /**
     * An empty string marks a user agent part as not yet built, and the getters rebuild it for as
     * long as it stays empty.
     */
    private static String  normalUserAgent = "";
    private static String  customPartUserAgent = "";

    public static boolean EmtgAppMainActivity_appLoginEnable = false;

    public NpfApplication(){
        super();
        // Assigned here rather than in onCreate, so the instance is available as soon as the
        // object exists. AppConfig's static initializers call getStringResource and
        // getIntegerResource, which read it.
        instance = this;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The init provider that does this on a device does not run under Robolectric.
        FirebaseApp.initializeApp(this);
    }

    public static NpfApplication getInstance() {
        return instance;
    }

    /*
    *  表示テキストの取得メソッドの定義
    */
    public static String getStringResource(int id) {
        return instance.getString(id);
    }

    public static int getIntegerResource(int id) {
        return instance.getResources().getInteger(id);
    }

    public static boolean getBooleanResource(int id) {
        return instance.getResources().getBoolean(id);
    }

    public static int getColorResource(int id) {
        return instance.getResources().getColor(id);
    }


    public static String createNormalUserAgent(){
        String uaString = "";
        // A temporary WebView supplies the platform user agent. It is destroyed right after the
        // value is read.
        WebView webView = new WebView(instance);
        // From API 17, WebSettings.getDefaultUserAgent returns the default from a Context. Older
        // versions read it from this WebView's own settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            uaString = WebSettings.getDefaultUserAgent(webView.getContext());
        } else {
            uaString = webView.getSettings().getUserAgentString();
        }
        webView.destroy();

        if( uaString.equals("") ){
            // 取得できなかったのでキャッシュに記録してあるものを利用
            uaString = PreferenceManager.getDefaultSharedPreferences(instance).getString(instance.getString(R.string.keep_webview_normal_user_agent_key), "");
        } else {
            // 取得できたのでキャッシュに記録
            SharedPreferences.Editor pref_ed    = PreferenceManager.getDefaultSharedPreferences(instance).edit();
            pref_ed.putString(instance.getString(R.string.keep_webview_normal_user_agent_key), uaString);
            // commit writes synchronously, so the cached value is stored before the method
            // returns.
            pref_ed.commit();
        }
        return uaString;
    }

    public static String createCustomPartUserAgent() {
        String uaString = "";

        try{
            // AuthUtil supplies the uid and aid. An exception here or in getPackageInfo is logged,
            // and the method then returns the empty string.
            AuthUtil authUtil = new AuthUtil(instance);
            String uid = authUtil.getmUID();
            String aid = authUtil.getmAID();

            PackageManager pm = instance.getPackageManager();
            PackageInfo appInfo = pm.getPackageInfo(instance.getPackageName(), PackageManager.GET_META_DATA);

            // With uid "u1", aid "a1", version 2.6.0 and OS release 12, this yields "**boundary**
            // X-SMARTPHONE-UID:u1;X-SMARTPHONE-AID:a1;v=2.6.0;osv=12;X-APP-ID:", followed by the
            // app_id resource and ";".
            uaString =  "**boundary** X-SMARTPHONE-UID:" + uid + ";" +
                    "X-SMARTPHONE-AID:" + aid + ";" +
                    "v=" + appInfo.versionName + ";" +
                    "osv=" + android.os.Build.VERSION.RELEASE + ";" +
                    "X-APP-ID:" + NpfApplication.getStringResource(R.string.app_id) + ";";

            // The same values are also saved through EmtgPreferenceHelper. If a save throws, the
            // string already built is still returned.
            EmtgPreferenceHelper.saveEmtgUid(instance, uid);
            EmtgPreferenceHelper.saveEmtgAid(instance, aid);
            EmtgPreferenceHelper.saveAppVersion(instance, appInfo.versionName);

        }catch(Exception ex){
            // このエラーが発生したとしても動作を続行させるために、例外処理を利用してスルーさせる
            Log.e("NpfApplication", "createUserAgent exception.", ex);
        }

        return uaString;
    }

    /*
    * WebViewに設定するUserAgentを作って保持する。
    */
    public static void createUserAgent(){

        // Androidが持っているDefaultUserAgentを取得
        if( normalUserAgent.equals("") ){
            // Each part is built only while its cache is empty, so a build that returned "" is
            // tried again on the next call.
            normalUserAgent = createNormalUserAgent();
        }

        if( customPartUserAgent.equals("") ){
            customPartUserAgent = createCustomPartUserAgent();
        }

    }

    /*
    *  DefaultUserAgent取得
    */
    public static String getNormalUserAgent(){

        // Androidが持っているDefaultUserAgentを取得
        if( normalUserAgent.equals("") ){
            normalUserAgent = createNormalUserAgent();
        }
        return normalUserAgent;

    }

    /*
    *  アプリ独自部分のUserAgent取得
    */
    public static String getCustomPartUserAgent() {

        if( customPartUserAgent.equals("") ){
            customPartUserAgent = createCustomPartUserAgent();
        }
        return customPartUserAgent;

    }

    /*
    *  DefaultUserAgentとアプリ独自部分を連結したUserAgent取得
    */
    public static String getUserAgent() {
        createUserAgent();
        // The two parts are joined directly with no separator, so the platform user agent is
        // followed immediately by "**boundary** X-SMARTPHONE-UID:".
        return normalUserAgent + customPartUserAgent;
    }

    /*
    * ユーザ設定値を保存する
    * 
    */
    public static boolean setUserSettingValue(String key, String value ){
        // Exceptions from opening the database here are outside the try, so they reach the caller
        // instead of producing a false return.
        DatabaseHelper helper = new DatabaseHelper(instance);
        SQLiteDatabase db = helper.getWritableDatabase();
        
        try {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);

            // This is a read-then-write upsert: a key with no row is inserted, and an existing key
            // is updated in place. For example, setting k to 1 and then to 2 leaves one row with
            // value 2. The lookup opens and closes its own connection through a separate helper.
            if( getUserSettingValue(key) == null ){
                db = helper.getWritableDatabase();
                db.insert("user_settings", null, values);

            }else{
                db = helper.getWritableDatabase();
                db.update("user_settings", values, "key=?", new String[] { key });
            }
        } catch (Exception e) {
            Log.e("SQLDo ERR", "SQLDo: " + e.getMessage());
            return false;
        }finally {
            // The connection is closed on every path, including the false return.
            db.close();
        }
        
        return true;
    }
    
    /*
    * ユーザ設定値を取得する
    *
    */
    public static String getUserSettingValue(String key ){
        String value = null;
        DatabaseHelper helper = new DatabaseHelper(instance);
        SQLiteDatabase db = helper.getReadableDatabase();
        
        try {
            // Passing null for the columns selects all of them, so getString(1) reads the table's
            // second column, and only the first matching row is used.
            Cursor ret = db.query("user_settings", null, "key=?",
                    new String[] { key}, null, null, null);
            // When no row matches, value stays null, which setUserSettingValue treats as a key not
            // yet stored.
            if (ret.getCount() > 0 ){
                ret.moveToFirst();
                value = ret.getString(1);
            }
            ret.close();
        } finally {
            // There is no catch, so query errors propagate to the caller after the connection is
            // closed.
            db.close();
        }
        
        return value;
    }
    
}
