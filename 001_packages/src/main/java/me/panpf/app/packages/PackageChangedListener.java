package me.panpf.app.packages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Installed package changed listener
 */
public interface PackageChangedListener extends PackageListener {
    /**
     * Individual package changes
     */
    void onPackageChanged(boolean added, @NonNull String packageName, @Nullable PackageCache packageCache);
}
