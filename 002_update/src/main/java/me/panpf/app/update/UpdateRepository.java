/*
 * Wraps UpdateDiskRepository so that callers never touch storage directly, and gates reads and
 * removals on AppUpdater.isDisabled(). While the feature is disabled, get, list and listAll return
 * null, the two counts return zero and both removals do nothing. reset is not gated and always
 * clears and refills the store. Construction posts an UpdateCacheTrimTask to the worker handler,
 * so trimming runs on that thread rather than on the caller's thread.
 */
package me.panpf.app.update;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

import me.panpf.app.packages.AppPackages;

/**
 * App 更新仓库，用于隐藏数据来源，保存更新信息本地缓存，并在副线程中处理数据
 */
public class UpdateRepository {

    @NonNull
    private UpdateDiskRepository diskRepository;
    @NonNull
    private AppUpdater appUpdater;

    UpdateRepository(@NonNull AppUpdater appUpdater, @NonNull Handler workHandler,
                     @NonNull AppPackages appPackages, @NonNull UpdateDiskRepository diskRepository) {
        this.appUpdater = appUpdater;
        this.diskRepository = diskRepository;

        // This is the only use of the handler, and it is not kept as a field.
        workHandler.post(new UpdateCacheTrimTask(appPackages, diskRepository));
    }

    /**
     * 重置列表
     */
    @WorkerThread
    public void reset(@Nullable List<AppUpdate> appUpdateList) {
        // Clearing first means the store ends up holding exactly the given list, and a null or
        // empty list leaves it empty.
        diskRepository.removeAll();
        if (appUpdateList != null && !appUpdateList.isEmpty()) {
            diskRepository.insert(appUpdateList);
        }
    }

    /**
     * 按包名获取更新信息
     */
    @Nullable
    @WorkerThread
    public AppUpdate get(@NonNull String packageName) {
        // A null result means either that updates are disabled or that the disk store returned
        // nothing for this package.
        return !appUpdater.isDisabled() ? diskRepository.get(packageName) : null;
    }

    /**
     * 按包名删除更新信息
     */
    @WorkerThread
    public synchronized void remove(@NonNull String packageName) {
        // Synchronized on this repository, so the two remove overloads never run at the same time,
        // while the other methods take no lock.
        if (!appUpdater.isDisabled()) {
            diskRepository.remove(packageName);
        }
    }

    /**
     * 删除多个更新信息
     */
    @WorkerThread
    public synchronized void remove(@NonNull List<AppUpdate> appUpdates) {
        if (!appUpdater.isDisabled()) {
            diskRepository.remove(appUpdates);
        }
    }

    /**
     * 适用于检查更新工具的列表查询方法
     *
     * @param appType             app 类型
     * @param excludeSelf         是否排除自身
     * @param excludePackageNames 排除此名单上的包名
     * @param includePackageNames 包含此名单上的包名
     * @param limit               数量限制
     */
    @Nullable
    @WorkerThread
    public List<AppUpdate> list(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames, @Nullable String[] includePackageNames, int limit) {
        // Null here comes from the disabled state and is distinct from whatever list the disk
        // store returns.
        return !appUpdater.isDisabled() ? diskRepository.list(appType, excludeSelf, excludePackageNames, includePackageNames, limit) : null;
    }

    /**
     * 列出所有有更新信息的新版本。适用于检查更新工具的列表查询方法
     */
    @Nullable
    @WorkerThread
    public List<AppUpdate> listAll() {
        return !appUpdater.isDisabled() ? diskRepository.listAll() : null;
    }

    /**
     * 有更新信息的app总数
     *
     * @param appType             app类型
     * @param excludeSelf         是否排除自身
     * @param excludePackageNames 排除的包名
     * @param includePackageNames 包含的包名
     * @param limit               数量限制
     */
    @WorkerThread
    public int count(int appType, boolean excludeSelf, @Nullable String[] excludePackageNames, @Nullable String[] includePackageNames, int limit) {
        return !appUpdater.isDisabled() ? diskRepository.count(appType, excludeSelf, excludePackageNames, includePackageNames, limit) : 0;
    }

    /**
     * 有更新信息的app总数
     */
    @WorkerThread
    public int countAll() {
        return !appUpdater.isDisabled() ? diskRepository.countAll() : 0;
    }
}
