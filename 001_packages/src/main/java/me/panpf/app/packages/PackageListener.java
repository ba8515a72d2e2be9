package me.panpf.app.packages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives single-package add and remove events.
 */
public interface PackageListener {
    /**
     * App 状态改变回调，此方法将运行在主线程
     *
     * @param added    true 表示 App 安装成功，false 表示 App 卸载成功
     * @param packageName packageName
     * @param packageCache  变化的 App 的信息
     */
    void onPackageChanged(boolean added, @NonNull String packageName, @Nullable PackageCache packageCache);
}
