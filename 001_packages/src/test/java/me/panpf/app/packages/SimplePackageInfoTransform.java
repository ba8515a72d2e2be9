/*
 * Turns every PackageInfo into a SimplePackageCache and never returns null, taking the label,
 * version, system flag, and the package file's path, length and modification time.
 */
package me.panpf.app.packages;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * The caller's transform: one record for each installed package, read from its PackageInfo and
 * package file.
 */
public class SimplePackageInfoTransform implements PackageInfoTransform {
    @NonNull
    @Override
    public PackageCache packageInfoToPackageCache(@NonNull PackageManager packageManager, @NonNull PackageInfo packageInfo) {
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        // Packages installed through Device.install have no sourceDir set, so the path falls back
        // to an empty string; java.io.File reports 0 length and 0 modification time for a file
        // that does not exist.
        String filePath = applicationInfo.sourceDir != null ? applicationInfo.sourceDir : "";
        File file = new File(filePath);
        return new SimplePackageCache(String.valueOf(applicationInfo.loadLabel(packageManager)), packageInfo.packageName,
                packageInfo.versionCode, packageInfo.versionName, filePath, file.length(), file.lastModified(),
                (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }
}
