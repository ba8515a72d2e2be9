/*
 * Keeps the last check time and the disabled flag with its reason in a private SharedPreferences
 * file. Every write goes through apply(), so it is asynchronous and reports no failure to the
 * caller.
 */
package me.panpf.app.update;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helps you store some update information
 */
public class AppUpdatePreferencesImpl implements Preferences {

	@NonNull
	private SharedPreferences preferences;

	private static final String KEY_LAST_CHECK_UPDATE_MILLIS = "LAST_CHECK_UPDATE_MILLIS";
	private static final String KEY_DISABLED = "DISABLED";
	private static final String KEY_DISABLED_BECAUSE = "DISABLED_BECAUSE";

	public AppUpdatePreferencesImpl(@NonNull Application context) {
		this.preferences = context.getSharedPreferences("me.panpf.app.update", Context.MODE_PRIVATE);
	}

	@Override
	public long getLastCheckUpdateMillis() {
		// Returns 0 when no check has been recorded yet.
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
	public void setDisabled(boolean disabled, @Nullable String because) {
		if (disabled) {
			preferences.edit().putBoolean(KEY_DISABLED, true).putString(KEY_DISABLED_BECAUSE, because).apply();
		} else {
			// Re-enabling removes both keys instead of writing false. isDisabled then falls back
			// to its false default, and getDisabledBecause falls back to null.
			preferences.edit().remove(KEY_DISABLED).remove(KEY_DISABLED_BECAUSE).apply();
		}
	}

	@Nullable
	@Override
	public String getDisabledBecause() {
		// Also null after setDisabled(true, null), since no reason was given.
		return preferences.getString(KEY_DISABLED_BECAUSE, null);
	}
}
