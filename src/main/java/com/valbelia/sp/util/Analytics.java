package com.valbelia.sp.util;

import android.content.Context;
import android.util.Log;

import com.valbelia.sp.AppConfig;

import java.util.Locale;

/**
 * Analytics hits. No analytics service is reachable from here, so each hit is written to the log
 * under the tracking id.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public enum Screen {
        TICKET_PRIVILEGE
    }

    public enum Timing {
        PRIVILEGE
    }

    private Analytics() {
    }

    public static void sendScreen(final Context context, final Screen screen) {
        Log.i(TAG, AppConfig.GA_ID + " screen " + screen.name().toLowerCase(Locale.US));
    }

    public static void sendTiming(final Context context, final Timing timing, final long millis) {
        Log.i(TAG, AppConfig.GA_ID + " timing " + timing.name().toLowerCase(Locale.US) + " " + millis + "ms");
    }
}
