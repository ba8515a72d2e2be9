package me.panpf.app.update;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * Disk resource repository
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface DiskRepository {

    // Called only with a non-empty list; the repository wraps empty and null input.
    void insert(@NonNull List<AppUpdate> appUpdateList);

    // Removal calls are serialized by the synchronized methods of DataRepository.
    @WorkerThread
    void remove(@NonNull String packageName);

    @WorkerThread
    void remove(@NonNull List<AppUpdate> appUpdates);

    @WorkerThread
    void removeAll();

    @WorkerThread
    @Nullable
    AppUpdate get(@NonNull String packageName);

    /**
     * List update info
     *
     * @param appType             0 所有应用，1 用户应用，2 系统应用
     * @param excludeSelf         排除自身
     * @param excludePackageNames 排除指定包名
     * @param includePackageNames 只包含指定包名
     * @param limit               数量限制
     */
    List<AppUpdate> list(final int appType, final boolean excludeSelf,
                         @Nullable final String[] excludePackageNames,
                         @Nullable final String[] includePackageNames,
                         final int limit);

    /**
     * 获取所有更新信息
     */
    List<AppUpdate> listAll();

    /**
     * 统计更新信息
     *
     * @param appType             0 所有应用，1 用户应用，2 系统应用
     * @param excludeSelf         排除自身
     * @param excludePackageNames 排除指定包名
     * @param includePackageNames 只包含指定包名
     * @param limit               数量限制
     */
    int count(final int appType, final boolean excludeSelf,
              @Nullable final String[] excludePackageNames,
              @Nullable final String[] includePackageNames,
              final int limit);

    // Counts every stored entry without filters.
    int countAll();
}
