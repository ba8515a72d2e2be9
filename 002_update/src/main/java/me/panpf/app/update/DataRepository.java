package me.panpf.app.update;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

import me.panpf.app.packages.AppPackages;

/**
 * Update list data repository
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DataRepository {

    @NonNull
    private DiskRepository diskRepository;
    @NonNull
    private AppUpdater appUpdater;

    DataRepository(@NonNull AppUpdater appUpdater, @NonNull Handler workHandler, @NonNull AppPackages appPackages, @NonNull DiskRepository diskRepository) {
        this.appUpdater = appUpdater;
        this.diskRepository = diskRepository;

        // Cleaning cache
        workHandler.post(new UpdateCacheTrimTask(appPackages, diskRepository));
    }

    /**
     * Reset update list
     */
    @WorkerThread
    public void reset(@Nullable List<AppUpdate> appUpdateList) {
        // Everything is removed first, so a null or empty result leaves the store empty.
        diskRepository.removeAll();
        if (appUpdateList != null && !appUpdateList.isEmpty()) {
            diskRepository.insert(appUpdateList);
        }
    }

    /**
     * Get the update info of the specified package name
     */
    @WorkerThread
    @Nullable
    public AppUpdate get(@NonNull String packageName) {
        // While disabled every read behaves as if nothing is stored: null lists and entries, zero
        // counts.
        if (appUpdater.isDisabled()) {
            return null;
        }

        return diskRepository.get(packageName);
    }

    /**
     * Remove the update info of the specified package name
     */
    @WorkerThread
    public synchronized void remove(@NonNull String packageName) {
        // Removals are ignored while disabled, so stored entries stay until enabled again.
        if (appUpdater.isDisabled()) {
            return;
        }

        diskRepository.remove(packageName);
    }

    /**
     * Remove the specified update info
     */
    @WorkerThread
    public synchronized void remove(@NonNull List<AppUpdate> appUpdates) {
        if (appUpdater.isDisabled()) {
            return;
        }

        diskRepository.remove(appUpdates);
    }

    /**
     * List update info
     *
     * @param appType             0 all application, 1 user application, 2 system application
     * @param excludeSelf         exclude this application itself
     * @param excludePackageNames exclude the specified package name
     * @param includePackageNames only contain the specified package name
     * @param limit               limit of the result
     * @return null if app update is disabled
     */
    @WorkerThread
    @Nullable
    public List<AppUpdate> list(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames, @Nullable String[] includePackageNames, int limit) {
        if (appUpdater.isDisabled()) {
            return null;
        }

        return diskRepository.list(appType, excludeSelf, excludePackageNames, includePackageNames, limit);
    }

    /**
     * Get all update info
     */
    @WorkerThread
    @Nullable
    public List<AppUpdate> listAll() {
        if (appUpdater.isDisabled()) {
            return null;
        }

        return diskRepository.listAll();
    }

    /**
     * Count update info
     *
     * @param appType             0 all application, 1 user application, 2 system application
     * @param excludeSelf         exclude this application itself
     * @param excludePackageNames exclude the specified package name
     * @param includePackageNames only contain the specified package name
     * @param limit               limit of the result
     * @return 0 if app update is disabled
     */
    @WorkerThread
    public int count(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames, @Nullable String[] includePackageNames, int limit) {
        if (appUpdater.isDisabled()) {
            return 0;
        }

        return diskRepository.count(appType, excludeSelf, excludePackageNames, includePackageNames, limit);
    }

    /**
     * Get the number of update info
     */
    @WorkerThread
    public int countAll() {
        if (appUpdater.isDisabled()) {
            return 0;
        }

        return diskRepository.countAll();
    }
}
