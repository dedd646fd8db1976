package com.samsung.android.app.scharm.view.fragment;

import static com.samsung.android.app.scharm.AppTestHost.await;
import static com.samsung.android.app.scharm.AppTestHost.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.scharm.AppTestHost;
import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.health.manager.HealthConnectivityManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.service.SCharmService;
import com.sec.android.app.shealth.HealthAppStandIn;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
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

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** The developer screens, reached from the start (SCharmMain) with the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

    /**
     * Application shared with the singletons that are reset in setUp.
     */
    private Application app;
    private FakeBand band;
    private ActivityController<SCharmMain> main;
    private HealthAppStandIn health;

    @Before
    public void setUp() throws Exception {
        // Singletons outlive a single test, so they are reset here to keep connection and session
        // state from one test out of the next.
        AppTestHost.resetSingletons(AppTestHost.HEALTH_SINGLETONS);
        app = RuntimeEnvironment.getApplication();
        band = AppTestHost.phoneReady(app);
    }

    @After
    public void tearDown() {
        SCharmManager.getInstance(app).closeBleGATT();
        if (health != null) {
            health.close();
        }
    }

    /** The paired band is reconnected at launch; twelve taps on the home image open developer mode 2. */
    private void homeInDeveloperMode() {
        AppTestHost.savePairedBand(app);
        main = AppTestHost.launch(app);
        // The label treats status 2 as connected; the developer taps are only made once that
        // holds.
        await("connected", () -> SCharmManager.getInstance(app).getConnectionStatus() == 2);
        for (int i = 0; i < 12; i++) {
            main.get().findViewById(R.id.iv_home).performClick();
        }
        // Runs the work the clicks posted to the main looper, so the developer menu is ready
        // before the test uses it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Text of the result view; the operation screen appends one line per reply, so the text grows
     * with each command.
     */
    private String result() {
        return ((TextView) main.get().findViewById(R.id.tv_result)).getText().toString();
    }

    @Test
    public void operationTestSendsCommandsToBandAndShowsDecodedReplies() {
        // The sensor values are chosen so each one needs all 16 bits in two's complement: -2 is
        // FFFE, -30000 is 65536-30000=35536=8AD0, and 1000 is 03E8.
        band.setFirmwareVersion("C15B06").setRssi(200).setSensor(-2, -30000, 1000);
        homeInDeveloperMode();
        menu(main.get(), 6);
        main.get().findViewById(R.id.btn_fw_version).performClick();
        await("fw", () -> result().contains("FW_VERSION"));
        main.get().findViewById(R.id.btn_bd_addr).performClick();
        await("address", () -> result().contains("BD_ADDRESS"));
        main.get().findViewById(R.id.btn_sensor_raw).performClick();
        await("sensor", () -> result().contains("SENSOR_RAW_DATA"));
        main.get().findViewById(R.id.btn_rssi).performClick();
        await("rssi", () -> result().contains("RSSI"));
        main.get().findViewById(R.id.btn_write_bd_addr).performClick();
        // The write-address button opens a dialog whose content view is the EditText for the new
        // address.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("A1B2C3D4E5F6");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("write", () -> result().contains("Write BD Address"));
        // All five replies are present, in the order the buttons were clicked.
        assertEquals("FW_VERSION : C15B06\nBD_ADDRESS : C4:A1:5B:20:15:0E:\n"
                + "SENSOR_RAW_DATA :  x = -2  y = -30000  z = 1000\n                     hex : FFFE8AD003E8\n"
                + "RSSI : 200\nWrite BD Address Success !\n", result());
        // The address typed as A1B2C3D4E5F6 reaches the band with its six bytes in reverse order.
        assertEquals("F6E5D4C3B2A1", ConvertUtils.byteArrayToHexString(band.rawAddress()));
    }

    /** The health app pushes the user's profile in a SYNC_DATA request on the band's session. */
    private void healthAppSendsProfile() throws Exception {
        // The request holds three units: the SYNC_DATA action, the sender's device info, and
        // profile entries for name, height and gender.
        JSONArray units = new JSONArray()
                .put(new JSONObject().put("message_info", new JSONArray().put(new JSONObject().put("action", "SYNC_DATA"))))
                .put(new JSONObject().put("device_info", new JSONArray().put(new JSONObject().put("device", "shealth")
                        .put("device_type", 0).put("version", 5).put("last_sync_time", 0))))
                .put(new JSONObject().put("com.samsung.health.user_profile", new JSONArray()
                        .put(new JSONObject().put("key", "name").put("text_value", "Kim"))
                        .put(new JSONObject().put("key", "height").put("float_value", 170.5))
                        .put(new JSONObject().put("key", "gender").put("text_value", "F"))));
        // The JSON body is gzipped and then Base64-encoded without line breaks, and sent as the
        // DATA body of the message.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zip)) {
            out.write(new JSONObject().put("body", units).toString().getBytes(StandardCharsets.UTF_8));
        }
        String body = Base64.encodeToString(zip.toByteArray(), Base64.NO_WRAP);
        await("device session", () -> health.session(FakeBand.ADDRESS) != null);
        health.awaitSession(FakeBand.ADDRESS).sendMessage(451, health.message("REQUEST", 7,
                "com.samsung.scharm.app.shealth.wearable.syncmanager", "phone", "band", 5.03, "DATA", body));
    }

    /**
     * Opens the debug-sync dialog, types the requested count, confirms, and runs the posted work.
     */
    private void debugSync(String count) {
        shadowOf(main.get()).clickMenuItem(R.id.menu_debugSync);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(count);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    @Test
    public void healthDebugScreenShowsProfileSyncedRowsByDateExportsAndClearsDb() throws Exception {
        health = HealthAppStandIn.install(app);
        homeInDeveloperMode();
        Robolectric.buildService(SCharmService.class, shadowOf(app).getNextStartedService()).create();
        healthAppSendsProfile();
        // The profile counts as received once its name is saved in the shealth_debug preferences.
        await("profile", () -> "Kim".equals(app.getSharedPreferences("shealth_debug", 0).getString("name", null)));
        menu(main.get(), 8);
        assertEquals("Kim", text(R.id.tv_name));
        assertEquals("170.5", text(R.id.tv_height));
        assertEquals("F", text(R.id.tv_gender));
        ListView rows = main.get().findViewById(R.id.lv_dbData);
        // No synced rows exist before the first debug sync.
        assertEquals(0, rows.getAdapter().getCount());

        debugSync("");      // no number: nothing starts
        debugSync("0");     // out of range: refused
        debugSync("2017");
        // Only two toasts appear: the empty input shows none, while "0" and "2017" each show
        // "Invalid Value".
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Invalid Value", ShadowToast.getTextOfLatestToast());
        debugSync("5");
        await("rows", () -> rows.getAdapter().getCount() == 5);
        // 5 rows at 34 steps each give 5 × 34 = 170.
        assertEquals("170", text(R.id.tv_dbResultStep)); // 17 walk + 17 run steps per packet entry
        await("sync finished", () -> "Sync data finished".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowAlertDialog.getLatestDialog().isShowing()); // the step dialog closed

        // Leaving and reopening the screen rebuilds the list and the date spinner from the stored
        // rows.
        main.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        menu(main.get(), 8);
        ListView dayRows = main.get().findViewById(R.id.lv_dbData);
        Spinner spinner = main.get().findViewById(R.id.spinner);
        int listed = 0;
        // Position 0 is skipped; every later position is a date, and each row listed for it must
        // carry that date.
        for (int p = 1; p < spinner.getAdapter().getCount(); p++) {
            spinner.setSelection(p);
            shadowOf(Looper.getMainLooper()).idle();
            // Dashes in the spinner's date become spaces so that it matches the start of each
            // row's time text.
            String day = ((String) spinner.getAdapter().getItem(p)).replace('-', ' ');
            for (int i = 0; i < dayRows.getAdapter().getCount(); i++) {
                assertTrue(((SHealthDebugFragment.DbData) dayRows.getAdapter().getItem(i)).getTime().startsWith(day));
            }
            // The step total shown for a day is 34 times that day's row count; for example, 2 rows
            // give 68.
            assertEquals(34 * dayRows.getAdapter().getCount() + "", text(R.id.tv_dbResultStep));
            listed += dayRows.getAdapter().getCount();
        }
        // Adding up the rows listed for each date gives the 5 synced rows, so every row appears
        // under exactly one date.
        assertEquals(5, listed);

        shadowOf(main.get()).clickMenuItem(R.id.menu_exportDb);
        await("export", () -> "Database export finished".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one file is exported, and it is the same size as the app's scharm_health.db.
        File[] exported = new File(Environment.getExternalStorageDirectory(), "Log/SamsungCharm/db").listFiles();
        assertEquals(1, exported.length);
        assertEquals(app.getDatabasePath("scharm_health.db").length(), exported[0].length());

        // After clearing, the list is empty, the no-data text shows, and the spinner keeps only
        // its first entry.
        main.get().findViewById(R.id.btn_clearDb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, dayRows.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.tv_noData).getVisibility());
        assertEquals(1, spinner.getAdapter().getCount());
    }

    @Test
    public void debugSyncAfterTheHealthAppClosedTheIdleSessionEndsWithTheDialogClosed() throws Exception {
        health = HealthAppStandIn.install(app);
        homeInDeveloperMode();
        Robolectric.buildService(SCharmService.class, shadowOf(app).getNextStartedService()).create();
        await("device session", () -> health.session(FakeBand.ADDRESS) != null);
        menu(main.get(), 8);
        // The label expects the session to close after 30 s idle; the test waits until the
        // connectivity manager no longer holds a session id.
        await("session closed after 30 s idle", () -> HealthConnectivityManager.getInstance(app).getDeviceSessionId() == null);
        debugSync("5");
        // With no session, the sync ends with a time-out toast instead of finishing.
        await("time out", () -> "Fail to send data - Time out".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void resetAllClearsSettingsDisconnectsAndClosesTheApp() {
        homeInDeveloperMode();
        // The shared_prefs directory sits beside the files directory; it must hold files before
        // the reset for the final check to mean anything.
        File prefs = new File(app.getFilesDir().getParent(), "shared_prefs");
        assertTrue(prefs.list().length > 0);
        menu(main.get(), 5);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the reset dialog deletes every preference file, so the saved device address
        // loads as "NULL".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.list().length);
        assertEquals("NULL", SharedPreferencesUtil.loadDeviceAddress(app));
        assertEquals(0, SCharmManager.getInstance(app).getConnectionStatus());
        assertTrue(main.get().isFinishing());
        // Unlinking reaches the band asynchronously, so the test polls for it rather than
        // asserting at once.
        await("band unlinked", () -> !band.isLinked());
    }
}
