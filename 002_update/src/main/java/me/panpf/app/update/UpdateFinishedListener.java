/*
 * Callback fired once an update check has finished.
 */
package me.panpf.app.update;

public interface UpdateFinishedListener {
    void onCheckUpdateFinished();
}
