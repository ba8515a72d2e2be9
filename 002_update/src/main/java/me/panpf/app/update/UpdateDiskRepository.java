/*
 * Declares the on-disk store of AppUpdate records that UpdateRepository wraps: full and filtered
 * listing and counting, lookup and removal by package name, and bulk insert and clear.
 */
package me.panpf.app.update;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

public interface UpdateDiskRepository {
    List<AppUpdate> listAll();

    List<AppUpdate> list(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames, @Nullable String[] includePackageNames, int limit);

    int countAll();

    /**
     * Takes the same filter arguments as list, including limit, and UpdateRepository forwards them
     * unchanged.
     */
    int count(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames, @Nullable String[] includePackageNames, int limit);

    @Nullable
    @WorkerThread
    AppUpdate get(@NonNull String packageName);

    @WorkerThread
    void removeAll();

    void insert(@NonNull List<AppUpdate> appUpdateList);

    @WorkerThread
    void remove(@NonNull String packageName);

    @WorkerThread
    void remove(@NonNull List<AppUpdate> appUpdates);
}
