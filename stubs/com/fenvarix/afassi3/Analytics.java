/*
 * Stand-in for the analytics service, which is not rebuilt here: each event goes to the log.
 */
package com.fenvarix.afassi3;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + "/" + action + "/" + label);
    }
}
