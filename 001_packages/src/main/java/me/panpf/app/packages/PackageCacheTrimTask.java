/*
 * Brings the on-disk package cache in line with the packages the reader currently returns, then
 * hands a package-name-to-version-code map to the repository. The reader's list is compared with
 * the disk repository's list: names missing from disk are inserted, names no longer read are
 * deleted, and names present in both are rewritten when their content differs. When the reader
 * returns nothing, the disk cache is cleared instead. The repository's setInitialized call comes
 * last in run, and receives null when the read list is null or empty.
 */
package me.panpf.app.packages;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageCacheTrimTask<PACKAGE_CACHE extends PackageCache> implements Runnable {
    private static final String MODULE = "PackageCacheTrimTask";

    @NonNull
    private Application application;
    @NonNull
    private PackageRepository<PACKAGE_CACHE> repository;
    @NonNull
    private PackageDiskRepository<PACKAGE_CACHE> diskRepository;
    @NonNull
    private PackageReader<PACKAGE_CACHE> packageReader;

    /**
     * Package-private, so the task is built from within this package; the four collaborators are
     * stored as given.
     */
    PackageCacheTrimTask(@NonNull Application application, @NonNull PackageRepository<PACKAGE_CACHE> repository, @NonNull PackageDiskRepository<PACKAGE_CACHE> diskRepository, @NonNull PackageReader<PACKAGE_CACHE> packageReader) {
        this.application = application;
        this.repository = repository;
        this.diskRepository = diskRepository;
        this.packageReader = packageReader;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        // Stays null when the reader returns null or an empty list, and that null is what
        // setInitialized receives at the end.
        ArrayMap<String, Integer> packageMap = null;
        List<PACKAGE_CACHE> localAppPackageList = packageReader.list(application, 0, -1);
        if (localAppPackageList != null && !localAppPackageList.isEmpty()) {
            packageMap = new ArrayMap<>();
            for (PACKAGE_CACHE appPackage : localAppPackageList) {
                // Duplicate package names overwrite, so the last entry's version code is kept.
                packageMap.put(appPackage.getPackageName(), appPackage.getVersionCode());
            }
        }
        APLog.dm(MODULE, "Build packageName versionCode map in " + (System.currentTimeMillis() - startTime) + " ms");

        if (localAppPackageList != null && !localAppPackageList.isEmpty()) {
            List<PACKAGE_CACHE> oldPackageCacheList = diskRepository.list(0);
            if (oldPackageCacheList != null && !oldPackageCacheList.isEmpty()) {
                boolean updated = false;

                // Indexing the old cache by name makes the membership check in the next loop a map
                // lookup; with duplicate names the last entry wins.
                Map<String, PACKAGE_CACHE> cacheAppPackageMap = new HashMap<>();
                for (PACKAGE_CACHE packageCache : oldPackageCacheList) {
                    cacheAppPackageMap.put(packageCache.getPackageName(), packageCache);
                }

                Map<String, PACKAGE_CACHE> newAppPackageMap = new HashMap<>();
                for (PACKAGE_CACHE appPackage : localAppPackageList) {
                    newAppPackageMap.put(appPackage.getPackageName(), appPackage);

                    // Only names absent from the old cache are written in this loop; cached names
                    // with new content are handled by the second loop.
                    if (!cacheAppPackageMap.containsKey(appPackage.getPackageName())) {
                        diskRepository.delete(appPackage.getPackageName());
                        diskRepository.insert(appPackage);
                        APLog.dm(MODULE, "Inserted. " + appPackage.getPackageName() + ":" + appPackage.getVersionName());
                        updated = true;
                    }
                }
                // Walks the old cache: a name no longer read is deleted, while a name still read
                // is compared field by field. For example, cached versionCode 3 against read
                // versionCode 4 makes equalsContent false, so the fresh object replaces it.
                for (PACKAGE_CACHE packageCache : oldPackageCacheList) {
                    PACKAGE_CACHE appPackage = newAppPackageMap.get(packageCache.getPackageName());
                    if (appPackage == null) {
                        diskRepository.delete(packageCache.getPackageName());
                        APLog.dm(MODULE, "Removed. " + packageCache.getPackageName() + ":" + packageCache.getVersionName());
                        updated = true;
                    } else {
                        if (!equalsContent(packageCache, appPackage)) {
                            diskRepository.update(appPackage);
                            APLog.wm(MODULE, "Changed. \nOld: " + packageCache.toString() + "\nNew: " + appPackage.toString());
                            updated = true;
                        }
                    }
                }

                if (!updated) {
                    APLog.dm(MODULE, "No changed");
                }
            } else {
                // With no previous cache there is nothing to compare, so the whole read list is
                // inserted in one call.
                diskRepository.insert(localAppPackageList);
            }

            // The logged count is the size of the old cache, not the read list, and is 0 on a
            // first fill.
            int packageCacheSize = oldPackageCacheList != null ? oldPackageCacheList.size() : 0;
            long time = System.currentTimeMillis() - startTime;
            APLog.dm(MODULE, packageCacheSize + " data. Finished in " + time + " ms");
        } else {
            diskRepository.clean();
            long time = System.currentTimeMillis() - startTime;
            APLog.em(MODULE, "No installed. Finished in " + time + " ms");
        }
        repository.setInitialized(packageMap);
    }

    /**
     * Compares runtime class name and every stored field. Null version names count as the empty
     * string, so null and "" match; the other string fields call equals on the old package's
     * values, which must therefore be non-null.
     */
    private boolean equalsContent(@NonNull PACKAGE_CACHE oldPackage, @NonNull PACKAGE_CACHE newPackage) {
        return oldPackage.getClass().getName().equals(newPackage.getClass().getName())
                && oldPackage.getName().equals(newPackage.getName())
                && oldPackage.getPackageName().equals(newPackage.getPackageName())
                && oldPackage.getVersionCode() == newPackage.getVersionCode()
                && ((oldPackage.getVersionName() != null ? oldPackage.getVersionName() : "").equals(newPackage.getVersionName() != null ? newPackage.getVersionName() : ""))
                && oldPackage.getPackageFilePath().equals(newPackage.getPackageFilePath())
                && oldPackage.getPackageFileLength() == newPackage.getPackageFileLength()
                && oldPackage.getPackageFileLastModifiedTime() == newPackage.getPackageFileLastModifiedTime()
                && oldPackage.isSystemApp() == newPackage.isSystemApp();
    }
}
