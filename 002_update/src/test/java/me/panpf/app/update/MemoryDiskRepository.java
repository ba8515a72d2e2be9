/*
 * Keeps update records in an insertion-ordered map keyed by package name, and synchronizes every
 * method on the instance so lookups, filtered listings and counts each see one consistent map.
 * Inserting a record for a package already present replaces it, so the map holds at most one
 * record per package. count runs the same filter as list and takes its size, so the two agree for
 * the same arguments.
 */
package me.panpf.app.update;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The caller's store of update records, kept in memory.
 */
public class MemoryDiskRepository implements DiskRepository {
    /**
     * Public, so code that reads or changes this map directly skips the lock that the methods
     * take.
     */
    public final Map<String, AppUpdate> updates = new LinkedHashMap<>();
    private final String selfPackageName;

    public MemoryDiskRepository(String selfPackageName) {
        this.selfPackageName = selfPackageName;
    }

    @Override
    public synchronized void insert(@NonNull List<AppUpdate> appUpdateList) {
        for (AppUpdate appUpdate : appUpdateList) {
            // put on an existing key replaces the value, but LinkedHashMap keeps that key at its
            // original place in iteration order.
            updates.put(appUpdate.getPackageName(), appUpdate);
        }
    }

    @Override
    public synchronized void remove(@NonNull String packageName) {
        updates.remove(packageName);
    }

    @Override
    public synchronized void remove(@NonNull List<AppUpdate> appUpdates) {
        for (AppUpdate appUpdate : appUpdates) {
            updates.remove(appUpdate.getPackageName());
        }
    }

    @Override
    public synchronized void removeAll() {
        updates.clear();
    }

    @Nullable
    @Override
    public synchronized AppUpdate get(@NonNull String packageName) {
        return updates.get(packageName);
    }

    /**
     * appType: 0 all, 1 user apps, 2 system apps.
     */
    @Override
    public synchronized List<AppUpdate> list(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames,
                                             @Nullable String[] includePackageNames, int limit) {
        List<AppUpdate> list = new ArrayList<>();
        for (AppUpdate appUpdate : updates.values()) {
            String packageName = appUpdate.getPackageName();
            // One rejecting filter is enough to skip a record. appType 1 drops system apps and 2
            // drops user apps, while 0 or any other value keeps both. A null exclude or include
            // array turns that filter off, but an empty include array rejects every record.
            if ((appType == 1 && appUpdate.isSystemApp()) || (appType == 2 && !appUpdate.isSystemApp())
                    || (excludeSelf && packageName.equals(selfPackageName))
                    || (excludePackageNames != null && Arrays.asList(excludePackageNames).contains(packageName))
                    || (includePackageNames != null && !Arrays.asList(includePackageNames).contains(packageName))) {
                continue;
            }
            // The limit is checked only after filtering, so it caps matched records, not records
            // scanned, and a limit of 0 or less means no cap; with limit 2 and three matches, the
            // first two in map order are returned.
            if (limit > 0 && list.size() >= limit) {
                break;
            }
            list.add(appUpdate);
        }
        return list;
    }

    @Override
    public synchronized List<AppUpdate> listAll() {
        // A new list, so callers can iterate it after the lock is released.
        return new ArrayList<>(updates.values());
    }

    @Override
    public synchronized int count(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames,
                                  @Nullable String[] includePackageNames, int limit) {
        return list(appType, excludeSelf, excludePackageNames, includePackageNames, limit).size();
    }

    @Override
    public synchronized int countAll() {
        return updates.size();
    }
}
