/*
 * Gives each test a Robolectric device and a way to build the update module as an app would, then
 * drive and observe it. setUpDevice must run before start. start puts package tracking and the
 * updater on the same work thread with the in-memory store, records list and finished events and
 * auto-update batches, then waits as it does after a check. The check callback counts its calls
 * and, at call time, returns found or throws failure, so a test can change either between checks.
 * awaitChecks drains the work and main threads, joins any running CheckUpdateThread, then drains
 * again.
 */
package me.panpf.app.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.HandlerThread;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import me.panpf.app.packages.AppPackages;
import me.panpf.app.packages.Device;
import me.panpf.app.packages.MemoryPackageDiskRepository;
import me.panpf.app.packages.SimplePackageInfoTransform;

/**
 * Builds AppPackages and AppUpdater as a caller does, with a CheckUpdateCallback that answers
 * what the test sets, and plays the device's network, battery and clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdaterFixture {
    protected Application application;
    protected HandlerThread handlerThread;
    protected MemoryDiskRepository diskRepository;
    protected AppUpdater appUpdater;
    protected final AtomicInteger checks = new AtomicInteger();
    /**
     * volatile, so values set on the test thread are seen by whichever thread runs the callback.
     */
    protected volatile List<AppUpdate> found;
    protected volatile Exception failure;
    /**
     * Copy-on-write lists can take additions from any thread while the test reads them.
     */
    protected final List<List<AppUpdate>> autoUpdates = new CopyOnWriteArrayList<>();
    protected final List<String> events = new CopyOnWriteArrayList<>();
    private TimeZone timeZone;

    protected CheckUpdateCallback checkUpdateCallback = appUpdater -> {
        checks.incrementAndGet();
        // A set failure takes priority over found, and the call has already been counted by then.
        if (failure != null) {
            throw failure;
        }
        return found;
    };

    @Before
    public void setUpDevice() {
        application = RuntimeEnvironment.getApplication();
        handlerThread = Device.workThread();
        diskRepository = new MemoryDiskRepository(application.getPackageName());
        timeZone = TimeZone.getDefault();
        // Starts each test at a local hour of 12, whatever the real time is.
        setHourOfDay(12);
    }

    @After
    public void tearDownDevice() {
        handlerThread.quit();
        // Puts back the JVM-wide default zone that setHourOfDay replaced, so it does not leak into
        // later tests.
        TimeZone.setDefault(timeZone);
    }

    protected void start() throws InterruptedException {
        AppPackages appPackages = new AppPackages(application, new MemoryPackageDiskRepository(application.getPackageName()),
                new SimplePackageInfoTransform(), handlerThread);
        appUpdater = new AppUpdater.Builder(application, appPackages, handlerThread, diskRepository, checkUpdateCallback,
                autoUpdates::add).build();
        appUpdater.registerListListener(() -> events.add("list"));
        appUpdater.registerFinishedListener(() -> events.add("finished"));
        awaitChecks();
    }

    protected static List<AppUpdate> updates(AppUpdate... appUpdates) {
        // Copied into a copy-on-write list, which several threads can read without locking.
        return new CopyOnWriteArrayList<>(Arrays.asList(appUpdates));
    }

    /**
     * Asks for a check and waits for it; gives the number of checks that reached the callback.
     */
    protected int check(boolean userManuallyTriggers) throws InterruptedException {
        appUpdater.postCheckUpdate("Test", userManuallyTriggers);
        awaitChecks();
        // The count is cumulative since setup, so tests compare it with the value before the call.
        return checks.get();
    }

    /**
     * Runs what is queued on the work and main threads, waits for every running check to end, then
     * runs what those checks queued.
     */
    protected void awaitChecks() throws InterruptedException {
        awaitChecks(handlerThread);
    }

    public static void awaitChecks(HandlerThread handlerThread) throws InterruptedException {
        Device.idle(handlerThread);
        // Only threads alive at this moment are joined, each for at most 10 seconds. A check that
        // runs longer is not waited for any further.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof CheckUpdateThread) {
                thread.join(10000);
            }
        }
        // Drained a second time to run what the finished checks queued.
        Device.idle(handlerThread);
    }

    /**
     * Sets the default time zone so that the local hour is the given one now, whatever the hour
     * the test runs at.
     */
    protected static void setHourOfDay(int hourOfDay) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Moves the hour difference into -11..12 so it names a valid GMT zone. E.g. wanting 12 at
        // UTC hour 20 gives floorMod(12-20+11, 24)=3, minus 11 is -8, so the zone is GMT-8, where
        // it is 12.
        int offset = Math.floorMod(hourOfDay - utcHour + 11, 24) - 11;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%+d", offset)));
    }

    /**
     * A connected network of the given type, or none for -1.
     */
    protected void setNetwork(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // type is a ConnectivityManager network type such as TYPE_WIFI. -1 sets no active network,
        // so the device reports none.
        shadowOf(connectivityManager).setActiveNetworkInfo(type == -1 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected void setBattery(int percent, boolean charging) {
        // Sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED receives this intent at
        // once. With a scale of 100, the level reads directly as a percent.
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
