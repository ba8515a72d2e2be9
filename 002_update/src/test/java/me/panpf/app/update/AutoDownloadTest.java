/*
 * Tests that auto-download hands over only the updates of opted-in packages. It must also wait for
 * unmetered Wi-Fi, enough battery and an enabled updater. autoUpdates gets one list for each batch
 * handed over, so a single list means exactly one download run.
 */
package me.panpf.app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.Arrays;
import java.util.Collections;

import me.panpf.app.packages.Device;
import me.panpf.app.update.auto.AutoDownloadManager;

/**
 * Registers the metered shadow for every test in this class.
 */
@Config(shadows = AutoDownloadTest.MeteredWifiShadow.class)
public class AutoDownloadTest extends UpdaterFixture {

    /**
     * Robolectric counts only mobile networks as metered: this lets a test say that the Wi-Fi is.
     */
    @Implements(ConnectivityManager.class)
    public static class MeteredWifiShadow extends ShadowConnectivityManager {
        /**
         * Static, so a value set by one test outlives it; each test that depends on it sets it
         * first.
         */
        static boolean metered;

        @Implementation
        protected boolean isActiveNetworkMetered() {
            return metered;
        }
    }

    /**
     * One instance is shared so that the downloaded batch can be compared with it.
     */
    private final AppUpdate updateA = new SimpleAppUpdate("com.example.a", false, 1, 2);

    @Test
    public void onlyTheUpdatesOfOptedInPackagesAreDownloaded() throws InterruptedException {
        Device.install(application, "com.example.a", 1, false);
        Device.install(application, "com.example.b", 1, false);
        start();
        AutoDownloadManager autoDownloadManager = appUpdater.getAutoDownloadManager();
        // Opted in before the check, so the check can start the download.
        autoDownloadManager.setAutoUpdate("com.example.a", true);
        assertTrue(autoDownloadManager.isAutoUpdate("com.example.a"));
        assertFalse(autoDownloadManager.isAutoUpdate("com.example.b"));
        // getPackageNames lists only the opted-in packages.
        assertArrayEquals(new String[]{"com.example.a"}, autoDownloadManager.getPackageNames());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        found = updates(updateA, new SimpleAppUpdate("com.example.b", false, 1, 2));

        check(true);

        // One batch holding only a, even though b also had an update.
        assertEquals(Collections.singletonList(Collections.singletonList(updateA)), autoUpdates);
    }

    @Test
    public void autoDownloadWaitsForWifiBatteryAndAnOptIn() throws InterruptedException {
        // Reset because the static flag may still be true from another test.
        MeteredWifiShadow.metered = false;
        Device.install(application, "com.example.a", 1, false);
        start();
        AutoDownloadManager autoDownloadManager = appUpdater.getAutoDownloadManager();
        // b is opted in but has no update in found, so only a can be downloaded.
        autoDownloadManager.setAutoUpdate(Arrays.asList("com.example.a", "com.example.b"), true);
        found = updates(updateA);
        check(true);
        // No network was set here; the assertion message puts the missing download down to a
        // mobile network.
        assertTrue("A mobile network", autoUpdates.isEmpty());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        MeteredWifiShadow.metered = true;
        autoDownload();
        assertTrue("Metered Wi-Fi", autoUpdates.isEmpty());
        MeteredWifiShadow.metered = false;

        // Unplugged at 60% and charging at 40% both block the download; charging at 50% lets it
        // through.
        setBattery(60, false);
        autoDownload();
        assertTrue("Unplugged at 60%", autoUpdates.isEmpty());
        setBattery(40, true);
        autoDownload();
        assertTrue("Charging at 40%", autoUpdates.isEmpty());
        setBattery(50, true);

        appUpdater.getPreferences().setDisabled(true, "Test");
        autoDownload();
        assertTrue("Disabled", autoUpdates.isEmpty());
        appUpdater.getPreferences().setDisabled(false, null);

        autoDownloadManager.setAutoUpdate(Arrays.asList("com.example.a", "com.example.b"), false);
        // With every package switched off, getPackageNames gives null rather than an empty array.
        assertNull(autoDownloadManager.getPackageNames());
        autoDownload();
        assertTrue("No opt-in", autoUpdates.isEmpty());

        autoDownloadManager.setAutoUpdate("com.example.a", true);
        autoDownload();
        // Only one batch in all, so none of the blocked attempts handed anything over.
        assertEquals(Collections.singletonList(Collections.singletonList(updateA)), autoUpdates);
    }

    /**
     * Posts the auto-download and idles both loopers, so it has run before the assertions.
     */
    private void autoDownload() {
        appUpdater.getAutoDownloadManager().postStartAutoUpdate();
        Device.idle(handlerThread);
    }
}
