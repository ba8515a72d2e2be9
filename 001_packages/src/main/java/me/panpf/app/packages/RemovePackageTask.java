/*
 * Runnable posted to the worker thread for a removal broadcast; it deletes the package from disk
 * and memory through the repository, which then notifies listeners.
 */
package me.panpf.app.packages;

import androidx.annotation.NonNull;

public class RemovePackageTask implements Runnable {
    @NonNull
    private PackageRepository repository;
    @NonNull
    private String packageName;

    RemovePackageTask(@NonNull PackageRepository repository, @NonNull String packageName) {
        this.repository = repository;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        repository.delete(packageName);
    }
}
