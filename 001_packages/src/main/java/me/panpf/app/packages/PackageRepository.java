/*
 * Keeps installed packages in two places: a disk store holding full PackageCache rows, and an
 * in-memory map from packageName to versionCode for fast checks from any thread. Until the startup
 * trim calls setInitialized, every query answers as if nothing were installed (null, -1, false or
 * 0). Each write goes to disk first, then to the map, then posts listener events. The instance
 * monitor guards the initialized flag and insert and delete, packageMapLock guards every map
 * access, and when both are held they are taken in that order.
 */
package me.panpf.app.packages;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;

import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * App 包信息仓库，提供保存、删除、更新 App 包信息的功能
 */
public class PackageRepository {
    private static final String SCOPE = "PackageCacheManager";

    /**
     * Maps the name of every package the repository believes is installed to its version code; it
     * is only touched under packageMapLock.
     */
    private ArrayMap<String, Integer> packageMap;
    private final Object packageMapLock = new Object();

    private boolean initialized;
    @NonNull
    private PackageDiskRepository diskRepository;
    @NonNull
    private ListenerManager listenerManager;

    PackageRepository(@NonNull Context context,
                      @NonNull PackageReader packageReader,
                      @NonNull PackageDiskRepository diskRepository,
                      @NonNull ListenerManager listenerManager,
                      @NonNull HandlerThread handlerThread) {
        this.listenerManager = listenerManager;
        packageMap = new ArrayMap<>();
        this.diskRepository = diskRepository;

        // The trim runs on the worker thread after construction returns; it rebuilds the disk
        // store and then calls setInitialized with the fresh map.
        new Handler(handlerThread.getLooper())
                .post(new TrimPackageCacheTask(context.getApplicationContext(), this, diskRepository, packageReader));
    }

    private boolean isNoInitialized() {
        synchronized (this) {
            return !initialized;
        }
    }

    /**
     * A null map marks the repository initialized but leaves the map as it was and posts no list
     * event; TrimPackageCacheTask passes null when no packages were read.
     */
    void setInitialized(@Nullable ArrayMap<String, Integer> packageMap) {
        synchronized (this) {
            this.initialized = true;

            if (packageMap != null) {
                synchronized (packageMapLock) {
                    this.packageMap.clear();
                    // The cast picks SimpleArrayMap's putAll, since an ArrayMap argument matches
                    // both putAll overloads.
                    this.packageMap.putAll((SimpleArrayMap<String, Integer>) packageMap);
                }
                listenerManager.postCallbackListListeners();
            }
        }
    }

    /**
     * 保存 packageCache
     */
    public synchronized void insert(@NonNull PackageCache packageCache) {
        // The instance lock keeps disk and map changes from concurrent inserts and deletes in
        // step. insert does not check the initialized flag.
        diskRepository.insert(packageCache);

        APLog.d(SCOPE, "Add package cache. " + packageCache.toString());

        synchronized (packageMapLock) {
            packageMap.put(packageCache.getPackageName(), packageCache.getVersionCode());

            APLog.d(SCOPE, "Add version cache. " + packageCache.toString());
        }

        listenerManager.postCallbackPackageListeners(true, packageCache.getPackageName(), packageCache);
        listenerManager.postCallbackListListeners();
    }

    /**
     * 删除 packageName
     */
    public synchronized void delete(@NonNull String packageName) {
        diskRepository.deleteByPackageName(packageName);

        APLog.d(SCOPE, "Deleted package cache. " + packageName);

        synchronized (packageMapLock) {
            // Removing an absent name returns null, which is only logged; listeners still get a
            // removal event for that name.
            Integer versionCode = packageMap.remove(packageName);

            APLog.d(SCOPE, "Deleted version cache. " + packageName + ":" + versionCode);
        }
        listenerManager.postCallbackPackageListeners(false, packageName, null);
        listenerManager.postCallbackListListeners();
    }

    @WorkerThread
    public void update(@NonNull PackageCache packageCache) {
        // Unlike insert and delete, update takes no instance lock and posts only a list event, not
        // a per-package event.
        diskRepository.update(packageCache);

        APLog.d(SCOPE, "Update package cache. " + packageCache.toString());

        synchronized (packageMapLock) {
            packageMap.put(packageCache.getPackageName(), packageCache.getVersionCode());

            APLog.d(SCOPE, "Update version cache. " + packageCache.toString());
        }

        listenerManager.postCallbackListListeners();
    }

    @Nullable
    @WorkerThread
    public PackageCache get(@NonNull String packageName) {
        // Before initialization this returns null even for an installed package, so callers cannot
        // tell "not loaded yet" from "not installed".
        return isNoInitialized() ? null : diskRepository.getByPackageName(packageName);
    }

    /**
     * Returns -1 both before initialization and for unknown names; for example, a map holding
     * com.a=7 gives 7 for com.a and -1 for com.b.
     */
    public int getVersionCode(@NonNull String packageName) {
        if (isNoInitialized()) {
            return -1;
        }

        synchronized (packageMapLock) {
            Integer versionCode = packageMap.get(packageName);
            return versionCode != null ? versionCode : -1;
        }
    }

    @AnyThread
    public boolean isInstalled(@NonNull String packageName) {
        if (isNoInitialized()) {
            return false;
        }

        synchronized (packageMapLock) {
            return packageMap.containsKey(packageName);
        }
    }

    @Nullable
    @WorkerThread
    public Map<String, Integer> listVersionCodeMap() {
        if (isNoInitialized()) {
            return null;
        }

        synchronized (packageMapLock) {
            // Returns a copy so callers can iterate without the lock; an empty map yields null
            // rather than an empty copy.
            return !packageMap.isEmpty() ? new ArrayMap<>(packageMap) : null;
        }
    }

    @Nullable
    @WorkerThread
    public Set<Map.Entry<String, Integer>> listVersionCodeSet() {
        if (isNoInitialized()) {
            return null;
        }

        synchronized (packageMapLock) {
            if (!packageMap.isEmpty()) {
                // Entries are copied into SimpleEntry objects so later map changes do not show
                // through the returned set.
                Set<Map.Entry<String, Integer>> packageSet = new ArraySet<>();
                for (Map.Entry<String, Integer> entry : packageMap.entrySet()) {
                    packageSet.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
                }
                return packageSet;
            }
        }

        return null;
    }

    @Nullable
    @WorkerThread
    public Set<String> listPackageNameSet() {
        if (isNoInitialized()) {
            return null;
        }

        synchronized (packageMapLock) {
            if (!packageMap.isEmpty()) {
                Set<String> appIdSet = new ArraySet<>();
                appIdSet.addAll(packageMap.keySet());
                return appIdSet;
            }
        }

        return null;
    }

    @Nullable
    @WorkerThread
    public List<PackageCache> list(int appType, boolean excludeSelf) {
        return isNoInitialized() ? null : diskRepository.list(appType, excludeSelf);
    }

    @WorkerThread
    public int count(int appType, boolean excludeSelf) {
        return isNoInitialized() ? 0 : diskRepository.count(appType, excludeSelf);
    }
}
