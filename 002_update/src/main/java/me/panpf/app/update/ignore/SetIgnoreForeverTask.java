/*
 * Marks a package as ignored forever on the work thread, storing IGNORE_STATUS_FOREVER in place of
 * a version code, then calls postCallbackListListeners. IgnoreManager.postSetIgnoreForever queues
 * it on the shared handler.
 */
package me.panpf.app.update.ignore;

import androidx.annotation.NonNull;

import me.panpf.app.update.ListenerManager;

public class SetIgnoreForeverTask implements Runnable {
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private IgnoreManager ignoreManager;
    @NonNull
    private String packageName;

    SetIgnoreForeverTask(@NonNull ListenerManager listenerManager, @NonNull IgnoreManager ignoreManager, @NonNull String packageName) {
        this.listenerManager = listenerManager;
        this.ignoreManager = ignoreManager;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        ignoreManager.setIgnoreForever(packageName);
        // Called after the write, so callbacks read the new forever status.
        listenerManager.postCallbackListListeners();
    }
}
