/*
 * Runs the package tracker and the updater end to end on a simulated device and prints what they
 * report instead of asserting. It installs three packages and puts both modules on one work thread
 * with in-memory stores. Its check callback offers a package from a fixed table of newer versions
 * only when the tracker returns status 1313 for that version. It then opts one package into
 * auto-update, runs a manual check, and uninstalls a package with a broadcast to show the update
 * store once the change has been processed.
 */
package me.panpf.app.update.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.panpf.app.packages.AppPackages;
import me.panpf.app.packages.Device;
import me.panpf.app.packages.MemoryPackageDiskRepository;
import me.panpf.app.packages.SimplePackageInfoTransform;
import me.panpf.app.update.AppUpdate;
import me.panpf.app.update.AppUpdater;
import me.panpf.app.update.CheckUpdateCallback;
import me.panpf.app.update.MemoryDiskRepository;
import me.panpf.app.update.SimpleAppUpdate;
import me.panpf.app.update.UpdaterFixture;

/**
 * The library at work, as an app uses it, with Robolectric as the device. Not one of the tests:
 * the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterExample {
    /**
     * Offered versions, checked in insertion order against the installed ones below: mail 12 over
     * 10 and maps 31 over 30 are higher, while notes 5 equals its installed 5.
     */
    private static final Map<String, Integer> NEWER_VERSIONS = new LinkedHashMap<>();

    static {
        NEWER_VERSIONS.put("com.example.mail", 12);
        NEWER_VERSIONS.put("com.example.maps", 31);
        NEWER_VERSIONS.put("com.example.notes", 5);
    }

    @Test
    public void run() throws InterruptedException {
        // The device: three packages installed, and Wi-Fi.
        Application application = RuntimeEnvironment.getApplication();
        Device.install(application, "com.example.mail", 10, false);
        Device.install(application, "com.example.maps", 30, false);
        Device.install(application, "com.example.notes", 5, false);
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The app: one work thread for both modules, its stores and its callbacks.
        HandlerThread handlerThread = Device.workThread();
        AppPackages appPackages = new AppPackages(application, new MemoryPackageDiskRepository(application.getPackageName()),
                new SimplePackageInfoTransform(), handlerThread);
        CheckUpdateCallback checkUpdateCallback = appUpdater -> {
            List<AppUpdate> updates = new ArrayList<>();
            for (Map.Entry<String, Integer> newer : NEWER_VERSIONS.entrySet()) {
                // Only a status of exactly 1313 turns the entry into an update record.
                if (appPackages.queryStatus(newer.getKey(), newer.getValue()) == 1313) {
                    // The local code comes from the tracker's repository, so a record reads e.g.
                    // com.example.mail:10->12.
                    int installed = appPackages.getRepository().getVersionCode(newer.getKey());
                    updates.add(new SimpleAppUpdate(newer.getKey(), false, installed, newer.getValue()));
                }
            }
            return updates;
        };
        // Collects every batch the auto-update callback receives, flattened into one list.
        List<AppUpdate> autoDownloaded = new ArrayList<>();
        AppUpdater appUpdater = new AppUpdater.Builder(application, appPackages, handlerThread,
                new MemoryDiskRepository(application.getPackageName()), checkUpdateCallback, autoDownloaded::addAll).build();
        // Drains the work thread so anything the modules queued when built has run before the
        // queries below.
        Device.idle(handlerThread);

        // Prints the raw status for the installed version, a newer one and an absent package, to
        // set beside the 1313 the callback tests for.
        System.out.println("queryStatus com.example.mail at 10: " + appPackages.queryStatus("com.example.mail", 10));
        System.out.println("queryStatus com.example.mail at 12: " + appPackages.queryStatus("com.example.mail", 12));
        System.out.println("queryStatus com.example.none: " + appPackages.queryStatus("com.example.none", 0));

        // Set before the check, so a found maps update can reach the auto-update callback.
        appUpdater.getAutoDownloadManager().setAutoUpdate("com.example.maps", true);
        appUpdater.postCheckUpdate("Example", true);
        // Reuses the fixture's wait so the check thread and the work it queued have finished
        // before printing.
        UpdaterFixture.awaitChecks(handlerThread);
        System.out.println("Updates found by a manual check: " + appUpdater.getRepository().listAll());
        System.out.println("AutoUpdateCallback got, with com.example.maps opted in: " + autoDownloaded);

        Device.uninstallAndBroadcast(application, "com.example.mail");
        // The idle lets the modules handle the removal broadcast before the store is printed
        // again.
        Device.idle(handlerThread);
        System.out.println("Updates left after com.example.mail was uninstalled: " + appUpdater.getRepository().listAll());
        // Quit here because this class has no @After to do it.
        handlerThread.quit();
    }
}
