package me.panpf.app.packages;

/**
 * List of installed packages changed listener
 */
public interface PackageListChangedListener {
    /**
     * List of installed packages changed
     */
    void onPackageListChanged();
}
