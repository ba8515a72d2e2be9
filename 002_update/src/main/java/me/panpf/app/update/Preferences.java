/*
 * Storage contract for the state AppUpdater keeps across runs: the time of the last successful
 * check and a disabled flag with an optional reason.
 */
package me.panpf.app.update;

import androidx.annotation.Nullable;

/**
 * Helps you store some update information
 */
public interface Preferences {

    /*
     * CheckUpdateTime
     */

    long getLastCheckUpdateMillis();

    void setLastCheckUpdateMillis(long lastCheckUpdateMillis);

    /*
     * Disabled
     */

    boolean isDisabled();

    void setDisabled(boolean disabled, @Nullable String because);

    @Nullable
    String getDisabledBecause();
}
