/*
 * Runnable posted to the package worker thread for an install broadcast: it reads the named
 * package and hands it to the repository, which stores it on disk and in memory and then notifies
 * listeners.
 */
package me.panpf.app.packages;

import android.content.Context;

import androidx.annotation.NonNull;

public class AddPackageTask implements Runnable {
    @NonNull
    private Context appContext;
    @NonNull
    private PackageRepository repository;
    @NonNull
    private PackageReader packageReader;
    @NonNull
    private String packageName;

    AddPackageTask(@NonNull Context context, @NonNull PackageRepository repository, @NonNull PackageReader packageReader,
                   @NonNull String packageName) {
        this.appContext = context.getApplicationContext();
        this.repository = repository;
        this.packageReader = packageReader;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        PackageCache appPackage = packageReader.get(appContext, packageName);
        if (appPackage != null) {
            repository.insert(appPackage);
        } else {
            // A null read is only logged, so the repository and listeners stay unchanged.
            APLog.e("doAddApp", "Unable to get installed information. " + packageName);
        }
    }
}
