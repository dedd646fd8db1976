/*
 * Runs SCharmMain from its launcher intent with a FakeBand and walks the setup, home,
 * notifications, connections, about, smart-lock and back-key screens as a user would. await polls
 * a condition with 5 real ms between steps, and idle advances app time. screen(), view() and
 * text() let pending work run before reading the current fragment or a view. Dialogs are separate
 * DialogActivity starts: awaitDialog picks the started intent of a given type, and runDialog
 * builds that activity, lets a lambda act on its AlertDialog and delivers the result back to the
 * main activity. patternColour reads the LED colour the band last received, so a test can answer
 * the pattern dialog rightly or wrongly.
 */
package com.samsung.android.app.scharm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.samsung.android.app.scharm.AppTestHost;
import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.service.SCharmService;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.SCharmMain;
import com.samsung.android.app.scharm.view.fragment.AboutSChamrFragment;
import com.samsung.android.app.scharm.view.fragment.ConnectionsFragment;
import com.samsung.android.app.scharm.view.fragment.HomeFragment;
import com.samsung.android.app.scharm.view.fragment.NotificationsAppListFragment;
import com.samsung.android.app.scharm.view.fragment.NotificationsFragment;
import com.samsung.android.app.scharm.view.fragment.SetupBTFragment;
import com.samsung.android.app.scharm.view.fragment.SmartLockFragment;
import com.samsung.android.app.scharm.view.fragment.TermsConditionsFragment;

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

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The screens, each run from the launcher intent with the band stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    private Application app;
    private FakeBand band;
    private ActivityController<SCharmMain> main;

    @Before
    public void setUp() throws Exception {
        // The named static field of SCharmMain is reset as well, so its value does not carry
        // between tests.
        AppTestHost.resetSingletons("view.activity.SCharmMain", "developermode");
        app = RuntimeEnvironment.getApplication();
        band = AppTestHost.phoneReady(app);
    }

    @After
    public void tearDown() {
        // Closes the GATT link through the manager instance so that no link outlives the test.
        SCharmManager.getInstance(app).closeBleGATT();
    }

    // ------------------------------------------------------------------ helpers

    /** Runs the main looper, 5 real ms between steps, until cond holds. */
    private void await(String what, BooleanSupplier cond) {
        AppTestHost.await(5, what, cond);
    }

    private void idle(long appMs) {
        // Advances the main looper's clock by appMs and runs the tasks due in that span; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(appMs));
    }

    private SCharmMain launch() {
        main = AppTestHost.launch(app);
        return main.get();
    }

    /** A band paired before: the app starts on home and connects it. */
    private SCharmMain launchPaired() {
        // The band is saved as paired before launch, so the app opens on home and connects. The
        // extra 100 ms lets home show the new status.
        AppTestHost.savePairedBand(app);
        SCharmMain activity = launch();
        await("connected", () -> SCharmManager.getInstance(app).getConnectionStatus() == 2);
        idle(100);
        return activity;
    }

    private Fragment screen() {
        SCharmMain activity = main.get();
        // 10 ms of app time lets fragment transactions commit before the fragment in fl_main is
        // read.
        idle(10);
        return activity.getFragmentManager().findFragmentById(R.id.fl_main);
    }

    private View view(int id) {
        // Runs pending main-thread tasks so the view reflects the latest state.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View actionBarHome() {
        // The home button sits in the action bar's custom view, not in a menu item.
        return main.get().getActionBar().getCustomView().findViewById(R.id.home);
    }

    /** Waits until the app starts DialogActivity of the given type, and returns its intent. */
    private Intent awaitDialog(int type) {
        // The one-element array lets the lambda store the match it finds.
        final Intent[] started = new Intent[1];
        await("dialog " + type, () -> {
            // Each poll takes one started activity off the queue. Starts that are not the wanted
            // dialog type are discarded and are no longer there for later checks.
            Intent i = shadowOf(main.get()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(DialogActivity.class.getName())
                    && i.getIntExtra("Dialog", -1) == type) {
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
        // setup() runs create, start and resume, which shows the AlertDialog read on the next
        // line.
        ActivityController<DialogActivity> dc = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        idle(10);
        user.act(dc.get(), (AlertDialog) ShadowDialog.getLatestDialog());
        // a device hands back the result as it was at finish(); a later setResult reaches no caller
        if (!dc.get().isFinishing()) {
            idle(10);
        }
        // The result code is read once the dialog has finished, or after 10 ms more when it has
        // not.
        int result = shadowOf(dc.get()).getResultCode();
        // Only a finished dialog is torn down and its result handed to the main activity. An open
        // dialog is left as it is, but its current result code is still returned.
        if (dc.get().isFinishing()) {
            dc.pause().stop().destroy();
            shadowOf(main.get()).receiveResult(intent, result, null);
            idle(10);
        }
        return result;
    }

    /** The LED colour of the pattern frame the band last received (time 5, repeat 15, priority 1). */
    private int patternColour() {
        // Searches newest first for a frame of at least 5 bytes with 0x5F in byte 2, and returns
        // the low four bits of byte 3. For example, byte 3 = 0x11 gives colour 1. Returns -1 when
        // no such frame has been sent.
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
        // Colours 1 and 2 map to the first and second buttons; any other value, 3 included, maps
        // to the third. OK then submits the choice.
        int id = colour == 1 ? R.id.first_color_btn : colour == 2 ? R.id.second_color_btn : R.id.third_color_btn;
        pattern.findViewById(id).performClick();
        pattern.findViewById(R.id.dialog_ok_button).performClick();
    }

    private SCharmManager mgr() {
        return SCharmManager.getInstance(app);
    }

    /** Taps the row of an adapter view whose item id (the menu id) or item matches. */
    private void clickRow(int listId, java.util.function.IntPredicate match) {
        // view() lets pending work finish before the adapter is read.
        AdapterView<?> list = (AdapterView<?>) view(listId);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        for (int pos = 0; pos < adapter.getCount(); pos++) {
            if (match.test(pos)) {
                // performItemClick passes the row's view, position and item id, as a real tap
                // does. Only the first matching row is tapped.
                list.performItemClick(adapter.getView(pos, null, list), pos, adapter.getItemId(pos));
                idle(10);
                return;
            }
        }
        // Reached only when no row matched, so the test fails here.
        fail("no such row");
    }

    private void clickMenu(int menuId) {
        ListAdapter adapter = (ListAdapter) ((AdapterView<?>) view(R.id.lv_menu)).getAdapter();
        // Home menu rows carry their menu id as the item id, so rows are found by id rather than
        // by position.
        clickRow(R.id.lv_menu, pos -> adapter.getItemId(pos) == menuId);
    }

    private void clearStarted() {
        // Drains the started-activity queue so that a later getNextStartedActivity sees only new
        // starts.
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
        }
    }

    private void back() {
        main.get().onBackPressed();
        idle(10);
    }

    // -------------------------------------------------------- first run

    @Test
    public void firstRunScansConnectsChecksPatternAgreesAndPairs() {
        launch();
        // A first run opens the setup fragment with the action bar hidden.
        assertTrue(screen() instanceof SetupBTFragment);
        assertFalse(main.get().getActionBar().isShowing());

        view(R.id.btn_scan).performClick();
        // While the scan runs, the button label reads scanning.
        assertEquals(app.getString(R.string.btn_scanning), text(R.id.tv_btnText));

        // one band found: auto-connect, status 1, the LED pattern dialog
        Intent pattern = awaitDialog(0);
        int result = runDialog(pattern, (dialog, shown) -> {
            // the LED goes off first; the colour pattern follows 500 ms later
            assertEquals(-1, patternColour());
            // Waiting 600 ms lets the pattern frame arrive; answering with its colour is the
            // correct choice.
            idle(600);
            pickColour(shown, patternColour());
        });
        // The dialog finishes with RESULT_OK, and the main activity moves on to the terms.
        assertEquals(Activity.RESULT_OK, result);

        // terms: Finish waits for the check box
        assertTrue(screen() instanceof TermsConditionsFragment);
        assertTrue(text(R.id.tv_termsConditions).length() > 0);
        assertFalse(view(R.id.btn_finish).isEnabled());
        // Tapping the agree row checks the box and enables Finish.
        view(R.id.ll_agree).performClick();
        view(R.id.btn_finish).performClick();

        assertTrue(screen() instanceof HomeFragment);
        await("paired and connected", () -> SCharmManager.getInstance(app).getConnectionStatus() == 2);
        // The band's address is saved once Finish is tapped.
        assertEquals(FakeBand.ADDRESS, SharedPreferencesUtil.loadDeviceAddress(app));
    }

    @Test
    public void wrongColourOrPatternTimeoutShowsToastAndReadyPageWithoutPairing() {
        launch();
        // The upper-cased ready-page title is expected on the scan button after a failed pattern
        // check.
        String ready = app.getString(R.string.setup_widzard_pattern_dialog_title, app.getString(R.string.samsung_charm))
                .toUpperCase();
        // Runs twice, first with a wrong colour and then with no answer; each round expects its
        // own toast.
        for (int toast : new int[]{R.string.setup_widzard_pattern_missmatch_toast, R.string.setup_widzard_pattern_timeout_toast}) {
            view(R.id.btn_scan).performClick();
            runDialog(awaitDialog(0), (dialog, shown) -> {
                idle(600);
                if (toast == R.string.setup_widzard_pattern_missmatch_toast) {
                    // Picks 2 when the pattern is 1 and 1 otherwise, so the choice always differs
                    // from the pattern.
                    pickColour(shown, patternColour() == 1 ? 2 : 1);
                } else {
                    // Runs one task at a time until the dialog's own timeout finishes it, so app
                    // time goes no further than needed.
                    while (!dialog.isFinishing()) {
                        shadowOf(Looper.getMainLooper()).runOneTask();
                    }
                }
            });
            // Both toast strings are formatted with the product name and the same second argument.
            assertEquals(app.getString(toast, app.getString(R.string.samsung_charm), "150E"), ShadowToast.getTextOfLatestToast());
            assertEquals(ready, text(R.id.tv_btnText));
            assertTrue(screen() instanceof SetupBTFragment);
            // The band ends disconnected and unlinked, and the saved address reads back as NULL.
            await("disconnected", () -> mgr().getConnectionStatus() == 0 && !band.isLinked());
            assertEquals("NULL", SharedPreferencesUtil.loadDeviceAddress(app));
        }
    }

    @Test
    public void locationPermissionDeniedAtTheScanFinishesSetup() {
        // Location is denied before launch, so tapping scan asks for ACCESS_FINE_LOCATION.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        view(R.id.btn_scan).performClick();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        // A denied answer makes the main activity finish. The band is still unlinked 1 s later, so
        // no scan connected it.
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(main.get().isFinishing());
        idle(1000);
        assertFalse(band.isLinked());
    }

    // ------------------------------------------------------------- home

    @Test
    public void homeShowsStatusAndBatteryConnectsAndLeadsToEachRow() {
        launchPaired();
        assertTrue(screen() instanceof HomeFragment);
        assertEquals(app.getString(R.string.connected), text(R.id.tv_connectionStatus));
        // The band's initial level, 80 in BandLinkTest, shows as the battery_4 image.
        assertEquals(R.drawable.sc_img_battery_4,
                shadowOf(((ImageView) view(R.id.iv_battery)).getDrawable()).getCreatedFromResId());
        // Four menu rows before developer mode.
        assertEquals(4, ((AdapterView<?>) view(R.id.lv_menu)).getAdapter().getCount());

        // Cleared so the manual's start is the next activity read.
        clearStarted();
        clickMenu(4); // user manual
        // Menu id 4 starts an activity whose data string contains m-manual.
        assertTrue(shadowOf(main.get()).getNextStartedActivity().getDataString().contains("m-manual"));
        clickMenu(0); // the health app is not installed: the install dialog
        awaitDialog(9);
        clickMenu(1);
        assertTrue(screen() instanceof NotificationsFragment);
        back();
        clickMenu(3);
        assertTrue(screen() instanceof AboutSChamrFragment);
        back();

        // the twelfth tap on the picture adds the developer rows
        for (int i = 0; i < 11; i++) {
            view(R.id.iv_home).performClick();
        }
        // After 11 taps the list is unchanged; the 12th tap adds rows.
        assertEquals(4, ((AdapterView<?>) view(R.id.lv_menu)).getAdapter().getCount());
        view(R.id.iv_home).performClick();
        assertTrue(((AdapterView<?>) view(R.id.lv_menu)).getAdapter().getCount() > 4);

        // a lost link: "not connected" and CONNECT; CONNECT reconnects
        band.dropLink();
        await("disconnected", () -> mgr().getConnectionStatus() == 0);
        idle(10);
        assertEquals(app.getString(R.string.not_connected), text(R.id.tv_connectionStatus));
        // The button text is the string resource upper-cased.
        assertEquals(app.getString(R.string.btn_connect).toUpperCase(), text(R.id.btn_connect));
        view(R.id.btn_connect).performClick();
        idle(10);
        // While connecting, the same button reads CANCEL.
        assertEquals(app.getString(R.string.btn_cancel).toUpperCase(), text(R.id.btn_connect));
        await("reconnected", () -> mgr().getConnectionStatus() == 2);
    }

    // ------------------------------------------------ LED notifications

    @Test
    public void ledNotificationsSwitchGridAndAppList() {
        install("com.example.chat", "Chat");
        // Granted before launch, so the notifications screen has phone-state and call-log access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        launchPaired();
        clickMenu(1);
        assertTrue(screen() instanceof NotificationsFragment);
        // the first visit picks the call entries
        ListAdapter grid = (ListAdapter) ((AdapterView<?>) view(R.id.ll_blueAppList)).getAdapter();
        // The grid shows two entries.
        assertEquals(2, grid.getCount());

        // on: notification access is asked for; granted there, the switch stays on
        clearStarted();
        // With no listener access yet, turning the switch on opens the notification-listener
        // settings.
        view(R.id.switch_layout).performClick();
        Intent access = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.getAction());
        // Enabling the listener in secure settings and returning RESULT_OK leaves the switch on
        // and saves the setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/.service.NotificationReceiverService");
        shadowOf(main.get()).receiveResult(access, Activity.RESULT_OK, null);
        assertTrue(((Switch) view(R.id.switch_marster)).isChecked());
        assertTrue(SharedPreferencesUtil.loadNotificationSetting(app));

        // off: saved and the band's LED turned off
        int frames = band.ledFrames().size();
        view(R.id.switch_layout).performClick();
        assertFalse(SharedPreferencesUtil.loadNotificationSetting(app));
        await("LED off", () -> band.ledFrames().size() > frames);
        // Switched back on for the rest of the test.
        view(R.id.switch_layout).performClick();

        // Edit: the app list; check Chat, uncheck Missed call, go back
        view(R.id.btn_blueEdit).performClick();
        assertTrue(screen() instanceof NotificationsAppListFragment);
        ListAdapter list = (ListAdapter) ((AdapterView<?>) view(R.id.lv_appList)).getAdapter();
        // Each tap toggles a row's check: Chat becomes checked and Missed call unchecked.
        clickRow(R.id.lv_appList, pos -> ((com.samsung.android.app.scharm.notification.AppInfo) list.getItem(pos))
                .getPackageName().equals("com.example.chat"));
        clickRow(R.id.lv_appList, pos -> ((com.samsung.android.app.scharm.notification.AppInfo) list.getItem(pos))
                .getPackageName().equals("com.android.charm.missedcall"));
        actionBarHome().performClick();
        assertTrue(screen() instanceof NotificationsFragment);
        grid = (ListAdapter) ((AdapterView<?>) view(R.id.ll_blueAppList)).getAdapter();
        // Still two entries, with Chat in place of Missed call beside the incoming-call entry.
        assertEquals(2, grid.getCount());
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int i = 0; i < grid.getCount(); i++) {
            shown.add(((com.samsung.android.app.scharm.notification.AppInfo) grid.getItem(i)).getPackageName());
        }
        assertTrue(shown.contains("com.example.chat") && shown.contains("com.android.incoming"));
        // Chat is saved in the BLUE preferences file.
        assertTrue(app.getSharedPreferences("BLUE", Context.MODE_PRIVATE).contains("com.example.chat"));
    }

    /** An app with a launcher entry is installed. */
    private void install(String pkg, String label) {
        // A ResolveInfo registered for the launcher intent makes MAIN/LAUNCHER queries return the
        // app under its label.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        // The broadcast lets any registered receiver refresh its lists, and 10 ms of app time lets
        // it run.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:" + pkg)));
        idle(10);
    }

    @Test
    public void appInstalledWhileHomeShowsIsListedInTheAppList() {
        launchPaired();
        // The service is created from the start request made by the launch, so its package
        // receiver is registered before the install broadcast.
        Robolectric.buildService(SCharmService.class, shadowOf(app).getNextStartedService()).create();
        clickMenu(1); // the first visit loads the lists
        back();
        install("com.example.chat", "Chat");
        clickMenu(1);
        view(R.id.btn_blueEdit).performClick();
        ListAdapter list = (ListAdapter) ((AdapterView<?>) view(R.id.lv_appList)).getAdapter();
        // clickRow fails when Chat is missing, so tapping its row is itself the check.
        clickRow(R.id.lv_appList, pos -> ((com.samsung.android.app.scharm.notification.AppInfo) list.getItem(pos))
                .getPackageName().equals("com.example.chat"));
    }

    // ------------------------------------------------------ connections

    @Test
    public void connectionsSwitchesToAnotherBandThenTogglesIt() {
        // paired before with another band that is away: home's reconnect is cancelled
        SharedPreferencesUtil.saveDeviceAddr(app, "C4:A1:5B:20:15:0F");
        SharedPreferencesUtil.saveDeviceName(app, FakeBand.NAME);
        launch();
        // Status 5 while the app tries the saved address, which matches no band in range; CONNECT
        // then cancels the attempt.
        await("connecting", () -> mgr().getConnectionStatus() == 5);
        idle(10);
        view(R.id.btn_connect).performClick();
        await("cancelled", () -> mgr().getConnectionStatus() == 0);
        clickMenu(3);
        view(R.id.btn_connections).performClick();
        assertTrue(screen() instanceof ConnectionsFragment);
        // The paired name shows the saved name followed by the last byte of the address
        // C4:A1:5B:20:15:0F, which is 0F.
        assertEquals(FakeBand.NAME + " (0F)", text(R.id.tv_paired_deviceName));

        // the scan lists the band in range; choosing it runs the pattern dialog and the terms
        await("band listed", () -> ((AdapterView<?>) view(R.id.lv_availableDevices)).getAdapter().getCount() == 1);
        // The single listed band is tapped.
        clickRow(R.id.lv_availableDevices, pos -> true);
        Intent pattern = awaitDialog(0);
        runDialog(pattern, (dialog, shown) -> {
            idle(600);
            pickColour(shown, patternColour());
        });
        assertTrue(screen() instanceof TermsConditionsFragment);
        view(R.id.ll_agree).performClick();
        view(R.id.btn_finish).performClick();
        await("switched", () -> mgr().getConnectionStatus() == 2);
        // The band's address replaces the one saved earlier.
        assertEquals(FakeBand.ADDRESS, SharedPreferencesUtil.loadDeviceAddress(app));

        // the paired row now disconnects and connects the band on tap
        clickMenu(3);
        view(R.id.btn_connections).performClick();
        // Tapping the paired row disconnects a connected band and hides its status line; a second
        // tap connects it again.
        assertEquals(app.getString(R.string.connected), text(R.id.tv_paired_device_status));
        view(R.id.rl_paired_device).performClick();
        await("disconnected", () -> mgr().getConnectionStatus() == 0);
        assertEquals(View.GONE, view(R.id.tv_paired_device_status).getVisibility());
        view(R.id.rl_paired_device).performClick();
        await("connected", () -> mgr().getConnectionStatus() == 2);
        idle(10);
        assertEquals(app.getString(R.string.connected), text(R.id.tv_paired_device_status));
    }

    // ------------------------------------------------------------ about

    @Test
    public void aboutShowsVersionsDialogsAndChecksBatteryBeforeUpdate() {
        // A sticky broadcast puts the phone battery at 50 of 100 before launch, so it can be read
        // whenever the update check looks.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        launchPaired();
        clickMenu(3);
        assertTrue(screen() instanceof AboutSChamrFragment);
        // Shows app version 1.0, the band's C15B06 and a latest version ending in C15B07, with
        // update enabled.
        assertEquals("1.0", text(R.id.app_version_txt));
        assertEquals("EI-AN920 ver C15B06", text(R.id.device_version_txt));
        assertTrue(text(R.id.last_version_txt).endsWith("C15B07"));
        assertTrue(view(R.id.btn_update).isEnabled());

        view(R.id.tv_url_openSource).performClick();
        // Dialog 13 shows the open-source licence text, and its OK button finishes it.
        runDialog(awaitDialog(13), (dialog, shown) -> {
            assertEquals(app.getString(R.string.setting_opensoucelicencesdec),
                    ((TextView) shown.findViewById(R.id.dialog_body)).getText().toString());
            shown.findViewById(R.id.dialog_ok_button).performClick();
            assertTrue(dialog.isFinishing());
        });
        view(R.id.tv_url_terms).performClick();
        // Dialog 14 shows the manager's EULA text.
        runDialog(awaitDialog(14), (dialog, shown) ->
                assertEquals(mgr().getEulaMessage(), ((TextView) shown.findViewById(R.id.dialog_body)).getText().toString()));

        // the band's battery is too low: dialog 4; charged: the update dialog 2
        band.setBattery(20);
        // With the band at 20 the check ends in dialog 4. Tapping again stops the check, and at 80
        // the next check ends in dialog 2.
        view(R.id.btn_update).performClick();
        assertEquals(app.getString(R.string.aboutsamsungcharm_btn_checking), text(R.id.tv_update));
        awaitDialog(4);
        view(R.id.btn_update).performClick(); // stops the check
        band.setBattery(80);
        view(R.id.btn_update).performClick();
        awaitDialog(2);
    }

    // ------------------------------------------------------- smart lock

    @Test
    public void smartLockSwitchPairsAndUnpairsOnlyWhenTapped() {
        SharedPreferencesUtil.saveSmartLockSetting(app, true);
        launchPaired();
        // The shadow of the manager's device controls how bonding behaves.
        org.robolectric.shadows.ShadowBluetoothDevice device = shadowOf(mgr().getMyDevice());
        // Bonding is allowed before the screen opens, so any pair request made on opening would
        // show up as BOND_BONDED below.
        device.setCreatedBond(true);
        // callFragment(6) opens the smart-lock screen directly.
        main.get().callFragment(6);
        assertTrue(screen() instanceof SmartLockFragment);
        assertTrue(((Switch) view(R.id.switch_marster)).isChecked());
        assertEquals(app.getString(R.string.menu_on), text(R.id.tv_master));
        // opening the screen with the saved value does not pair again
        assertEquals(android.bluetooth.BluetoothDevice.BOND_NONE, mgr().getMyDevice().getBondState());

        view(R.id.switch_layout).performClick();
        // The off state is saved, and the label reads off.
        assertFalse(SharedPreferencesUtil.loadSmartLockSetting(app));
        assertEquals(app.getString(R.string.menu_off), text(R.id.tv_master));
        // Allowed again before switching on; switching on pairs the band.
        device.setCreatedBond(true);
        view(R.id.switch_layout).performClick();
        assertTrue(SharedPreferencesUtil.loadSmartLockSetting(app));
        assertEquals(android.bluetooth.BluetoothDevice.BOND_BONDED, mgr().getMyDevice().getBondState());

        // Action bar home returns to the home screen.
        actionBarHome().performClick();
        assertTrue(screen() instanceof HomeFragment);
    }

    // ------------------------------------------------------- back logic

    @Test
    public void backKeyAndActionBarHomeFollowTheBackLogic() {
        launchPaired();
        clickMenu(1);
        view(R.id.btn_blueEdit).performClick();
        assertTrue(screen() instanceof NotificationsAppListFragment);
        // Back from the app list returns to notifications, and action bar home then goes to home.
        back();
        assertTrue(screen() instanceof NotificationsFragment);
        actionBarHome().performClick();
        assertTrue(screen() instanceof HomeFragment);

        clickMenu(3);
        view(R.id.btn_connections).performClick();
        // From connections, action bar home returns to About, one level up, rather than to home.
        actionBarHome().performClick();
        assertTrue(screen() instanceof AboutSChamrFragment);
        // a running update check blocks the back key; leaving and coming back releases it
        view(R.id.btn_update).performClick();
        back();
        assertTrue(screen() instanceof AboutSChamrFragment);
        // Pausing and resuming the main activity releases the block.
        main.pause().resume();
        back();
        assertTrue(screen() instanceof HomeFragment);

        // Back on home finishes the activity.
        back();
        assertTrue(main.get().isFinishing());
    }

    // ------------------------------------------------------------------ faults

    @Test
    public void setupAutoConnectThatNeverConnectsOffersReconnectAfterTimeout() {
        launch();
        view(R.id.btn_scan).performClick();
        // The scan lists the band; moving it out of range keeps the auto-connect from completing
        // until reconnect dialog 1 appears.
        await("band found", () -> ((AdapterView<?>) view(R.id.lv_devices)).getAdapter().getCount() == 1);
        band.outOfRange();
        Intent reconnect = awaitDialog(1);
        // Cancelling the reconnect dialog returns the button to the ready-page title.
        runDialog(reconnect, (dialog, shown) -> shown.findViewById(R.id.dialog_cancel_button).performClick());
        assertEquals(app.getString(R.string.setup_widzard_pattern_dialog_title, app.getString(R.string.samsung_charm))
                .toUpperCase(), text(R.id.tv_btnText));
    }

    @Test
    public void dialogsOnlyActOnWhatConcernsTheirType() {
        launchPaired();
        // the pattern dialog cancelled before its pattern: the band gets no colour pattern
        ActivityController<DialogActivity> pattern = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("Dialog", 0)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.dialog_cancel_button).performClick();
        // 600 ms passes the pattern's 500 ms delay, yet no pattern frame arrives and the dialog
        // finishes.
        idle(600);
        assertTrue(pattern.get().isFinishing());
        assertEquals(-1, patternColour());
        pattern.pause().stop().destroy();

        // with Bluetooth off a disconnect leaves the reconnect and Bluetooth-on dialogs open
        ActivityController<DialogActivity> reconnect = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("Dialog", 1)).setup();
        ActivityController<DialogActivity> btOn = Robolectric.buildActivity(DialogActivity.class,
                new Intent(app, DialogActivity.class).putExtra("Dialog", 8)).setup();
        // Bluetooth is turned off and the GATT closed; 100 ms later neither dialog 1 nor dialog 8
        // has finished.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        mgr().closeBleGATT();
        idle(100);
        assertFalse(reconnect.get().isFinishing());
        assertFalse(btOn.get().isFinishing());
    }
}
