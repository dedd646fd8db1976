package com.samsung.android.app.scharm.fota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ProgressBar;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.db.DbAccessor;
import com.samsung.android.app.scharm.manager.ApplicationManager;
import com.samsung.android.app.scharm.manager.SCharmBleScanner;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.scharm.parser.SCharmPedometerParser;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.stubs.FakeBandUpdateService;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.FotaActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Issue 6's jobs: the firmware update of the band stand-in over the update GATT link. */
@RunWith(RobolectricTestRunner.class)
public class FotaTest {

    private Application app;
    private FakeBand band;
    private FakeBandUpdateService updates;
    private SCharmManager mgr;

    @Before
    public void setUp() throws Exception {
        for (Object[] f : new Object[][]{{SCharmManager.class, "mSCharmManager"},
                {SCharmBleScanner.class, "mSCharmBleManager"}, {SCharmPedometerParser.class, "mInstance"},
                {DbAccessor.class, "mDbAccessor"}, {ApplicationManager.class, "mInstance"},
                {Class.forName("com.samsung.android.app.scharm.db.DbHelper"), "sInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        org.robolectric.shadows.ShadowLog.stream = System.out; org.robolectric.shadows.ShadowBuild.setType("eng");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        band = FakeBand.get().inRange();
        updates = FakeBandUpdateService.of(band);
    }

    @After
    public void tearDown() {
        if (mgr != null) {
            mgr.closeBleGATT();
        }
    }

    /** Runs the main looper (5 ms of app time per real ms) until cond holds. */
    private void await(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A paired band: the manager scans, finds it and runs the connect sequence. */
    private void connected() {
        SharedPreferencesUtil.saveDeviceAddr(app, FakeBand.ADDRESS);
        SharedPreferencesUtil.saveDeviceName(app, FakeBand.NAME);
        mgr = SCharmManager.getInstance(app);
        await("connected", () -> mgr.getConnectionStatus() == 2);
        band.clearWritten();
    }

    private ActivityController<FotaActivity> startFota(boolean upgrade, String select) {
        Intent intent = new Intent(app, FotaActivity.class).putExtra("device", mgr.getMyDevice()).putExtra("upgrade", upgrade);
        if (select != null) {
            intent.putExtra("select", select);
        }
        return Robolectric.buildActivity(FotaActivity.class, intent).setup();
    }

    @Test
    public void updateSyncsStopsPedometerSendsEveryBlockAndBandRebootsWithNewVersion() {
        SharedPreferencesUtil.saveProfile(app, 175, 70, 1);
        connected();
        band.addSteps(300, 20, 1.8f);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        ActivityController<FotaActivity> fota = startFota(true, null);
        FotaActivity activity = fota.get();
        assertNotNull(shadowOf(nm).getNotification(10003));
        await("update finished", activity::isFinishing);

        assertEquals(1, band.written(FakeBand.SYNC).size());
        assertEquals(320, band.sentSteps());
        assertEquals(0, band.profile()[0]); // pedometer stopped
        assertTrue(activity.fotaBluetoothManager.isSendRebootSignal());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // 2016-byte image + checksum in 240-byte blocks
        assertEquals(9, updates.blocksReceived());
        assertEquals(2017, updates.bytesReceived());
        assertTrue(updates.imageAccepted());
        ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.firmware_progress);
        assertEquals(100, bar.getProgress());
        Notification n = shadowOf(nm).getNotification(10003);
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("C15B07", band.firmwareVersion());

        fota.pause().stop().destroy();
        await("reconnected", () -> mgr.getConnectionStatus() == 2);
        assertEquals("C15B07", mgr.getDeviceVersionInfo());
    }

    @Test
    public void badStatusFromBandEndsInTryLaterDialogCancelledAndMainLinkReconnects() {
        connected();
        updates.failFlashAtBlock(3);

        ActivityController<FotaActivity> fota = startFota(true, null);
        FotaActivity activity = fota.get();
        await("error dialog", () -> activity.fotaBluetoothManager.getError());
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(5, dialog.getIntExtra("Dialog", 0));
        assertEquals(3, updates.blocksReceived());

        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        fota.pause().stop().destroy();
        await("reconnected", () -> mgr.getConnectionStatus() == 2);
        assertEquals("C15B06", band.firmwareVersion());
    }
}
