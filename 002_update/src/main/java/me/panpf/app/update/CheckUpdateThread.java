/*
 * Runs the callback-supplied update check off the work thread and replaces the stored update list
 * with its result. It then records the check time, notifies listeners and asks the auto download
 * manager to start. Two static flags shared with CheckUpdateTask merge overlapping requests:
 * running marks a check in progress, and againCheck asks for one more pass. Any number of requests
 * arriving during one pass therefore cost a single extra pass.
 */
package me.panpf.app.update;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.util.List;

import me.panpf.app.update.auto.AutoDownloadManager;

/**
 * Checking update thread
 */
public class CheckUpdateThread extends Thread {

    /**
     * These are static, so they cover every AppUpdater in the process.
     */
    public static boolean running = false;
    public static boolean againCheck = false;

    @NonNull
    private AppUpdater appUpdater;
    @NonNull
    private CheckUpdateCallback checkUpdateCallback;
    @NonNull
    private DataRepository dataRepository;
    @NonNull
    private Preferences preferences;
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private AutoDownloadManager autoDownloadManager;

    public CheckUpdateThread(@NonNull AppUpdater appUpdater,
                             @NonNull CheckUpdateCallback checkUpdateCallback,
                             @NonNull DataRepository dataRepository,
                             @NonNull Preferences preferences,
                             @NonNull ListenerManager listenerManager,
                             @NonNull AutoDownloadManager autoDownloadManager) {
        this.appUpdater = appUpdater;
        this.checkUpdateCallback = checkUpdateCallback;
        this.dataRepository = dataRepository;
        this.preferences = preferences;
        this.listenerManager = listenerManager;
        this.autoDownloadManager = autoDownloadManager;
    }

    @Override
    @WorkerThread
    public void run() {
        super.run();

        running = true;
        do {
            // Cleared before the pass, so a request arriving while checkUpdate runs sets it back
            // to true and forces another loop.
            againCheck = false;
            checkUpdate();
        } while (againCheck);
        // After this, the next CheckUpdateTask starts a new thread instead of setting againCheck.
        running = false;
    }

    private void checkUpdate() {
        try {
            // Any exception from the callback skips storing, list listener callbacks and auto
            // download, leaving the previous list in place; the finished listeners are still told.
            List<AppUpdate> updateAppList = checkUpdateCallback.checkUpdate(appUpdater);

            // 保存并更新前台
            dataRepository.reset(updateAppList);
            // The time is stored only after the callback returned normally.
            preferences.setLastCheckUpdateMillis(System.currentTimeMillis());
            listenerManager.postCallbackListListeners();
            // These only queue notifications. The listeners run later on the main thread, possibly
            // after auto download has been posted.
            listenerManager.postCallbackFinishedListeners();

            // 开始自动下载
            autoDownloadManager.postStartAutoUpdate();
            if (updateAppList != null && !updateAppList.isEmpty()) {
                AULog.d(AppUpdater.TAG, "CheckUpdateThread. Finished. " + updateAppList.size() + " applications can be updated");
            } else {
                AULog.d(AppUpdater.TAG, "CheckUpdateThread. Finished. There are no updatable applications");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AULog.e(AppUpdater.TAG, "CheckUpdateThread. Failed. " + e.toString());
            listenerManager.postCallbackFinishedListeners();
        }
    }
}
