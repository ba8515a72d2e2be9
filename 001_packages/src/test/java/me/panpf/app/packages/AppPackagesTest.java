/*
 * Runs the package cache end to end on Robolectric. Each test seeds the in-memory disk store and
 * the shadow package manager, builds an AppPackages on a paused work thread, and lets queued work
 * run with Device.idle. It then checks the store's operation log, the repository's answers and the
 * listener events. events gets "list" for each list-listener call and one line for each
 * package-listener call, so its order is the order of notifications.
 */
package me.panpf.app.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPackagesTest {
    private Application application;
    private HandlerThread handlerThread;
    private MemoryPackageDiskRepository diskRepository;
    /**
     * Shared by the list listener and the package listener; tests clear it to keep only the
     * notifications of a later phase.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The work thread's looper is paused, so nothing posted to it runs until Device.idle; this
        // lets a test look at the state before the start-up scan has run.
        handlerThread = Device.workThread();
        diskRepository = new MemoryPackageDiskRepository(application.getPackageName());
    }

    @After
    public void tearDown() {
        // setUp makes a new thread for each test, so each one is quit here.
        handlerThread.quit();
    }

    /**
     * Registers the list listener before idling so the scan's closing notification is caught, and
     * returns only once the scan has run.
     */
    private AppPackages start() {
        AppPackages appPackages = new AppPackages(application, diskRepository, new SimplePackageInfoTransform(), handlerThread);
        appPackages.registerListListener(() -> events.add("list"));
        Device.idle(handlerThread);
        return appPackages;
    }

    /**
     * Writes a record straight into the store's map, so it is not logged in operations and only
     * the library's own calls appear there. The name equals the package name and the version name
     * is derived, e.g. 2 gives "2.0".
     */
    private void cache(String packageName, int versionCode) {
        diskRepository.packages.put(packageName, new SimplePackageCache(packageName, packageName, versionCode,
                versionCode + ".0", "", 0, 0, false));
    }

    @Test
    public void startUpScanBringsTheCacheInLine() {
        // changed is cached at version 1 and installed at 2, same is equal in both, gone is only
        // cached, and added is only installed: this should give one insert, one delete and one
        // update, and nothing for same.
        cache("com.example.changed", 1);
        cache("com.example.same", 1);
        cache("com.example.gone", 1);
        Device.install(application, "com.example.changed", 2, false);
        Device.install(application, "com.example.same", 1, false);
        Device.install(application, "com.example.added", 1, false);

        AppPackages appPackages = start();

        assertTrue(diskRepository.operations.containsAll(Arrays.asList(
                "insert com.example.added", "delete com.example.gone", "update com.example.changed")));
        assertFalse(diskRepository.operations.contains("update com.example.same"));
        assertEquals(2, diskRepository.packages.get("com.example.changed").getVersionCode());
        assertNull(diskRepository.packages.get("com.example.gone"));
        assertEquals(2, appPackages.getRepository().getVersionCode("com.example.changed"));
        assertFalse(appPackages.getRepository().isInstalled("com.example.gone"));
        // A single "list" event: the scan notifies once, not once for each change it makes.
        assertEquals(Arrays.asList("list"), events);
    }

    @Test
    public void startUpScanFillsAnEmptyCacheInOneBatch() {
        Device.install(application, "com.example.a", 1, false);
        Device.install(application, "com.example.b", 1, false);
        // Counted after the two installs, so it includes whatever else the shadow package manager
        // already lists.
        int installed = application.getPackageManager().getInstalledPackages(0).size();

        start();

        // An empty cache is filled by one batch insert, which the store logs as "insert N", not by
        // one insert per package.
        assertEquals(Arrays.asList("insert " + installed), diskRepository.operations);
        assertEquals(installed, diskRepository.packages.size());
    }

    @Test
    public void startUpScanCleansTheCacheWhenNoneIsRead() {
        cache("com.example.a", 1);
        // A transform that returns null for every package reads nothing, so the scan cleans the
        // store. Built without start, so no list listener is registered here.
        AppPackages appPackages = new AppPackages(application, diskRepository, (packageManager, packageInfo) -> null, handlerThread);
        Device.idle(handlerThread);

        assertEquals(Arrays.asList("clean"), diskRepository.operations);
        assertTrue(diskRepository.packages.isEmpty());
        assertEquals(0, appPackages.getRepository().count(AcceptAppType.ALL, false));
        // With nothing cached, the name set is null, not an empty set.
        assertNull(appPackages.getRepository().listPackageNameSet());
    }

    @Test
    public void queryStatusComparesWithTheInstalledVersion() {
        Device.install(application, "com.example.a", 3, false);
        AppPackages appPackages = start();

        // The installed version is 3. Asking 0 or 3 gives 1312, asking 5 (above) gives 1313 and
        // asking 1 (below) gives 1314. A package that is not installed gives 1311 whatever version
        // is asked.
        assertEquals(1312, appPackages.queryStatus("com.example.a", 0));
        assertEquals(1311, appPackages.queryStatus("com.example.none", 0));
        assertEquals(1313, appPackages.queryStatus("com.example.a", 5));
        assertEquals(1314, appPackages.queryStatus("com.example.a", 1));
        assertEquals(1312, appPackages.queryStatus("com.example.a", 3));
        assertEquals(1311, appPackages.queryStatus("com.example.none", 5));
    }

    @Test
    public void repositoryAnswersFromTheCache() {
        Device.install(application, "com.example.user", 3, false);
        // Installed with FLAG_SYSTEM, so it is the only system app these two installs add.
        Device.install(application, "com.example.system", 7, true);
        PackageRepository repository = start().getRepository();
        int all = application.getPackageManager().getInstalledPackages(0).size();

        assertEquals(7, repository.get("com.example.system").getVersionCode());
        assertEquals(3, repository.getVersionCode("com.example.user"));
        assertEquals(-1, repository.getVersionCode("com.example.none"));
        assertTrue(repository.isInstalled("com.example.system"));
        assertEquals(Integer.valueOf(3), repository.listVersionCodeMap().get("com.example.user"));
        assertEquals(all, repository.listVersionCodeSet().size());
        assertTrue(repository.listPackageNameSet().contains("com.example.user"));
        assertEquals(all, repository.list(AcceptAppType.ALL, false).size());
        assertEquals(1, repository.count(AcceptAppType.SYSTEM_APP, false));
        // The user-app count leaving this app out is all minus two: the one system package and the
        // app's own package.
        assertEquals(all - 2, repository.count(AcceptAppType.USER_APP, true));
    }

    @Test
    public void repositoryIsEmptyUntilTheScanEnds() {
        Device.install(application, "com.example.a", 3, false);
        // Not idled, so the scan waits on the paused work thread and the repository has nothing
        // yet.
        AppPackages appPackages = new AppPackages(application, diskRepository, new SimplePackageInfoTransform(), handlerThread);
        PackageRepository repository = appPackages.getRepository();

        assertNull(repository.get("com.example.a"));
        assertEquals(-1, repository.getVersionCode("com.example.a"));
        assertFalse(repository.isInstalled("com.example.a"));
        assertNull(repository.listVersionCodeMap());
        assertNull(repository.listVersionCodeSet());
        assertNull(repository.listPackageNameSet());
        // Before the scan, the list queries answer null rather than empty, and count answers 0.
        assertNull(repository.list(AcceptAppType.ALL, false));
        assertEquals(0, repository.count(AcceptAppType.ALL, false));
        assertEquals(1311, appPackages.queryStatus("com.example.a", 3));

        // Once the scan has run, the same query that gave 1311 gives 1312.
        Device.idle(handlerThread);
        assertEquals(1312, appPackages.queryStatus("com.example.a", 3));
    }

    @Test
    public void installAndUninstallReachTheCacheAndListeners() {
        AppPackages appPackages = start();
        // Drops the start-up "list" event so that only the effects of the broadcasts are recorded.
        events.clear();
        // Records whether it ran on the main looper, the added flag, the name, and the record in
        // its "name:version" form.
        appPackages.registerPackageListener((added, packageName, packageCache) -> events.add(
                (Looper.myLooper() == Looper.getMainLooper() ? "main " : "other ") + added + " " + packageName + " " + packageCache));
        PackageListener unregistered = (added, packageName, packageCache) -> events.add("unregistered");
        appPackages.registerPackageListener(unregistered);
        // Unregistered at once, so "unregistered" must never show up in events.
        appPackages.unregisterPackageListener(unregistered);

        // The broadcast is sent on the main thread and the cache work is posted to the work
        // thread; idling both lets it finish.
        Device.installAndBroadcast(application, "com.example.new", 4);
        Device.idle(handlerThread);
        assertEquals(4, appPackages.getRepository().getVersionCode("com.example.new"));
        assertEquals(4, diskRepository.packages.get("com.example.new").getVersionCode());

        Device.uninstallAndBroadcast(application, "com.example.new");
        Device.idle(handlerThread);
        assertFalse(appPackages.getRepository().isInstalled("com.example.new"));
        assertNull(diskRepository.packages.get("com.example.new"));
        // For each change, the package listener runs on the main thread before the list listener;
        // a removal passes a null record.
        assertEquals(Arrays.asList("main true com.example.new com.example.new:4", "list",
                "main false com.example.new null", "list"), events);
    }
}
