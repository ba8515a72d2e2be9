/*
 * Stands in for the caller's store of package records, kept in a map keyed by package name in
 * insertion order. Each write appends a line to operations: "insert name", "insert N" for a batch
 * of N, "delete name", "update name" or "clean". Every method is synchronized, so calls from the
 * library's threads do not interleave. The queries filter by app type and can leave out this app's
 * own package.
 */
package me.panpf.app.packages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The caller's store of package records, kept in memory. It writes down each change it is asked
 * for in operations, so that tests can see how the library used it.
 */
public class MemoryPackageDiskRepository implements PackageDiskRepository {
    /**
     * Keyed by package name, so inserting a name that is already there replaces its record, and
     * list returns records in the order they were first added.
     */
    public final Map<String, PackageCache> packages = new LinkedHashMap<>();
    public final List<String> operations = new ArrayList<>();
    private final String selfPackageName;

    public MemoryPackageDiskRepository(String selfPackageName) {
        this.selfPackageName = selfPackageName;
    }

    @Override
    public synchronized void insert(@NonNull PackageCache packageCache) {
        operations.add("insert " + packageCache.getPackageName());
        packages.put(packageCache.getPackageName(), packageCache);
    }

    @Override
    public synchronized void insert(@NonNull List<PackageCache> packageCaches) {
        // A batch logs its size, not names, which is how tests tell one batch from many single
        // inserts.
        operations.add("insert " + packageCaches.size());
        for (PackageCache packageCache : packageCaches) {
            packages.put(packageCache.getPackageName(), packageCache);
        }
    }

    @Override
    public synchronized void deleteByPackageName(@NonNull String packageName) {
        operations.add("delete " + packageName);
        packages.remove(packageName);
    }

    @Override
    public synchronized void update(@NonNull PackageCache packageCache) {
        operations.add("update " + packageCache.getPackageName());
        packages.put(packageCache.getPackageName(), packageCache);
    }

    @Override
    public synchronized void clean() {
        operations.add("clean");
        packages.clear();
    }

    @Nullable
    @Override
    public synchronized PackageCache getByPackageName(@NonNull String packageName) {
        return packages.get(packageName);
    }

    @Nullable
    @Override
    public synchronized List<PackageCache> list(int appType, boolean excludeSelf) {
        List<PackageCache> list = new ArrayList<>();
        for (PackageCache packageCache : packages.values()) {
            // USER_APP drops system apps, SYSTEM_APP drops the others, and any other type keeps
            // both; excludeSelf also drops the package named in the constructor.
            if ((appType == AcceptAppType.USER_APP && packageCache.isSystemApp())
                    || (appType == AcceptAppType.SYSTEM_APP && !packageCache.isSystemApp())
                    || (excludeSelf && packageCache.getPackageName().equals(selfPackageName))) {
                continue;
            }
            list.add(packageCache);
        }
        // Null rather than an empty list when nothing matches.
        return list.isEmpty() ? null : list;
    }

    @Override
    public synchronized int count(int appType, boolean excludeSelf) {
        // Built on list, so a null answer counts as 0.
        List<PackageCache> list = list(appType, excludeSelf);
        return list != null ? list.size() : 0;
    }
}
