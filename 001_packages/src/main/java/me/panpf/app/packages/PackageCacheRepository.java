/*
 * Keeps an in-memory map of package name to version code alongside a disk repository that holds
 * the full package records, and notifies the listener manager when either changes. The constructor
 * posts a trim task to the given handler thread, and until setInitialized is called every read
 * returns an empty result (null, -1, false or 0). Writes go to the disk repository first, then to
 * the map under packageMapLock, then post listener callbacks. isInstalled, getVersionCode and the
 * list*Map/Set methods read only the map, while get, list and count read the disk repository. The
 * instance monitor guards the initialized flag and serializes insert, delete and setInitialized,
 * while packageMapLock guards the map itself.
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
 * The cache of information about the installed packages on the device, logged under the scope `PackageCacheManager`
 */
public class PackageCacheRepository {
    private static final String SCOPE = "PackageCacheManager";

    @NonNull
    private ListenerManager listenerManager;

    @NonNull
    private PackageCacheDiskRepository diskRepository;

    /**
     * Guards every read and write of packageMap; it is held only around map operations, never
     * around disk calls.
     */
    private final Object packageMapLock = new Object();

    @NonNull
    private ArrayMap<String, Integer> packageMap;

    private boolean initialized;

    PackageCacheRepository(@NonNull Context context, @NonNull PackageReader packageReader,
                           @NonNull PackageCacheDiskRepository diskRepository, @NonNull ListenerManager listenerManager,
                           @NonNull HandlerThread dataChangedDispatchHandlerThread) {
        this.listenerManager = listenerManager;
        this.packageMap = new ArrayMap<>();

        this.diskRepository = diskRepository;

        // The trim task runs on the dispatch thread, so construction returns before the cache is
        // initialized.
        Handler diskRepositoryHandler = new Handler(dataChangedDispatchHandlerThread.getLooper());
        diskRepositoryHandler.post(new TrimPackageCacheTask(context.getApplicationContext(), this, diskRepository, packageReader));
    }

    synchronized private boolean isNoInitialized() {
        return !initialized;
    }

    /**
     * Marks the cache ready even when the map is null; in that case the map keeps whatever insert
     * or update already put there and no list-changed callback is posted. Locks are taken as this,
     * then packageMapLock, the same order insert and delete use.
     */
    void setInitialized(@Nullable ArrayMap<String, Integer> diskVersionCodeMap) {
        synchronized (this) {
            initialized = true;
            if (diskVersionCodeMap != null) {
                synchronized (packageMapLock) {
                    // Clearing before copying drops entries the disk map lacks: map {a:1, b:2}
                    // with disk map {a:3} becomes {a:3}. The cast selects the SimpleArrayMap
                    // overload of putAll.
                    packageMap.clear();
                    packageMap.putAll((SimpleArrayMap<String, Integer>) diskVersionCodeMap);
                }
                listenerManager.postPackageListChangedCallbackListeners();
            }
        }
    }

    /**
     * Add the specified package cache
     */
    synchronized public void insert(@NonNull PackageCache packageCache) {
        // Disk, then map, then callbacks, so listeners run only after both stores hold the new
        // record.
        diskRepository.insert(packageCache);
        APLog.d(SCOPE, "Add package cache. " + packageCache.toString());

        synchronized (packageMapLock) {
            packageMap.put(packageCache.getPackageName(), packageCache.getVersionCode());
            APLog.d(SCOPE, "Add version cache. " + packageCache.toString());
        }

        // Added is true with the record; delete sends false with null.
        listenerManager.postPackageChangedCallbackListeners(true, packageCache.getPackageName(), packageCache);
        listenerManager.postPackageListChangedCallbackListeners();
    }

    /**
     * Delete the specified package cache
     */
    synchronized public void delete(@NonNull String packageName) {
        diskRepository.deleteByPackageName(packageName);
        APLog.d(SCOPE, "Deleted package cache. " + packageName);

        synchronized (packageMapLock) {
            Integer versionCode = packageMap.remove(packageName);
            APLog.d(SCOPE, "Deleted version cache. " + packageName + ":" + versionCode);
        }

        listenerManager.postPackageChangedCallbackListeners(false, packageName, null);
        listenerManager.postPackageListChangedCallbackListeners();
    }

    /**
     * Update the specified package cache.
     * This method will be called in sub thread, care about thread safety
     */
    @WorkerThread
    public void update(@NonNull PackageCache packageCache) {
        diskRepository.update(packageCache);
        APLog.d(SCOPE, "Update package cache. " + packageCache.toString());

        synchronized (packageMapLock) {
            packageMap.put(packageCache.getPackageName(), packageCache.getVersionCode());
            APLog.d(SCOPE, "Update version cache. " + packageCache.toString());
        }

        listenerManager.postPackageListChangedCallbackListeners();
    }

    /**
     * Get app info
     */
    @Nullable
    @WorkerThread
    public PackageCache get(@NonNull String packageName) {
        // Returns null before initialization even if the disk repository already holds the record.
        if (isNoInitialized()) {
            return null;
        }

        return diskRepository.getByPackageName(packageName);
    }

    /**
     * Get versionCode by packageName
     */
    public int getVersionCode(@NonNull String packageName) {
        if (isNoInitialized()) {
            return -1;
        }

        synchronized (packageMapLock) {
            Integer versionCode = packageMap.get(packageName);
            // A return of -1 covers both "not initialized" and "not cached"; callers cannot tell
            // them apart.
            return versionCode != null ? versionCode : -1;
        }
    }

    /**
     * Checks if the specified packageName is installed
     */
    @AnyThread
    public boolean isInstalled(@NonNull String packageName) {
        if (isNoInitialized()) {
            return false;
        }

        synchronized (packageMapLock) {
            return packageMap.containsKey(packageName);
        }
    }

    /**
     * Get all app versionCode maps
     *
     * @return packageName, versionCode
     */
    @Nullable
    @WorkerThread
    public Map<String, Integer> listVersionCodeMap() {
        if (isNoInitialized()) {
            return null;
        }

        synchronized (packageMapLock) {
            // Returns a copy so callers cannot change the internal map; an empty map gives null
            // rather than an empty result.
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
                Set<Map.Entry<String, Integer>> packageSet = new ArraySet<>();
                for (Map.Entry<String, Integer> entry : packageMap.entrySet()) {
                    // Each entry is copied into a SimpleEntry so the returned set does not hold
                    // the map's own entry objects.
                    packageSet.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue()));
                }
                return packageSet;
            }
        }

        return null;
    }

    /**
     * Get all app package name sets
     */
    @Nullable
    @WorkerThread
    public Set<String> listPackageNameSet() {
        if (isNoInitialized()) {
            return null;
        }

        synchronized (packageMapLock) {
            if (!packageMap.isEmpty()) {
                Set<String> appIdSet = new ArraySet<>();
                // Copies the keys into a new set rather than returning the map's live key view.
                appIdSet.addAll(packageMap.keySet());
                return appIdSet;
            }
        }

        return null;
    }

    /**
     * Get all app info
     */
    @Nullable
    @WorkerThread
    public List<PackageCache> list(@AcceptAppType int acceptAppType, boolean excludeSelf) {
        if (isNoInitialized()) {
            return null;
        }

        return diskRepository.list(acceptAppType, excludeSelf);
    }

    /**
     * Get app count
     */
    @WorkerThread
    public int count(@AcceptAppType int acceptAppType, boolean excludeSelf) {
        // Returns 0 before initialization, the same value as an empty cache.
        if (isNoInitialized()) {
            return 0;
        }

        return diskRepository.count(acceptAppType, excludeSelf);
    }
}
