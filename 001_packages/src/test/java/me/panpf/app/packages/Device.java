package me.panpf.app.packages;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * What the device does in the tests: installs and removes packages, sends their broadcasts, and
 * lets the work and main threads run what is queued.
 */
public class Device {
    public static void install(Context context, String packageName, int versionCode, boolean systemApp) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionCode = versionCode;
        packageInfo.versionName = versionCode + ".0";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.flags = systemApp ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    public static void installAndBroadcast(Context context, String packageName, int versionCode) {
        install(context, packageName, versionCode, false);
        broadcast(context, Intent.ACTION_PACKAGE_ADDED, packageName);
    }

    public static void uninstallAndBroadcast(Context context, String packageName) {
        shadowOf(context.getPackageManager()).deletePackage(packageName);
        broadcast(context, Intent.ACTION_PACKAGE_REMOVED, packageName);
    }

    private static void broadcast(Context context, String action, String packageName) {
        context.sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null)));
    }

    /**
     * A started work thread that runs what is posted to it only when the test idles it, as the
     * main thread does.
     */
    public static HandlerThread workThread() {
        HandlerThread handlerThread = new HandlerThread("work");
        handlerThread.start();
        shadowOf(handlerThread.getLooper()).pause();
        return handlerThread;
    }

    /**
     * Runs the main thread's queue and the work thread's, until both are empty.
     */
    public static void idle(HandlerThread handlerThread) {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(handlerThread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
