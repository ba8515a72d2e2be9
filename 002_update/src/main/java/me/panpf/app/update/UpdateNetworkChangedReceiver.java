/*
 * A boolean kept in the default shared preferences records that an update check failed because of
 * the network. setFailedBecauseNetwork and cleanFailedBecauseNetwork are the package-level writers
 * of that flag. Once registered with the filter from createIntentFilter, the receiver consumes the
 * flag on a connectivity broadcast and asks the AppUpdater for one check.
 */
package me.panpf.app.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

/**
 * 当网络状态变化时自动检测更新。如果之前曾检测更新失败，则在网络正常后会再检测一次更新
 */
public class UpdateNetworkChangedReceiver extends BroadcastReceiver {

    private static final String KEY_APP_CHECK_UPDATE_FAILED_BECAUSE_NETWORK = "APP_CHECK_UPDATE_FAILED_BECAUSE_NETWORK";

    @NonNull
    private AppUpdater updateManager;

    public UpdateNetworkChangedReceiver(@NonNull AppUpdater updateManager) {
        this.updateManager = updateManager;
    }

    /**
     * A missing key reads as false, so no check is triggered until a failure has been recorded.
     */
    private static boolean isFailedBecauseNetwork(@NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return preferences.getBoolean(KEY_APP_CHECK_UPDATE_FAILED_BECAUSE_NETWORK, false);
    }

    static void setFailedBecauseNetwork(@NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        preferences.edit().putBoolean(KEY_APP_CHECK_UPDATE_FAILED_BECAUSE_NETWORK, true).apply();
    }

    static void cleanFailedBecauseNetwork(@NonNull Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        preferences.edit().remove(KEY_APP_CHECK_UPDATE_FAILED_BECAUSE_NETWORK).apply();
    }

    @NonNull
    IntentFilter createIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The flag is cleared before the check is posted, so a burst of connectivity
            // broadcasts leads to a single check. Another failure must set the flag again before
            // the next broadcast can trigger one.
            if (isFailedBecauseNetwork(context)) {
                cleanFailedBecauseNetwork(context);
                updateManager.postCheckUpdate("NetworkChanged", false);
            }
        }
    }
}
