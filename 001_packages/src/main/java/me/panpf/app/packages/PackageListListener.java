/*
 * Invoked on the main looper when the repository reports a list change.
 */
package me.panpf.app.packages;

public interface PackageListListener {
    void onPackageListChanged();
}
