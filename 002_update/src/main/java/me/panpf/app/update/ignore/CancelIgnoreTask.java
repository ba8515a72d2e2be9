/*
 * Removes a package's ignore entry on the work thread, then calls postCallbackListListeners.
 * IgnoreManager.postCancelIgnore queues it on the same handler, so it runs in order with the other
 * ignore tasks.
 */
package me.panpf.app.update.ignore;

import androidx.annotation.NonNull;

import me.panpf.app.update.ListenerManager;

public class CancelIgnoreTask implements Runnable {
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private IgnoreManager ignoreManager;
    @NonNull
    private String packageName;

    CancelIgnoreTask(@NonNull ListenerManager listenerManager, @NonNull IgnoreManager ignoreManager, @NonNull String packageName) {
        this.listenerManager = listenerManager;
        this.ignoreManager = ignoreManager;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        ignoreManager.cancelIgnore(packageName);
        // Runs only after the removal, so the callback sees the entry already gone from the
        // preferences.
        listenerManager.postCallbackListListeners();
    }
}
