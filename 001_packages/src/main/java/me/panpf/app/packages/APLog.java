package me.panpf.app.packages;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logs of this module, under one tag, each message led by the scope that wrote it.
 */
class APLog {
    private static final String TAG = "AppPackages";

    static void d(@NonNull String scope, @NonNull String message) {
        Log.d(TAG, scope + ". " + message);
    }

    static void w(@NonNull String scope, @NonNull String message) {
        Log.w(TAG, scope + ". " + message);
    }

    static void e(@NonNull String scope, @NonNull String message) {
        Log.e(TAG, scope + ". " + message);
    }
}
