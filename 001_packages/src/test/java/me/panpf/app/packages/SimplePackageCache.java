/*
 * Holds an immutable package record for the tests; all eight fields are set once in the
 * constructor. As a Parcelable, it writes the fields in constructor order, and CREATOR reads them
 * back in that same order. toString gives "package:version", which the listener events in
 * AppPackagesTest compare against.
 */
package me.panpf.app.packages;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The caller's cache record, as an app would write it.
 */
public class SimplePackageCache implements PackageCache {
    private final String name;
    private final String packageName;
    private final int versionCode;
    private final String versionName;
    private final String packageFilePath;
    private final long packageFileLength;
    private final long packageFileLastModifiedTime;
    private final boolean systemApp;

    public SimplePackageCache(String name, String packageName, int versionCode, String versionName, String packageFilePath,
                              long packageFileLength, long packageFileLastModifiedTime, boolean systemApp) {
        this.name = name;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.packageFilePath = packageFilePath;
        this.packageFileLength = packageFileLength;
        this.packageFileLastModifiedTime = packageFileLastModifiedTime;
        this.systemApp = systemApp;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }

    @Override
    public String getVersionName() {
        return versionName;
    }

    @NonNull
    @Override
    public String getPackageFilePath() {
        return packageFilePath;
    }

    @Override
    public long getPackageFileLength() {
        return packageFileLength;
    }

    @Override
    public long getPackageFileLastModifiedTime() {
        return packageFileLastModifiedTime;
    }

    @Override
    public boolean isSystemApp() {
        return systemApp;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, "com.example.new:4".
        return packageName + ":" + versionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(packageFilePath);
        dest.writeLong(packageFileLength);
        dest.writeLong(packageFileLastModifiedTime);
        // The flag is written as the int 1 or 0; CREATOR turns it back into a boolean with == 1.
        dest.writeInt(systemApp ? 1 : 0);
    }

    public static final Parcelable.Creator<SimplePackageCache> CREATOR = new Parcelable.Creator<SimplePackageCache>() {
        @Override
        public SimplePackageCache createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the write order and
            // each one lands on its matching constructor parameter; reordering either side would
            // shift the values.
            return new SimplePackageCache(in.readString(), in.readString(), in.readInt(), in.readString(), in.readString(),
                    in.readLong(), in.readLong(), in.readInt() == 1);
        }

        @Override
        public SimplePackageCache[] newArray(int size) {
            return new SimplePackageCache[size];
        }
    };
}
