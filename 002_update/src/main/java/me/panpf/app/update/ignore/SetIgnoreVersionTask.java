/*
 * Records on the work thread that one version code of a package is ignored, then calls
 * postCallbackListListeners. IgnoreManager.postSetIgnoreVersion queues it, so it runs in order
 * with the other ignore tasks.
 */
package me.panpf.app.update.ignore;

import androidx.annotation.NonNull;

import me.panpf.app.update.ListenerManager;

public class SetIgnoreVersionTask implements Runnable {
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private IgnoreManager ignoreManager;
    @NonNull
    private String packageName;
    /**
     * Stored as given, so 0 would read back as not ignored and IGNORE_STATUS_FOREVER as a
     * permanent ignore.
     */
    private int versionCode;

    SetIgnoreVersionTask(@NonNull ListenerManager listenerManager, @NonNull IgnoreManager ignoreManager, @NonNull String packageName, int versionCode) {
        this.listenerManager = listenerManager;
        this.ignoreManager = ignoreManager;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    @Override
    public void run() {
        ignoreManager.setIgnoreVersion(packageName, versionCode);
        listenerManager.postCallbackListListeners();
    }
}
