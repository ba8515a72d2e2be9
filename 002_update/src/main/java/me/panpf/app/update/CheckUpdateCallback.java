/*
 * Supplies the update list on CheckUpdateThread. A null or empty result clears the stored list,
 * while a thrown exception leaves the stored list unchanged.
 */
package me.panpf.app.update;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

public interface CheckUpdateCallback {

    /**
     * Check update
     */
    @WorkerThread
    @Nullable
    List<AppUpdate> checkUpdate(@NonNull AppUpdater appUpdater) throws Exception;
}
