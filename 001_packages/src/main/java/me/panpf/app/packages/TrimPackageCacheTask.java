/*
 * Brings the disk store in line with the packages actually read as installed, then gives the
 * repository a fresh name-to-version map and marks it initialized. It is queued once by the
 * PackageRepository constructor on the worker thread, so later add and remove tasks see the
 * rebuilt state. If nothing was read, the store is cleaned. If the store was empty, everything is
 * bulk inserted. Otherwise rows are inserted, deleted or updated one by one.
 */
package me.panpf.app.packages;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrimPackageCacheTask implements Runnable {
    private static final String SCOPE = "TrimPackageCacheTask";

    @NonNull
    private Context context;
    @NonNull
    private PackageRepository repository;
    @NonNull
    private PackageDiskRepository diskRepository;
    @NonNull
    private PackageReader packageReader;

    /**
     * 对比包信息缓存和实际的包信息并修正缓存
     */
    TrimPackageCacheTask(@NonNull Context context,
                         @NonNull PackageRepository repository,
                         @NonNull PackageDiskRepository diskRepository,
                         @NonNull PackageReader packageReader) {
        this.context = context;
        this.repository = repository;
        this.diskRepository = diskRepository;
        this.packageReader = packageReader;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        ArrayMap<String, Integer> packageMap = null;
        List<PackageCache> localAppPackageList = packageReader.list(context, AcceptAppType.ALL, false, -1);
        // packageMap stays null when nothing was read, and setInitialized treats null as "leave
        // the map empty and post no list event".
        if (localAppPackageList != null && !localAppPackageList.isEmpty()) {
            packageMap = new ArrayMap<>();
            for (PackageCache appPackage : localAppPackageList) {
                packageMap.put(appPackage.getPackageName(), appPackage.getVersionCode());
            }
        }

        // This timing covers only reading the packages and building the map.
        APLog.d(SCOPE, "Build packageName versionCode map in " + (System.currentTimeMillis() - startTime) + " ms");

        if (localAppPackageList != null && !localAppPackageList.isEmpty()) {
            List<PackageCache> oldPackageCacheList = diskRepository.list(AcceptAppType.ALL, false);

            if (oldPackageCacheList != null && !oldPackageCacheList.isEmpty()) {
                boolean updated = false;

                // Indexing both lists by package name turns the comparison into lookups. For
                // example, installed {a:2, b:1} against cached {a:1, c:3} inserts b, deletes c and
                // updates a because its version code differs.
                Map<String, PackageCache> cacheAppPackageMap = new HashMap<>();
                for (PackageCache packageCache : oldPackageCacheList) {
                    cacheAppPackageMap.put(packageCache.getPackageName(), packageCache);
                }

                Map<String, PackageCache> newAppPackageMap = new HashMap<>();
                for (PackageCache appPackage : localAppPackageList) {
                    newAppPackageMap.put(appPackage.getPackageName(), appPackage);
                    if (!cacheAppPackageMap.containsKey(appPackage.getPackageName())) {
                        diskRepository.deleteByPackageName(appPackage.getPackageName());
                        diskRepository.insert(appPackage);
                        APLog.d(SCOPE, "Inserted. " + appPackage.getPackageName() + ":" + appPackage.getVersionName());

                        updated = true;
                    }
                }

                for (PackageCache packageCache : oldPackageCacheList) {
                    PackageCache appPackage = newAppPackageMap.get(packageCache.getPackageName());
                    if (appPackage == null) {
                        diskRepository.deleteByPackageName(packageCache.getPackageName());
                        APLog.d(SCOPE, "Removed. " + packageCache.getPackageName() + ":" + packageCache.getVersionName());

                        updated = true;
                    } else if (!equalsContent(packageCache, appPackage)) {
                        diskRepository.update(appPackage);
                        APLog.w(SCOPE, "Changed. \nOld: " + packageCache.toString() + "\nNew: " + appPackage.toString());

                        updated = true;
                    }
                }

                if (!updated) {
                    APLog.d(SCOPE, "No changed");
                }
            } else {
                // An empty store takes the whole list in one bulk insert, with no per-row
                // comparison.
                diskRepository.insert(localAppPackageList);
            }

            // The logged count is the number of cached rows read before trimming, or 0 when the
            // store had none.
            int packageCacheSize = oldPackageCacheList != null ? oldPackageCacheList.size() : 0;

            long time = System.currentTimeMillis() - startTime;
            APLog.d(SCOPE, packageCacheSize + " data. Finished in " + time + " ms");
        } else {
            // With no packages read, the store is cleaned and packageMap stays null.
            diskRepository.clean();

            long time = System.currentTimeMillis() - startTime;
            APLog.e(SCOPE, "No installed. Finished in " + time + " ms");
        }

        // Reached on every path that does not throw, after which queries stop answering as
        // uninitialized.
        repository.setInitialized(packageMap);
    }

    /**
     * Compares field by field. Different implementation classes count as changed, and a null
     * versionName equals an empty one, so null against "" is no change.
     */
    private boolean equalsContent(@NonNull PackageCache oldPackage, @NonNull PackageCache newPackage) {
        return oldPackage.getClass().getName().equals(newPackage.getClass().getName()) &&
                oldPackage.getName().equals(newPackage.getName()) &&
                oldPackage.getPackageName().equals(newPackage.getPackageName()) &&
                oldPackage.getVersionCode() == newPackage.getVersionCode() &&
                (oldPackage.getVersionName() != null ? oldPackage.getVersionName() : "")
                        .equals(newPackage.getVersionName() != null ? newPackage.getVersionName() : "") &&
                oldPackage.getPackageFilePath().equals(newPackage.getPackageFilePath()) &&
                oldPackage.getPackageFileLength() == newPackage.getPackageFileLength() &&
                oldPackage.getPackageFileLastModifiedTime() == newPackage.getPackageFileLastModifiedTime() &&
                oldPackage.isSystemApp() == newPackage.isSystemApp();
    }
}
