/*
 * Persists when updates were last checked and whether the update feature is disabled, with a
 * reason.
 */
package me.panpf.app.update;

import androidx.annotation.Nullable;

public interface UpdatePreference {
    long getLastCheckUpdateMillis();

    void setLastCheckUpdateMillis(long checkUpdateTimeMillis);

    boolean isDisabled();

    void setDisabled(boolean disabled, @Nullable String disabledBecause);

    @Nullable
    String getDisabledBecause();
}
