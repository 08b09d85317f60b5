/*
 * Stores one string in the app's default shared preferences; apply() writes in the background and
 * returns at once.
 */
package com.garrelia.garrelia;

import android.content.Context;
import android.preference.PreferenceManager;

public final class Prefs {

    private Prefs() {
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
