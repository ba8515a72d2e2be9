package me.panpf.app.update;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logs of this module; public because the auto and ignore packages use it too.
 */
public class AULog {

    public static void d(@NonNull String tag, @NonNull String message) {
        Log.d(tag, message);
    }

    public static void i(@NonNull String tag, @NonNull String message) {
        Log.i(tag, message);
    }

    public static void w(@NonNull String tag, @NonNull String message) {
        Log.w(tag, message);
    }

    public static void e(@NonNull String tag, @NonNull String message) {
        Log.e(tag, message);
    }
}
