package com.sollalor.androidapps.themes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the session (appActivated, driverUID, driverUserName, driverName),
 * the messaging token (gcmRegId), the online switch (SWITCH) and, when set, serverUrl, the
 * address that VolleySingleton sends every server request to.
 */
public class AppSettings {

    private final SharedPreferences preferences;

    public AppSettings(Context context) {
        preferences = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the setting was never stored.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
