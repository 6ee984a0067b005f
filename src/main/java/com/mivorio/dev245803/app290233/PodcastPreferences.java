/*
 * Reads the user's player type from the default shared preferences, giving STREAM when nothing
 * usable is stored.
 */
package com.mivorio.dev245803.app290233;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's audio settings in the default shared preferences.
 */
final class PodcastPreferences {

    private static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The stored player type, STREAM when none (or an unknown one) is stored. */
    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // The stored value is an enum name; a name PlayerType does not have makes valueOf
            // throw, which is caught below.
            return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
