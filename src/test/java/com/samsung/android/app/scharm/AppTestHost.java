package com.samsung.android.app.scharm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.samsung.android.app.scharm.manager.ISCharmManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.util.PedoData;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.SCharmMain;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The setup and looper-driving steps the app's test classes share (the phone system's part). */
public final class AppTestHost {

    /** The health bridge's singletons, as "class below com.samsung.android.app.scharm", "field" pairs. */
    public static final String[] HEALTH_SINGLETONS = {"health.manager.HealthConnectivityManager", "mInstance",
            "health.parser.SHealthParser", "mInstance", "health.socket.SHealthSocket", "mInstance",
            "health.database.SHealthDbAccessor", "mInstance", "health.database.SHealthDbHelper", "mInstance",
            "health.debug.SHealthDebugManager", "mInstance"};

    private AppTestHost() {
    }

    /** Sets the band side's static singletons and the given more back to null (an int to 0). */
    public static void resetSingletons(String... more) throws Exception {
        // Entries are "class below com.samsung.android.app.scharm", "field" pairs, so each list
        // must have an even length.
        String[] band = {"manager.SCharmManager", "mSCharmManager", "manager.SCharmBleScanner", "mSCharmBleManager",
                "scharm.parser.SCharmPedometerParser", "mInstance", "db.DbAccessor", "mDbAccessor",
                "manager.ApplicationManager", "mInstance", "util.NotificationUtil", "mNotificationUtil",
                "db.DbHelper", "mInstance"};
        // The band list is cleared first, then the caller's; an empty "more" adds nothing. Static
        // singletons outlive a test, so this keeps one test's instances out of the next.
        for (String[] list : new String[][]{band, more}) {
            for (int i = 0; i < list.length; i += 2) {
                // A class or field that does not exist throws here and fails the whole reset.
                Field field = Class.forName("com.samsung.android.app.scharm." + list[i]).getDeclaredField(list[i + 1]);
                // Lets fields that are not public be written too.
                field.setAccessible(true);
                // Field.set throws for null on a primitive, so an int field gets 0. Any other
                // primitive type would still throw.
                field.set(null, field.getType() == int.class ? (Object) 0 : null);
            }
        }
    }

    /** Grants the band's permissions (and more), turns Bluetooth and location on, puts the band in range. */
    public static FakeBand phoneReady(Application app, String... morePermissions) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        // With no extra permissions this grants nothing more.
        shadowOf(app).grantPermissions(morePermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Callers get the same band object to drive, already in range.
        return FakeBand.get().inRange();
    }

    /** Runs the main looper (50 ms of app time a step, pauseMs real ms between steps) until cond holds. */
    public static void await(long pauseMs, String what, BooleanSupplier cond) {
        // The limit is 30 s of real time whatever pauseMs is, so a slow condition fails instead of
        // hanging the run.
        long deadline = System.currentTimeMillis() + 30000;
        // The condition is checked before each step, so one that already holds runs no looper at
        // all.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // This advances the paused main looper's clock by 50 ms and runs the tasks due in that
            // window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Real time passes between steps so work off the main looper can make progress. An
                // interrupt becomes unchecked so callers need not declare it.
                Thread.sleep(pauseMs);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper (5 ms of app time per real ms) until cond holds. */
    public static void await(String what, BooleanSupplier cond) {
        // A 10 ms pause per 50 ms step gives 5 ms of app time per real ms. For example, 1 s real
        // is about 100 steps and 5 s of app time.
        await(10, what, cond);
    }

    /** Runs the main looper for ms of real time. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // This is bound by await's 30 s limit, so ms at or over 30000 fails as a timeout. For
        // example, 200 ms runs about 20 steps, roughly 1 s of app time.
        await(ms + " ms", () -> System.currentTimeMillis() >= end);
    }

    /** A band paired before: its address and name saved. */
    public static void savePairedBand(Context app) {
        SharedPreferencesUtil.saveDeviceAddr(app, FakeBand.ADDRESS);
        SharedPreferencesUtil.saveDeviceName(app, FakeBand.NAME);
    }

    /** The app started from the launcher intent. */
    public static ActivityController<SCharmMain> launch(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(SCharmMain.class, launch).setup();
    }

    /** Adds each list of a completed sync to synced. */
    public static void recordSyncs(SCharmManager mgr, List<ArrayList<PedoData>> synced) {
        // Only syncCompleted records anything; the other callbacks are ignored.
        mgr.registerCallback(new ISCharmManager.HealthCallback() {
            public void syncCompleted(ArrayList<PedoData> list, long time) { synced.add(list); }
            public void syncFailed(int errorId) { }
            public void firstConnected(String deviceModel) { }
            public void connectionStatusChagned(int status, String deviceName) { }
        });
    }

    /** A band paired before: the manager finds it and connects; syncs recorded if synced is not null. */
    public static SCharmManager connectSaved(Application app, FakeBand band, List<ArrayList<PedoData>> synced) {
        savePairedBand(app);
        // The address is saved before the manager is fetched, so it has a band to look for.
        SCharmManager mgr = SCharmManager.getInstance(app);
        if (synced != null) {
            recordSyncs(mgr, synced);
        }
        // Status 2 is what these tests treat as connected.
        await("connected", () -> mgr.getConnectionStatus() == 2);
        // Drops what connecting wrote to the band, so the caller sees only its own writes.
        band.clearWritten();
        return mgr;
    }

    /** Taps the row of the home menu with the given item id. */
    public static void menu(Activity main, int id) {
        // Rows are matched by adapter item id, not position, so reordering the menu does not
        // change which id a test taps.
        ListView lv = main.findViewById(R.id.lv_menu);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (lv.getAdapter().getItemId(i) == id) {
                lv.performItemClick(null, i, id);
                // Runs the work the click posted before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no menu item " + id);
    }
}
