/*
 * Callback fired whenever the list of available updates changes.
 */
package me.panpf.app.update;

public interface UpdateListListener {
    void onListChanged();
}
