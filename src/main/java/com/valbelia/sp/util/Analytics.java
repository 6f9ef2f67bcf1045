package com.valbelia.sp.util;

import android.content.Context;
import android.util.Log;

import com.valbelia.sp.AppConfig;

/**
 * Analytics hits. No analytics service is reachable from here, so each hit is written to the log
 * under the tracking id.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    public enum Screen {
        TICKET_PRIVILEGE("ticket_privilege");

        private final String name;

        Screen(final String name) {
            this.name = name;
        }
    }

    public enum Timing {
        PRIVILEGE("privilege", "page_load");

        private final String category;
        private final String variable;

        Timing(final String category, final String variable) {
            this.category = category;
            this.variable = variable;
        }
    }

    private Analytics() {
    }

    public static void sendScreen(final Context context, final Screen screen) {
        Log.i(TAG, AppConfig.GA_ID + " screen " + screen.name);
    }

    public static void sendTiming(final Context context, final Timing timing, final long millis) {
        Log.i(TAG, AppConfig.GA_ID + " timing " + timing.category + "/" + timing.variable + " " + millis + "ms");
    }
}
