/*
 * Keeps a per-package ignore status as an int in a private SharedPreferences file and queues
 * changes to it on a work Handler. A missing key means not ignored (0), IGNORE_STATUS_FOREVER
 * marks a permanent ignore, and any other value is the ignored version code. Each post method
 * wraps a change in a task that writes it and then calls back listeners. The constructor first
 * queues a trim of entries for uninstalled packages, so that trim runs before any change posted
 * later.
 */
package me.panpf.app.update.ignore;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import java.util.Set;

import me.panpf.app.packages.AppPackages;
import me.panpf.app.update.ListenerManager;

/**
 * Ignore update data management
 */
public class IgnoreManager {

    private static final String PREFERENCES_NAME = "app_update_ignore";
    /**
     * Sentinel stored in place of a version code; isIgnored counts it as ignored, and
     * isIgnoredForever checks for this value alone.
     */
    public static final int IGNORE_STATUS_FOREVER = -9999;
    public static final int IGNORE_STATUS_NO = 0;

    @NonNull
    private Handler workHandler;
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private SharedPreferences preferences;

    public IgnoreManager(@NonNull Application context, @NonNull ListenerManager listenerManager, @NonNull Handler workHandler, @NonNull AppPackages appPackages) {
        this.workHandler = workHandler;
        this.listenerManager = listenerManager;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.workHandler.post(new IgnoreUpdateTrimTask(this, appPackages));
    }

    /**
     * Set ignored version
     */
    @AnyThread
    void setIgnoreVersion(@NonNull String packageName, int versionCode) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // following getIgnore already sees the value; for example, setIgnoreVersion("p", 12)
        // followed by getIgnore("p") gives 12.
        preferences.edit().putInt(packageName, versionCode).apply();
    }

    /**
     * Set permanently ignored
     */
    @AnyThread
    void setIgnoreForever(@NonNull String packageName) {
        preferences.edit().putInt(packageName, IGNORE_STATUS_FOREVER).apply();
    }

    /**
     * Cancel ignore
     */
    @AnyThread
    public void cancelIgnore(@NonNull String packageName) {
        preferences.edit().remove(packageName).apply();
    }

    /**
     * Get ignored version
     */
    @AnyThread
    public int getIgnore(@NonNull String packageName) {
        return preferences.getInt(packageName, IGNORE_STATUS_NO);
    }

    /**
     * Are you ignoring the update
     */
    @AnyThread
    boolean isIgnored(@NonNull String packageName) {
        int versionCode = preferences.getInt(packageName, IGNORE_STATUS_NO);
        // Any non-zero value counts, so a forever entry is ignored too, while a stored version
        // code of 0 reads back as not ignored.
        return versionCode != IGNORE_STATUS_NO;
    }

    /**
     * Ignore forever?
     */
    @AnyThread
    boolean isIgnoredForever(@NonNull String packageName) {
        return preferences.getInt(packageName, IGNORE_STATUS_NO) == IGNORE_STATUS_FOREVER;
    }

    /**
     * Get a collection of ignore package names
     *
     * @return An empty set if there are no data
     */
    @AnyThread
    public Set<String> getPackageNameSet() {
        return preferences.getAll().keySet();
    }

    @AnyThread
    public void postSetIgnoreVersion(@NonNull String packageName, int versionCode) {
        workHandler.post(new SetIgnoreVersionTask(listenerManager, this, packageName, versionCode));
    }

    @AnyThread
    public void postSetIgnoreForever(@NonNull String packageName) {
        workHandler.post(new SetIgnoreForeverTask(listenerManager, this, packageName));
    }

    @AnyThread
    public void postCancelIgnore(@NonNull String packageName) {
        workHandler.post(new CancelIgnoreTask(listenerManager, this, packageName));
    }
}
