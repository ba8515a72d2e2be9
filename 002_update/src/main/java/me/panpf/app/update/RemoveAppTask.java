/*
 * Clears every trace of one uninstalled package from the update system, and is meant to run on a
 * worker handler. The update record, any ignore mark and the auto-update flag are dropped first,
 * and list listeners are notified last.
 */
package me.panpf.app.update;

import androidx.annotation.NonNull;

import me.panpf.app.update.auto.AutoDownloadManager;
import me.panpf.app.update.ignore.IgnoreManager;

public class RemoveAppTask implements Runnable {

    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private DataRepository dataRepository;
    @NonNull
    private IgnoreManager ignoreManager;
    @NonNull
    private AutoDownloadManager autoDownloadManager;
    @NonNull
    private String packageName;

    RemoveAppTask(@NonNull ListenerManager listenerManager, @NonNull DataRepository dataRepository, @NonNull IgnoreManager ignoreManager, @NonNull AutoDownloadManager autoDownloadManager, @NonNull String packageName) {
        this.listenerManager = listenerManager;
        this.dataRepository = dataRepository;
        this.ignoreManager = ignoreManager;
        this.autoDownloadManager = autoDownloadManager;
        this.packageName = packageName;
    }

    /**
     * Listeners are notified only after all three stores are updated, so any listener that reads
     * the list in its callback no longer finds the package.
     */
    @Override
    public void run() {
        // 从数据层中移除
        dataRepository.remove(packageName);

        // 将忽略管理器中相关数据移除
        ignoreManager.cancelIgnore(packageName);

        // 将自动更新管理器中相关数据移除
        autoDownloadManager.setAutoUpdate(packageName, false);

        // 通知列表变化回调
        listenerManager.postCallbackListListeners();
    }
}
