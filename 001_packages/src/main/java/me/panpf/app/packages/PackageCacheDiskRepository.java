package me.panpf.app.packages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * Package cache disk repository
 */
public interface PackageCacheDiskRepository {

    void insert(@NonNull PackageCache packageCache);

    void insert(@NonNull List<PackageCache> packageCaches);

    void deleteByPackageName(@NonNull String packageName);

    /**
     * Update. This method will be called in sub thread, care about thread safety
     */
    @WorkerThread
    void update(@NonNull PackageCache packageCache);

    void clean();

    @Nullable
    PackageCache getByPackageName(@NonNull String packageName);

    /**
     * Returns a nullable list; the caller passes it through unchanged.
     */
    @Nullable
    List<PackageCache> list(@AcceptAppType int acceptAppType, boolean excludeSelf);

    /**
     * Takes the same filters as list(), so it should equal that list's size.
     */
    int count(@AcceptAppType int acceptAppType, boolean excludeSelf);
}
