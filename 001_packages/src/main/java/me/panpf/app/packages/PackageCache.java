/*
 * Snapshot of one installed package that the disk store keeps and listeners receive; it is
 * Parcelable so it can travel in message Bundles.
 */
package me.panpf.app.packages;

import android.os.Parcelable;

import androidx.annotation.NonNull;

public interface PackageCache extends Parcelable {
    @NonNull
    String getName();

    @NonNull
    String getPackageName();

    int getVersionCode();

    String getVersionName();

    @NonNull
    String getPackageFilePath();

    long getPackageFileLength();

    long getPackageFileLastModifiedTime();

    boolean isSystemApp();
}
