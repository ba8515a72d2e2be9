package me.panpf.app.packages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads the installed packages through PackageManager and turns them into cache records with the
 * caller's transform.
 */
class PackageReader {
    @NonNull
    private PackageInfoTransform packageInfoTransform;

    PackageReader(@NonNull PackageInfoTransform packageInfoTransform) {
        this.packageInfoTransform = packageInfoTransform;
    }

    /**
     * Null when the package is not installed or the transform skips it.
     */
    @Nullable
    PackageCache get(@NonNull Context context, @NonNull String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfoTransform.packageInfoToPackageCache(packageManager, packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Keeps the packages of the given type, leaves this app out when excludeSelf, and stops at
     * limit when it is above 0.
     */
    @NonNull
    List<PackageCache> list(@NonNull Context context, @AcceptAppType int acceptAppType, boolean excludeSelf, int limit) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageCache> packageCaches = new LinkedList<>();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            if (excludeSelf && packageInfo.packageName.equals(context.getPackageName())) {
                continue;
            }
            PackageCache packageCache = packageInfoTransform.packageInfoToPackageCache(packageManager, packageInfo);
            if (packageCache == null
                    || (acceptAppType == AcceptAppType.USER_APP && packageCache.isSystemApp())
                    || (acceptAppType == AcceptAppType.SYSTEM_APP && !packageCache.isSystemApp())) {
                continue;
            }
            packageCaches.add(packageCache);
            if (limit > 0 && packageCaches.size() >= limit) {
                break;
            }
        }
        return packageCaches;
    }
}
