/*
 * Converts a platform PackageInfo into the PackageCache form stored and dispatched here; an
 * implementation may return null.
 */
package me.panpf.app.packages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface PackageInfoTransform {
    @Nullable
    PackageCache packageInfoToPackageCache(@NonNull PackageManager packageManager, @NonNull PackageInfo packageInfo);
}
