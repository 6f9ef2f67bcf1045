/*
 * Stand-in for the SystemInfo class of the jp.glpgs.bootstrap library, which can't be had here.
 * Only the member the app calls, written from its caller.
 */
package jp.glpgs.bootstrap.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class SystemInfo {

    private SystemInfo() {
    }

    /** @return true when the active network is connected. */
    public static boolean isConnectInternet(final Context context) {
        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
