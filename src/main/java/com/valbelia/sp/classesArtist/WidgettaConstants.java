package com.valbelia.sp.classesArtist;

import com.valbelia.sp.NpfApplication;
import com.valbelia.sp.util.EmtgPreferenceHelper;

/**
 * Server URLs. Filled when the class is first touched, from the NPF domain setting, so the
 * Application object must exist by then (as for AppConfig).
 */
public final class WidgettaConstants {
    private static final String NPF_DOMAIN = EmtgPreferenceHelper.getNpfDomain(NpfApplication.getInstance());

    /** ポイント付与 (月間) */
    public static final String POINT_ADD_URL_MONTHLY = NPF_DOMAIN + "/api/point/add?type=monthly";
    /** ポイント付与 (年間) */
    public static final String POINT_ADD_URL_YEARLY = NPF_DOMAIN + "/api/point/add?type=yearly";
    /** プッシュトークン登録 */
    public static final String PUSH_REGIST_URL = NPF_DOMAIN + "/api/push/regist";
    /** プッシュ受信設定 */
    public static final String PUSH_SETTING_URL = NPF_DOMAIN + "/api/push/setting";
    /** プッシュからの起動 */
    public static final String PUSH_BOOT_URL = NPF_DOMAIN + "/api/push/boot";
    /** ホワイトリスト更新日時 */
    public static final String WHITELIST_UPDATE_URL = NPF_DOMAIN + "/api/whitelist/update";
    /** ホワイトリスト */
    public static final String WHITELIST_URL = NPF_DOMAIN + "/api/whitelist";

    private WidgettaConstants() {
    }
}
