/*
 * Holds an immutable update record built from four values and derives two more from them. The
 * display name is the package name, and each version name is its version code followed by ".0".
 * Every other field of the record returns null for strings and 0 for numbers. Code that reads
 * paths, sizes, URLs, hashes, signatures, ids, times or update text from it therefore gets no real
 * value.
 */
package me.panpf.app.update;

import androidx.annotation.NonNull;

/**
 * The caller's update record: an installed package and the newer version offered for it.
 */
public class SimpleAppUpdate implements AppUpdate {
    private final String packageName;
    private final boolean systemApp;
    private final int localVersionCode;
    private final int updateVersionCode;

    public SimpleAppUpdate(String packageName, boolean systemApp, int localVersionCode, int updateVersionCode) {
        this.packageName = packageName;
        this.systemApp = systemApp;
        this.localVersionCode = localVersionCode;
        this.updateVersionCode = updateVersionCode;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getName() {
        // No separate label is stored, so the name shown for the app is its package name.
        return packageName;
    }

    @Override
    public boolean isSystemApp() {
        return systemApp;
    }

    @Override
    public int getLocalVersionCode() {
        return localVersionCode;
    }

    @Override
    public String getLocalVersionName() {
        // Derived from the code, e.g. local version code 10 gives "10.0"; getUpdateVersionName
        // follows the same rule.
        return localVersionCode + ".0";
    }

    @Override
    public String getLocalPackageFilePath() {
        return null;
    }

    @Override
    public long getLocalPackageSize() {
        return 0;
    }

    @Override
    public long getLocalPackageLastModifiedTime() {
        return 0;
    }

    @Override
    public String getLocalPackageSignature() {
        return null;
    }

    @Override
    public int getUpdateAppId() {
        return 0;
    }

    @Override
    public String getUpdateVersionName() {
        return updateVersionCode + ".0";
    }

    @Override
    public int getUpdateVersionCode() {
        return updateVersionCode;
    }

    @Override
    public String getUpdateIconUrl() {
        return null;
    }

    @Override
    public long getUpdateFileSize() {
        return 0;
    }

    @Override
    public String getUpdateFileMD5() {
        return null;
    }

    @Override
    public String getUpdatePackageSignature() {
        return null;
    }

    @Override
    public String getUpdateFileUrl() {
        return null;
    }

    @Override
    public String getUpdateFileUrlHost() {
        return null;
    }

    @Override
    public long getUpdateTime() {
        return 0;
    }

    @Override
    public String getUpdateInfo() {
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        // Reads as package:local->update, e.g. "com.example.mail:10->12", which is the form the
        // lists in the example print in.
        return packageName + ":" + localVersionCode + "->" + updateVersionCode;
    }
}
