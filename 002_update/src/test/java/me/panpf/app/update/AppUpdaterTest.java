package me.panpf.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import me.panpf.app.packages.Device;
import me.panpf.app.update.ignore.IgnoreManager;

public class AppUpdaterTest extends UpdaterFixture {

    @Test
    public void startUpDropsWhatBelongsToUninstalledPackages() throws InterruptedException {
        Device.install(application, "com.example.kept", 1, false);
        diskRepository.insert(updates(new SimpleAppUpdate("com.example.kept", false, 1, 2),
                new SimpleAppUpdate("com.example.gone", false, 1, 2)));
        application.getSharedPreferences("app_update_ignore", Context.MODE_PRIVATE).edit()
                .putInt("com.example.kept", 2).putInt("com.example.gone", 2).commit();
        application.getSharedPreferences("app_update_auto_download", Context.MODE_PRIVATE).edit()
                .putBoolean("com.example.kept", true).putBoolean("com.example.gone", true).commit();

        start();

        assertEquals(Collections.singleton("com.example.kept"), diskRepository.updates.keySet());
        assertEquals(Collections.singleton("com.example.kept"), appUpdater.getIgnoreManager().getPackageNameSet());
        assertEquals(Collections.singleton("com.example.kept"), appUpdater.getAutoDownloadManager().getKeySet());
        assertEquals(Arrays.asList("list"), events);
    }

    @Test
    public void installChecksAndUninstallDropsTheUpdateAndItsMarks() throws InterruptedException {
        start();
        found = updates(new SimpleAppUpdate("com.example.new", false, 1, 2));

        Device.installAndBroadcast(application, "com.example.new", 1);
        awaitChecks();
        assertEquals(1, checks.get());
        assertNotNull(appUpdater.getRepository().get("com.example.new"));

        appUpdater.getIgnoreManager().postSetIgnoreVersion("com.example.new", 2);
        appUpdater.getAutoDownloadManager().setAutoUpdate("com.example.new", true);
        awaitChecks();
        events.clear();
        Device.uninstallAndBroadcast(application, "com.example.new");
        awaitChecks();

        assertNull(appUpdater.getRepository().get("com.example.new"));
        assertEquals(IgnoreManager.IGNORE_STATUS_NO, appUpdater.getIgnoreManager().getIgnore("com.example.new"));
        assertFalse(appUpdater.getAutoDownloadManager().isAutoUpdate("com.example.new"));
        assertTrue(events.contains("list"));
    }
}
