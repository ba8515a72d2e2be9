/*
 * Describes one updatable app as two groups of read-only values. One group is what is installed on
 * the device: version, package file, size, time and signature. The other is what the update
 * offers: version, download URL and host, size, MD5, signature and release info.
 */
package me.panpf.app.update;

/**
 * Application update information
 */
public interface AppUpdate {

    /*
     * Local package info
     */

    String getPackageName();

    String getName();

    boolean isSystemApp();

    int getLocalVersionCode();

    String getLocalVersionName();

    String getLocalPackageFilePath();

    long getLocalPackageSize();

    long getLocalPackageLastModifiedTime();

    String getLocalPackageSignature();

    /*
     * Update file info
     */

    int getUpdateAppId();

    String getUpdateVersionName();

    int getUpdateVersionCode();

    String getUpdateIconUrl();

    long getUpdateFileSize();

    String getUpdateFileMD5();

    String getUpdatePackageSignature();

    String getUpdateFileUrl();

    String getUpdateFileUrlHost();

    long getUpdateTime();

    String getUpdateInfo();
}
