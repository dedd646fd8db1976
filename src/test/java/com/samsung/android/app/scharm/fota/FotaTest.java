package com.samsung.android.app.scharm.fota;

import static com.samsung.android.app.scharm.AppTestHost.await;
import static com.samsung.android.app.scharm.AppTestHost.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.samsung.android.app.scharm.AppTestHost;
import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.stubs.FakeBandUpdateService;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.FotaActivity;
import com.samsung.android.app.scharm.view.activity.SCharmMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Firmware update of the band stand-in, from the About and developer screens. */
@RunWith(RobolectricTestRunner.class)
public class FotaTest {

    private Application app;
    private FakeBand band;
    private FakeBandUpdateService updates;
    /**
     * mgr and main stay null until home() runs; every test calls it before touching them.
     */
    private SCharmManager mgr;
    private ActivityController<SCharmMain> main;

    @Before
    public void setUp() throws Exception {
        // Cleared first, so that the managers built in this test belong to this test's application
        // and band rather than to one left by an earlier test.
        AppTestHost.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        band = AppTestHost.phoneReady(app);
        // 80 passes the phone battery check by default; the first test lowers it to 14 and 15 to
        // probe the limit.
        phoneBattery(80);
        // The update service is tied to this band; later assertions read its block and byte
        // counters and whether it accepted the image.
        updates = FakeBandUpdateService.of(band);
    }

    @After
    public void tearDown() {
        // Closes the manager's GATT link so the band connection does not stay open past the test.
        SCharmManager.getInstance(app).closeBleGATT();
    }

