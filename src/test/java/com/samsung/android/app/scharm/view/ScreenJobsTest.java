package com.samsung.android.app.scharm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.db.DbAccessor;
import com.samsung.android.app.scharm.manager.ApplicationManager;
import com.samsung.android.app.scharm.manager.SCharmBleScanner;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.scharm.parser.SCharmPedometerParser;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.SCharmMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Issue 4's jobs: the screens, each run from the launcher intent with the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private Application app;
    private FakeBand band;
    private ActivityController<SCharmMain> main;

    @Before
    public void setUp() throws Exception {
        for (Object[] f : new Object[][]{{SCharmManager.class, "mSCharmManager"},
                {SCharmBleScanner.class, "mSCharmBleManager"}, {SCharmPedometerParser.class, "mInstance"},
                {DbAccessor.class, "mDbAccessor"}, {ApplicationManager.class, "mInstance"},
                {NotificationUtil.class, "mNotificationUtil"}, {SCharmMain.class, "developermode"},
                {Class.forName("com.samsung.android.app.scharm.db.DbHelper"), "sInstance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        band = FakeBand.get().inRange();
    }

    @After
    public void tearDown() {
        SCharmManager.getInstance(app).closeBleGATT();
    }

    // ------------------------------------------------------------------ helpers

    private void await(String what, BooleanSupplier cond) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void idle(long appMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMs));
    }

    private SCharmMain launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(SCharmMain.class, launch).setup();
        return main.get();
    }

    /** A band paired before: the app starts on home and connects it. */
    private SCharmMain launchPaired() {
        SharedPreferencesUtil.saveDeviceAddr(app, FakeBand.ADDRESS);
        SharedPreferencesUtil.saveDeviceName(app, FakeBand.NAME);
        SCharmMain activity = launch();
        await("connected", () -> SCharmManager.getInstance(app).getConnectionStatus() == 2);
        idle(100);
        return activity;
    }

    private Fragment screen() {
        SCharmMain activity = main.get();
        idle(10);
        return activity.getFragmentManager().findFragmentById(R.id.fl_main);
    }

    private View view(int id) {
        return main.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View actionBarHome() {
        return main.get().getActionBar().getCustomView().findViewById(R.id.home);
    }

    /** Waits for the activity that the screen starts for a result, and returns its intent. */
    private Intent awaitStarted(Class<?> cls) {
        final Intent[] started = new Intent[1];
        await(cls.getSimpleName() + " started", () -> {
            Intent i = shadowOf(main.get()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                started[0] = i;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Runs the dialog activity the app started, lets the user act, and hands its result back. */
    private interface DialogUser {
        void act(DialogActivity dialog, AlertDialog shown);
    }

    private int runDialog(Intent intent, DialogUser user) {
        ActivityController<DialogActivity> dc = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        idle(10);
        user.act(dc.get(), (AlertDialog) ShadowDialog.getLatestDialog());
        idle(10);
        int result = shadowOf(dc.get()).getResultCode();
        if (dc.get().isFinishing()) {
            dc.pause().stop().destroy();
            shadowOf(main.get()).receiveResult(intent, result, null);
            idle(10);
        }
        return result;
    }

    /** The LED colour of the pattern frame the band last received (time 5, repeat 15, priority 1). */
    private int patternColour() {
        List<byte[]> frames = band.ledFrames();
        for (int i = frames.size() - 1; i >= 0; i--) {
            byte[] f = frames.get(i);
            if (f.length >= 5 && (f[2] & 0xFF) == 0x5F) {
                return f[3] & 0x0F;
            }
        }
        return -1;
    }

    private void pickColour(AlertDialog pattern, int colour) {
        int id = colour == 1 ? R.id.first_color_btn : colour == 2 ? R.id.second_color_btn : R.id.third_color_btn;
        pattern.findViewById(id).performClick();
        pattern.findViewById(R.id.dialog_ok_button).performClick();
    }

    // ------------------------------------------------------------------ job 1

    @Test
    public void firstRunScansConnectsChecksPatternAgreesAndPairs() {
        launch();
        assertTrue(screen() instanceof com.samsung.android.app.scharm.view.fragment.SetupBTFragment);
        assertFalse(main.get().getActionBar().isShowing());

        view(R.id.btn_scan).performClick();
        assertEquals(app.getString(R.string.btn_scanning), text(R.id.tv_btnText));

        // one band found: auto-connect, status 1, the LED pattern dialog
        Intent pattern = awaitStarted(DialogActivity.class);
        assertEquals(0, pattern.getIntExtra("Dialog", -1));
        int result = runDialog(pattern, (dialog, shown) -> {
            // the LED goes off first; the colour pattern follows 500 ms later
            assertEquals(-1, patternColour());
            idle(600);
            pickColour(shown, patternColour());
        });
        assertEquals(Activity.RESULT_OK, result);

        // terms: Finish waits for the check box
        assertTrue(screen() instanceof com.samsung.android.app.scharm.view.fragment.TermsConditionsFragment);
        assertTrue(text(R.id.tv_termsConditions).length() > 0);
        assertFalse(view(R.id.btn_finish).isEnabled());
        view(R.id.ll_agree).performClick();
        view(R.id.btn_finish).performClick();

        assertTrue(screen() instanceof com.samsung.android.app.scharm.view.fragment.HomeFragment);
        await("paired and connected", () -> SCharmManager.getInstance(app).getConnectionStatus() == 2);
        assertEquals(FakeBand.ADDRESS, SharedPreferencesUtil.loadDeviceAddress(app));
    }
}
