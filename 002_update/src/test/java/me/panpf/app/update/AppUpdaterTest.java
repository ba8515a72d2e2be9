/*
 * Tests AppUpdater through the UpdaterFixture it extends. found is what the next check returns,
 * check and awaitChecks run the checks and wait for them, and events records listener calls. The
 * tests cover the start-up pruning of data for packages that are gone, install and uninstall
 * broadcasts, repository queries, disabling, and ignore marks.
 */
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
        // Only kept is installed. Both packages get a stored update, an ignore mark in
        // "app_update_ignore" and an auto-download flag in "app_update_auto_download", all written
        // before start so that start-up finds them.
        Device.install(application, "com.example.kept", 1, false);
        diskRepository.insert(updates(new SimpleAppUpdate("com.example.kept", false, 1, 2),
                new SimpleAppUpdate("com.example.gone", false, 1, 2)));
        application.getSharedPreferences("app_update_ignore", Context.MODE_PRIVATE).edit()
                .putInt("com.example.kept", 2).putInt("com.example.gone", 2).commit();
        application.getSharedPreferences("app_update_auto_download", Context.MODE_PRIVATE).edit()
                .putBoolean("com.example.kept", true).putBoolean("com.example.gone", true).commit();

        start();

        // Start-up removes gone from the updates, the ignore marks and the auto-download keys
        // alike.
        assertEquals(Collections.singleton("com.example.kept"), diskRepository.updates.keySet());
        assertEquals(Collections.singleton("com.example.kept"), appUpdater.getIgnoreManager().getPackageNameSet());
        assertEquals(Collections.singleton("com.example.kept"), appUpdater.getAutoDownloadManager().getKeySet());
        assertEquals(Arrays.asList("list"), events);
    }

    @Test
    public void installChecksAndUninstallDropsTheUpdateAndItsMarks() throws InterruptedException {
        start();
        // Set before the install so that the check set off by the install broadcast returns this
        // update.
        found = updates(new SimpleAppUpdate("com.example.new", false, 1, 2));

        Device.installAndBroadcast(application, "com.example.new", 1);
        awaitChecks();
        // The install broadcast sets off exactly one check.
        assertEquals(1, checks.get());
        assertNotNull(appUpdater.getRepository().get("com.example.new"));

        // Marks are set before the uninstall so the test can see the uninstall clear them.
        appUpdater.getIgnoreManager().postSetIgnoreVersion("com.example.new", 2);
        appUpdater.getAutoDownloadManager().setAutoUpdate("com.example.new", true);
        awaitChecks();
        // Keeps only the events caused by the uninstall.
        events.clear();
        Device.uninstallAndBroadcast(application, "com.example.new");
        awaitChecks();

        assertNull(appUpdater.getRepository().get("com.example.new"));
        assertEquals(IgnoreManager.IGNORE_STATUS_NO, appUpdater.getIgnoreManager().getIgnore("com.example.new"));
        assertFalse(appUpdater.getAutoDownloadManager().isAutoUpdate("com.example.new"));
        assertTrue(events.contains("list"));
    }

    /**
     * Starts the updater, sets what the next check returns, runs a check with true, and returns
     * the repository.
     */
    private DataRepository checkFinds(AppUpdate... appUpdates) throws InterruptedException {
        start();
        found = updates(appUpdates);
        check(true);
        return appUpdater.getRepository();
    }

    @Test
    public void repositoryAnswersFromTheStoredUpdates() throws InterruptedException {
        DataRepository repository = checkFinds(new SimpleAppUpdate("com.example.user", false, 1, 2),
                new SimpleAppUpdate("com.example.system", true, 1, 2), new SimpleAppUpdate("com.example.other", false, 1, 2));

        // Removing one of the three leaves two, which listAll and countAll report.
        repository.remove("com.example.other");

        assertEquals(2, repository.get("com.example.user").getUpdateVersionCode());
        assertEquals(1, repository.list(2, false, null, null, -1).size());
        assertEquals(2, repository.listAll().size());
        assertEquals(1, repository.count(0, false, new String[]{"com.example.system"}, null, -1));
        assertEquals(2, repository.countAll());
    }

    @Test
    public void disablingStopsChecksAndEmptiesTheQueriesUntilEnabled() throws InterruptedException {
        DataRepository repository = checkFinds(new SimpleAppUpdate("com.example.a", false, 1, 2));
        Preferences preferences = appUpdater.getPreferences();
        long lastCheck = preferences.getLastCheckUpdateMillis();

        // While disabled, the check does not run (checks stays 1) and every query answers null or
        // 0. The removal made here has no lasting effect: after re-enabling, the record is back
        // and countAll is 1.
        preferences.setDisabled(true, "Test");
        repository.remove("com.example.a");
        check(true);
        assertNull(repository.get("com.example.a"));
        assertNull(repository.list(0, false, null, null, -1));
        assertNull(repository.listAll());
        assertEquals(0, repository.count(0, false, null, null, -1));
        assertEquals(0, repository.countAll());
        assertEquals("Test", preferences.getDisabledBecause());
        assertEquals(1, checks.get());

        preferences.setDisabled(false, null);
        assertNotNull(repository.get("com.example.a"));
        assertEquals(1, repository.countAll());
        assertNull(preferences.getDisabledBecause());
        // Re-enabling does not run a check, so the last check time is unchanged.
        assertEquals(lastCheck, preferences.getLastCheckUpdateMillis());
    }

    @Test
    public void ignoreMarksAreSetReplacedAndCancelled() throws InterruptedException {
        start();
        IgnoreManager ignoreManager = appUpdater.getIgnoreManager();

        // The post methods run asynchronously, so each one is followed by awaitChecks before the
        // mark is read.
        ignoreManager.postSetIgnoreVersion("com.example.a", 5);
        awaitChecks();
        assertEquals(5, ignoreManager.getIgnore("com.example.a"));
        assertEquals(Collections.singleton("com.example.a"), ignoreManager.getPackageNameSet());
        ignoreManager.postSetIgnoreForever("com.example.a");
        awaitChecks();
        // The forever mark replaces the version mark.
        assertEquals(IgnoreManager.IGNORE_STATUS_FOREVER, ignoreManager.getIgnore("com.example.a"));
        ignoreManager.postCancelIgnore("com.example.a");
        awaitChecks();
        assertEquals(IgnoreManager.IGNORE_STATUS_NO, ignoreManager.getIgnore("com.example.a"));
        assertTrue(ignoreManager.getPackageNameSet().isEmpty());
        // Start plus the three mark changes give four "list" events.
        assertEquals(Arrays.asList("list", "list", "list", "list"), events);
    }
}
