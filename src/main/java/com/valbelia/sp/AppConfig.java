package com.valbelia.sp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static fields are filled when the class is first touched, via NpfApplication.instance, so
 * touching AppConfig before the Application object is constructed fails with a
 * NullPointerException.
 */
public final class AppConfig {
	public static final boolean WEBVIEW_RATION = false;

	// 対応言語
	public static final String[] SUPPORTED_LANG_CODE = {"ja", "en"};
	/**
	 * Used when the device language is not one of SUPPORTED_LANG_CODE.
	 */
	public static final String DEFAULT_LANG_CODE = "en";
	// アプリID

	public static final String APP_ID = getString(R.string.app_id);
	// Google Analytics トラッキングID
	public static final String GA_ID = getString(R.string.googleanalytics_tracking_id);
	// モードID

	public static final int MODE_ID = getInteger(R.integer.mode_id);
	public static final int MODE_ID_EMTG_DEV = getInteger(R.integer.mode_id_emtg_dev);
	public static final int	MODE_ID_EMTG_STG = getInteger(R.integer.mode_id_emtg_stg);
	public static final int	MODE_ID_EMTG_LIVE = getInteger(R.integer.mode_id_emtg_live);
	// チュートリアルを有効にするかどうか
	public static final int NPF_TUTORIAL_ENABLE = getInteger(R.integer.npf_tutorial_enable);

	// アプリ独自のスキーム
	public static final List<String> SCHEMES =
	new ArrayList<String>(Arrays.asList("com.buck-tick.sp", "com.valbelia.sp"));


	/** IAP サイトID : ファンクラブ */
	public static final String IAP_SITE_ID_FC = "1";


	/** IAP アプリ内課金SKU : ファンクラブ（年間） */
	public static final String PBL_SKU_FC = "com.valbelia.fc.yearly";


	/** IAP サイトID : ファンクラブ STAFF */
	public static final String IAP_SITE_ID_FS = "3";


	/** IAP アプリ内課金SKU : ファンクラブ STAFF（月間） */
	public static final String PBL_SKU_FS = "com.valbelia.fs.monthly";


	/** ファンクラブ 新規登録 申し込み画面 URL に付加するクエリの key : ログイン */
	public static final String QUERY_OPEN_FREE_LOGIN = "showFreeLogin";


	/** ファンクラブ 新規登録 申し込み画面 URL に付加するクエリの key : 会員登録 */
	public static final String QUERY_OPEN_FREE_MEMBER_REGISTRATION = "showFreeMemberRegistration";
	/**
	 * 文字列リソースを取得します。
	 *
	 * @param id 文字列リソースのIDを指定します。
	 * @return 文字列リソースにより取得した文字列を返します。
	 */
	private static String getString(final int id) {
		return NpfApplication.getStringResource(id);
	}

	/**
	 * 整数リソースを取得します。
	 *
	 * @param id 整数リソースのIDを指定します。
	 * @return 整数リソースにより取得した整数を返します。
	 */
	private static int getInteger(final int id) {
		return NpfApplication.getIntegerResource(id);
	}
}
