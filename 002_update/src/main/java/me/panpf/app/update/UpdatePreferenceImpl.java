/*
 * Stores UpdatePreference values in the private SharedPreferences file named by NAME, under three
 * keys. When a key is absent, reads fall back to defaults: zero for the last check time, false for
 * disabled and null for the reason. Writes use apply(), so the in-memory values change at once
 * while the disk write happens in the background.
 */
package me.panpf.app.update;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UpdatePreferenceImpl implements UpdatePreference {
    private static final String NAME = "me.panpf.app.update";

    private static final String KEY_LAST_CHECK_UPDATE_MILLIS = "LAST_CHECK_UPDATE_MILLIS";
    private static final String KEY_DISABLED = "DISABLED";
    private static final String KEY_DISABLED_BECAUSE = "DISABLED_BECAUSE";

    @NonNull
    private SharedPreferences preferences;

    public UpdatePreferenceImpl(@NonNull Application application) {
        preferences = application.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    @Override
    public long getLastCheckUpdateMillis() {
        return preferences.getLong(KEY_LAST_CHECK_UPDATE_MILLIS, 0);
    }

    @Override
    public void setLastCheckUpdateMillis(long lastCheckUpdateMillis) {
        preferences.edit().putLong(KEY_LAST_CHECK_UPDATE_MILLIS, lastCheckUpdateMillis).apply();
    }

    @Override
    public boolean isDisabled() {
        return preferences.getBoolean(KEY_DISABLED, false);
    }

    @Override
    public void setDisabled(boolean disabled, @Nullable String disabledBecause) {
        // Disabling writes the flag and the reason together. Enabling removes both keys, so
        // isDisabled falls back to false and getDisabledBecause falls back to null.
        if (disabled) {
            preferences.edit().putBoolean(KEY_DISABLED, true).putString(KEY_DISABLED_BECAUSE, disabledBecause).apply();
        } else {
            preferences.edit().remove(KEY_DISABLED).remove(KEY_DISABLED_BECAUSE).apply();
        }
    }

    @Nullable
    @Override
    public String getDisabledBecause() {
        return preferences.getString(KEY_DISABLED_BECAUSE, null);
    }
}