    private void phoneBattery(int level) {
        // Sticky, so a receiver registered later still gets this level at once; with scale 100 the
        // percentage equals level.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The paired band is reconnected at launch; developer mode 2 takes twelve taps on the home image. */
    private void home(boolean developer) {
        AppTestHost.savePairedBand(app);
        main = AppTestHost.launch(app);
        mgr = SCharmManager.getInstance(app);
        // The version must be known too, since About shows it and the update check compares it
        // with the latest.
        await("connected", () -> mgr.getConnectionStatus() == 2 && mgr.getDeviceVersionInfo() != null);
        for (int i = 0; developer && i < 12; i++) {
            main.get().findViewById(R.id.iv_home).performClick();
        }
        // Runs the handlers the clicks posted before the started-activity queue is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main.get()).clearNextStartedActivities(); // the launch's notification-access notice
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Taps Update and returns the dialog the battery check opens. */
    private Intent update() {
        main.get().findViewById(R.id.btn_update).performClick();
        // The check finishes only after looper steps, so the queue is peeked without consuming;
        // the next line takes the intent off it.
        await("battery check", () -> shadowOf(main.get()).peekNextStartedActivityForResult() != null);
        Intent dialog = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        return dialog;
    }

    private Intent nextStarted(Class<?> cls) {
        // Takes the oldest started activity; home() cleared the launch notice, so it is the one
        // the test expects.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** FotaActivity started the way the system would, run until it finishes. */
    private ActivityController<FotaActivity> runFota(Intent intent) {
        // setup() runs create, start and resume; the await then steps the looper until the
        // activity calls finish().
        ActivityController<FotaActivity> fota = Robolectric.buildActivity(FotaActivity.class, intent).setup();
        await("update finished", fota.get()::isFinishing);
        return fota;
    }

    @Test
    public void aboutShowsLatestVersionAndUpdateChecksPhoneAndBandBatteries() {
        home(false);
        menu(main.get(), 3);
        // The band reports C15B06 and the latest is C15B07, so Update is enabled.
        assertEquals("Latest version C15B07", text(R.id.last_version_txt));
        assertEquals("EI-AN920 ver C15B06", text(R.id.device_version_txt));
        assertTrue(main.get().findViewById(R.id.btn_update).isEnabled());

        phoneBattery(14);
        // Phone at 14 gives dialog 3; at 15 the phone passes, and a band at 29 gives dialog 4; at
        // 30 both pass and the confirm dialog 2 comes.
        assertEquals(3, update().getIntExtra("Dialog", 0));
        main.get().findViewById(R.id.btn_update).performClick(); // "checking" again stops the check
        assertEquals("Update", text(R.id.tv_update));
        phoneBattery(15);
        band.setBattery(29);
        assertEquals(4, update().getIntExtra("Dialog", 0));
        main.get().findViewById(R.id.btn_update).performClick();
        band.setBattery(30);
        Intent confirm = update();
        assertEquals(2, confirm.getIntExtra("Dialog", 0));
        // While the confirm dialog is open the button still reads as checking.
        assertEquals("Checking…", text(R.id.tv_update));

        // Confirming makes the home activity start FotaActivity with the saved band's device and
        // upgrade set to true.
        shadowOf(main.get()).receiveResult(confirm, Activity.RESULT_OK, null);
        Intent fota = nextStarted(FotaActivity.class);
        assertEquals(FakeBand.ADDRESS, ((BluetoothDevice) fota.getParcelableExtra("device")).getAddress());
        assertTrue(fota.getBooleanExtra("upgrade", false));
    }

    @Test
    public void updateSyncsStopsPedometerSendsEveryBlockAndBandComesBackWithNewVersion() {
        SharedPreferencesUtil.saveProfile(app, 175, 70, 1);
        // 300 walking plus 20 running steps, the 320 the pre-update sync must send.
        band.addSteps(300, 20, 1.8f);
        home(false);
        menu(main.get(), 3);
        Intent confirm = update();
        shadowOf(main.get()).receiveResult(confirm, Activity.RESULT_OK, null);
        Intent intent = nextStarted(FotaActivity.class);
        // Cleared so the SYNC count below covers only writes made while FotaActivity runs.
        band.clearWritten();

        ActivityController<FotaActivity> fota = runFota(intent);
        assertEquals(1, band.written(FakeBand.SYNC).size());
        assertEquals(320, band.sentSteps());
        assertEquals(0, band.profile()[0]); // pedometer stopped before the update
        // 2016-byte image and its checksum, in 240-byte blocks
        assertEquals(9, updates.blocksReceived());
        // 2016 image bytes plus one checksum byte make 2017; eight full blocks carry 1920 bytes
        // and a ninth the last 97.
        assertEquals(2017, updates.bytesReceived());
        assertTrue(updates.imageAccepted());
        ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.firmware_progress);
        assertEquals(100, bar.getProgress());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update's progress notification, id 10003, must also reach 100 before the activity
        // finishes.
        assertEquals(100, shadowOf(nm).getNotification(10003).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(Activity.RESULT_OK, shadowOf(fota.get()).getResultCode());

        // Only once the home activity gets the result do the toast and the reconnection follow;
        // destroying FotaActivity removes the notification.
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, null);
        fota.pause().stop().destroy();
        assertNull(shadowOf(nm).getNotification(10003));
        assertEquals("Your Charm has been updated.", ShadowToast.getTextOfLatestToast());
        await("new version", () -> mgr.getConnectionStatus() == 2 && "C15B07".equals(mgr.getDeviceVersionInfo()));
        await("About", () -> text(R.id.device_version_txt).equals("EI-AN920 ver C15B07"));
        // The band now reports the latest version, so Update is disabled.
        assertFalse(main.get().findViewById(R.id.btn_update).isEnabled());
    }

    @Test
    public void badStatusFromBandEndsInTryLaterDialogCancelledAndMainLinkReconnects() {
        home(false);
        menu(main.get(), 3);
        // The flash fails at the third block, so the service has received exactly three blocks
        // when the error shows.
        updates.failFlashAtBlock(3);
        Intent confirm = update();
        shadowOf(main.get()).receiveResult(confirm, Activity.RESULT_OK, null);
        Intent intent = nextStarted(FotaActivity.class);

        ActivityController<FotaActivity> fota = Robolectric.buildActivity(FotaActivity.class, intent).setup();
        FotaActivity activity = fota.get();
        await("error", () -> activity.fotaBluetoothManager.getError());
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(5, dialog.getIntExtra("Dialog", 0));
        assertEquals(3, updates.blocksReceived());
        // Confirming the try-later dialog 5 finishes FotaActivity with RESULT_CANCELED.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        fota.pause().stop().destroy();
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // After a cancelled update the main link first drops, then reconnects, and the band keeps
        // C15B06.
        await("dropped", () -> mgr.getConnectionStatus() != 2);
        await("reconnected", () -> mgr.getConnectionStatus() == 2);
        assertTrue(band.isLinked());
        assertEquals("C15B06", band.firmwareVersion());
    }

    @Test
    public void developerDowngradeSendsAssetAndSelectSendsDownloadImage() throws IOException {
        // The band is newer than the latest C15B07, so the developer item 7 starts a downgrade
        // (upgrade false) that leaves the band at C15B07.
        band.setFirmwareVersion("C15B08");
        home(true);
        menu(main.get(), 7);
        Intent down = nextStarted(FotaActivity.class);
        assertFalse(down.getBooleanExtra("upgrade", true));
        runFota(down).pause().stop().destroy();
        assertEquals("C15B07", band.firmwareVersion());

        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        byte[] image = new byte[500];
        System.arraycopy("EI-AN920".getBytes(), 0, image, 0, 8);
        image[8] = (byte) 0xC1;
        image[9] = 0x5B;
        image[10] = 0x05;
        // Bytes 11 and 12 hold 0xE5 and 0x01, low byte first, giving the 0x1E5 = 485 of the
        // comment below, which is 500 minus 15; the version bytes' hex digits match the file name
        // the band ends up reporting.
        image[11] = (byte) (500 - 15);
        image[12] = 1; // payload length 0x1E5
        try (FileOutputStream out = new FileOutputStream(new File(dir, "C15B05.img"))) {
            out.write(image);
        }
        // A dotted name and a non-.img file sit beside the image, so the picker's count of one
        // shows both are left out.
        new File(dir, ".old.img").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        // The downgrade restarts the band's link, so the test waits for reconnection before
        // opening item 11.
        await("reconnected", () -> mgr.getConnectionStatus() == 2);
        menu(main.get(), 11);
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, pick.getListView().getAdapter().getCount());
        shadowOf(pick).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent select = nextStarted(FotaActivity.class);
        assertEquals(new File(dir, "C15B05.img").getAbsolutePath(), select.getStringExtra("select"));
        runFota(select).pause().stop().destroy();
        // 500 file bytes plus a checksum byte; two full 240-byte blocks carry 480 and a third the
        // last 21.
        assertEquals(3, updates.blocksReceived()); // 501 bytes
        assertEquals("C15B05", band.firmwareVersion());
    }
}
