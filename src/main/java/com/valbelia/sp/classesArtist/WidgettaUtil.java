/*
 * Decides whether a URL belongs to an artist site (type 1) or to an external site (type 3). It
 * tests the URL against each whitelist row of that type in the local database, and the first
 * pattern found anywhere in the URL makes the answer true.
 */
package com.valbelia.sp.classesArtist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valbelia.sp.classesArtist.dao.WhiteListDao;
import com.valbelia.sp.classesArtist.entity.WhiteListEntity;

import java.util.regex.Pattern;

/**
 * URL checks against the whitelist table.
 */
public class WidgettaUtil {
    /** ホワイトリスト種別: アーティストサイト (アプリ内で開く) */
    public static final int WHITELIST_TYPE_ARTIST_SITE = 1;
    /** ホワイトリスト種別: 外部サイト (アーティストサイト内でも外部で開く) */
    public static final int WHITELIST_TYPE_EXTERIOR_SITE = 3;

    public static boolean checkEmtgArtistSite(Context context, String url) {
        return matchesWhiteList(context, url, WHITELIST_TYPE_ARTIST_SITE);
    }

    public static boolean checkEmtgExteriorSite(Context context, String url) {
        return matchesWhiteList(context, url, WHITELIST_TYPE_EXTERIOR_SITE);
    }

    /**
     * Each call opens and then closes its own readable database, so it sees the table as it is at
     * that moment. A null url is false without opening it.
     */
    private static boolean matchesWhiteList(Context context, String url, int type) {
        if (url == null) {
            return false;
        }
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try {
            for (WhiteListEntity entity : new WhiteListDao(db).findAll(type)) {
                // Uses find, not matches, so a pattern such as "shop" hits any URL containing
                // "shop". Each pattern is compiled anew on every check. An invalid one throws
                // PatternSyntaxException out of the method, after finally has closed the database.
                if (Pattern.compile(entity.getUrl()).matcher(url).find()) {
                    return true;
                }
            }
        } finally {
            db.close();
        }
        return false;
    }
}
