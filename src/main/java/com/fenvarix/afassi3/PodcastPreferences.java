/*
 * Reads the selected player type from private shared preferences, falling back to STREAM when none
 * is stored.
 */
package com.fenvarix.afassi3;

import android.content.Context;
import android.content.SharedPreferences;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.fenvarix.afassi3.PodcastPreferences", Context.MODE_PRIVATE);
        // A stored name matching no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
