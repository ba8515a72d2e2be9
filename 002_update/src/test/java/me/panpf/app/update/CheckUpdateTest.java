/*
 * Tests the check pipeline. A check's result replaces the stored list, and gates stop checks.
 * HourOfDayLimit spans are tested, as are concurrent requests, failures, and the retry once the
 * network is back. check returns the running count of checks that ran, and check(false) is the
 * automatic kind that battery and quiet hours also stop.
 */
package me.panpf.app.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import me.panpf.app.packages.Device;

public class CheckUpdateTest extends UpdaterFixture {

    @Test
    public void checkReplacesTheStoredListAndTellsTheListeners() throws InterruptedException {
        start();
        // Stored before the check, so the test can see the check replace it rather than add to it.
        diskRepository.insert(updates(new SimpleAppUpdate("com.example.old", false, 1, 2)));
        found = updates(new SimpleAppUpdate("com.example.a", false, 1, 2));
        long before = System.currentTimeMillis();

        check(true);

        assertEquals(found, appUpdater.getRepository().listAll());
        assertTrue(appUpdater.getPreferences().getLastCheckUpdateMillis() >= before);
        // One check gives two "list" events followed by "finished".
        assertEquals(Arrays.asList("list", "list", "finished"), events);
    }

    @Test
    public void gatesStopTheChecksTheyGuard() throws InterruptedException {
        start();
        appUpdater.getPreferences().setDisabled(true, "Test");
        assertEquals(0, check(true));
        appUpdater.getPreferences().setDisabled(false, null);

        // -1 leaves no network, which stops even a manual check.
        setNetwork(-1);
        assertEquals(0, check(true));
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        // Low battery stops automatic checks alone: unplugged at 40% or below, charging at 20%.
        setBattery(40, false);
        // Unplugged at 40%, the automatic check does not run (the count stays 0) but the manual
        // one does (1). Charging at 20% still blocks it (1), and at 30% it runs (2).
        assertEquals(0, check(false));
        assertEquals(1, check(true));
        setBattery(20, true);
        assertEquals(1, check(false));
        setBattery(30, true);
        assertEquals(2, check(false));

        // Quiet hours stop automatic checks alone.
        setHourOfDay(2);
        // Hour 2 falls in quiet hours, so the automatic check does not run (2) but the manual one
        // does (3).
        assertEquals(2, check(false));
        assertEquals(3, check(true));
    }

    @Test
    public void quietHoursFollowTheSpanOfEachLimit() {
        // The start hour is included and the end hour is not; a start above the end wraps past
        // midnight, and equal start and end cover just that one hour.
        HourOfDayLimit overMidnight = new HourOfDayLimit(23, 7);
        assertTrue(overMidnight.contains(23) && overMidnight.contains(0) && overMidnight.contains(6));
        assertFalse(overMidnight.contains(7) || overMidnight.contains(22));
        HourOfDayLimit withinTheDay = new HourOfDayLimit(1, 12);
        assertTrue(withinTheDay.contains(1) && withinTheDay.contains(11));
        assertFalse(withinTheDay.contains(12) || withinTheDay.contains(0));
        HourOfDayLimit oneHour = new HourOfDayLimit(5, 5);
        assertTrue(oneHour.contains(5));
        assertFalse(oneHour.contains(4) || oneHour.contains(6));

        long halfPastEleven = new GregorianCalendar(2026, Calendar.JANUARY, 1, 23, 30).getTimeInMillis();
        // true when any limit in the array holds the hour of the given time; 23:30 falls only in
        // overMidnight.
        assertTrue(HourOfDayLimit.in(halfPastEleven, new HourOfDayLimit[]{withinTheDay, overMidnight}));
        assertFalse(HourOfDayLimit.in(halfPastEleven, new HourOfDayLimit[]{withinTheDay}));
    }

    @Test
    public void aCheckAskedForWhileOneRunsGivesOneMorePass() throws InterruptedException {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Blocks on release, so the second and third requests arrive while the first check is
        // still running.
        checkUpdateCallback = appUpdater -> {
            checks.incrementAndGet();
            entered.countDown();
            release.await();
            return found;
        };
        start();

        appUpdater.postCheckUpdate("Test", true);
        Device.idle(handlerThread);
        entered.await();
        appUpdater.postCheckUpdate("Test", true);
        appUpdater.postCheckUpdate("Test", true);
        Device.idle(handlerThread);
        release.countDown();
        awaitChecks();

        // The two requests made during the running check merge into one more pass: 2 checks, not
        // 3.
        assertEquals(2, checks.get());
    }

    @Test
    public void checksAskedForTogetherNeverRunAtOnce() throws InterruptedException {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostAtOnce = new AtomicInteger();
        checkUpdateCallback = appUpdater -> {
            // Keeps the most checks ever seen running at once; the sleep widens the window in
            // which two could overlap.
            mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
            Thread.sleep(20);
            running.decrementAndGet();
            return found;
        };
        start();

        for (int i = 0; i < 10; i++) {
            appUpdater.postCheckUpdate("Test", true);
            appUpdater.postCheckUpdate("Test", true);
            awaitChecks();
        }

        assertEquals(1, mostAtOnce.get());
    }

    @Test
    public void aFailedCheckKeepsTheListAndANullResultEmptiesIt() throws InterruptedException {
        start();
        found = updates(new SimpleAppUpdate("com.example.a", false, 1, 2));
        check(true);
        long lastCheck = appUpdater.getPreferences().getLastCheckUpdateMillis();
        events.clear();

        // A failed check keeps the stored list and the last check time, and sends only "finished".
        failure = new Exception("Test");
        check(true);
        assertEquals(found, appUpdater.getRepository().listAll());
        assertEquals(lastCheck, appUpdater.getPreferences().getLastCheckUpdateMillis());
        assertEquals(Arrays.asList("finished"), events);

        failure = null;
        // A successful check that returns null empties the stored list.
        found = null;
        check(true);
        assertEquals(0, appUpdater.getRepository().countAll());
    }

    @Test
    public void aCheckFailedForWantOfNetworkRunsAgainOnceTheNetworkIsBack() throws InterruptedException {
        start();
        // This check is stopped for want of a network. The first connectivity broadcast runs it
        // once, and a second broadcast runs nothing more, since no failed check is waiting.
        setNetwork(-1);
        check(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);

        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitChecks();
        assertEquals(1, checks.get());
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitChecks();
        assertEquals(1, checks.get());
    }
}
