/*
 * Persistent store for PackageCache rows, kept in step by PackageRepository and rebuilt by
 * TrimPackageCacheTask; callers here treat a null list as empty and a null lookup as absent.
 */
package me.panpf.app.packages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

public interface PackageDiskRepository {
    void insert(@NonNull PackageCache packageCache);
    void insert(@NonNull List<PackageCache> packages);
    void deleteByPackageName(@NonNull String packageName);
    @WorkerThread
    void update(@NonNull PackageCache packageCache);
    void clean();

    @Nullable
    PackageCache getByPackageName(@NonNull String packageName);
    @Nullable
    List<PackageCache> list(int appType, boolean excludeSelf);
    int count(int appType, boolean excludeSelf);
}
