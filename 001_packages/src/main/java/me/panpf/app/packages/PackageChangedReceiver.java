/*
 * Listens for package added and removed broadcasts and turns each into a task on the shared worker
 * thread, which keeps package reads and repository writes off the thread that delivers the
 * broadcast. Work posted here queues behind anything already on that looper, including the startup
 * trim.
 */
package me.panpf.app.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class PackageChangedReceiver extends BroadcastReceiver {
    @NonNull
    private Context appContext;
    @NonNull
    private PackageRepository repository;
    @NonNull
    private PackageReader packageReader;
    @NonNull
    private Handler workHandler;

    PackageChangedReceiver(@NonNull Context context, @NonNull PackageRepository repository, @NonNull PackageReader packageReader, @NonNull HandlerThread handlerThread) {
        this.appContext = context.getApplicationContext();
        this.repository = repository;
        this.packageReader = packageReader;
        this.workHandler = new Handler(handlerThread.getLooper());
    }

    @NonNull
    IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // The package data scheme is required because these broadcasts carry a package: URI;
        // without it the filter would match none of them.
        intentFilter.addDataScheme("package");
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // For a URI such as package:com.example.app, the scheme-specific part is com.example.app;
        // a missing or empty name drops the broadcast.
        String packageName = data != null ? data.getEncodedSchemeSpecificPart() : null;
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            workHandler.post(new AddPackageTask(appContext, repository, packageReader, packageName));
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            workHandler.post(new RemovePackageTask(repository, packageName));
        }
    }
}
