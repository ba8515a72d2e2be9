/*
 * Wires the package cache together and exposes it to callers. One worker HandlerThread is shared
 * by listener dispatch, the repository's startup trim and the broadcast receiver, so their work
 * runs in the order it was posted. Callers query install state and version codes through the
 * repository and subscribe to change callbacks, which arrive on the main thread.
 */
package me.panpf.app.packages;

import android.content.Context;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

/**
 * 提供对App信息的缓存
 */
public class AppPackages {
    @NonNull
    private PackageRepository repository;
    @NonNull
    private ListenerManager listenerManager;

    public AppPackages(
            @NonNull Context context,
            @NonNull PackageDiskRepository diskRepository,
            @NonNull PackageInfoTransform packageInfoTransform,
            @NonNull HandlerThread handlerThread
    ) {
        context = context.getApplicationContext();

        listenerManager = new ListenerManager(handlerThread);

        PackageReader packageReader = new PackageReader(packageInfoTransform);
        repository = new PackageRepository(context, packageReader, diskRepository, listenerManager, handlerThread);

        PackageChangedReceiver packageChangedReceiver = new PackageChangedReceiver(context, repository, packageReader, handlerThread);
        // Registering here, after the repository has already queued its trim task, means add and
        // remove tasks land behind that trim on the same looper.
        context.registerReceiver(packageChangedReceiver, packageChangedReceiver.createIntentFilter());
    }

    /**
     * Compares the given versionCode with the cached one. A value of 0 or less checks presence
     * only. Otherwise, asking for 5 when 3 is cached gives 1313, asking for 2 gives 1314 and an
     * equal value gives 1312. An unknown package, or any package before the cache has loaded,
     * gives 1311.
     */
    public int queryStatus(@NonNull String packageName, int versionCode) {
        if (versionCode <= 0) {
            return repository.isInstalled(packageName) ? 1312 : 1311;
        } else {
            int installedVersionCode = repository.getVersionCode(packageName);
            if (installedVersionCode == -1) {
                return 1311;
            } else if (versionCode > installedVersionCode) {
                return 1313;
            } else if (versionCode < installedVersionCode) {
                return 1314;
            } else {
                return 1312;
            }
        }
    }

    @NonNull
    public PackageRepository getRepository() {
        return repository;
    }

    public void registerPackageListener(@NonNull PackageListener listener) {
        listenerManager.registerPackageListener(listener);
    }

    public void unregisterPackageListener(@NonNull PackageListener listener) {
        listenerManager.unregisterPackageListener(listener);
    }

    public void registerListListener(@NonNull PackageListListener listener) {
        listenerManager.registerListListener(listener);
    }

    public void unregisterListListener(@NonNull PackageListListener listener) {
        listenerManager.unregisterListListener(listener);
    }
}
