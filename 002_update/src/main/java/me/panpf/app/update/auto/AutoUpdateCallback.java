package me.panpf.app.update.auto;

import androidx.annotation.NonNull;

import java.util.List;

import me.panpf.app.update.AppUpdate;

/**
 * 在一切满足自动更新的条件下会被回调
 */
public interface AutoUpdateCallback {

    /**
     * 执行自动检测更新。
     *
     * @param updateDataList 回调更新结果
     */
    void onDoAutoUpdate(@NonNull List<AppUpdate> updateDataList);
}
