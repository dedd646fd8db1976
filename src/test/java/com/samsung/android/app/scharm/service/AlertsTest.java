/*
 * Exercises SCharmService, NotificationReceiverService and the phone-state, boot and package
 * broadcasts against a FakeBand. It checks the LED frames each event sends, along with the
 * service's notices, alarms and app lists. setUp clears singletons plus one named static, resets
 * the ringing flag, grants phone permissions, turns notifications on and lists the listener as
 * enabled. The LED tests connect a band saved as paired through connected(), feed an event, then
 * use awaitLeds to wait for the frame count and compare the whole frame sequence as hex. LED_BLUE,
 * LED_CALL and LED_OFF are the frames expected for an app notification, a ringing call and
 * switching off.
 */
package com.samsung.android.app.scharm.service;

import static com.samsung.android.app.scharm.AppTestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import com.samsung.android.app.scharm.AppTestHost;
import com.samsung.android.app.scharm.eventhandler.PackageManagerEventHandler;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.receiver.NotiTimerReceiver;
import com.samsung.android.app.scharm.receiver.PhoneStateListener;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.stubs.FakeCallLogProvider;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The service, the notification/call LEDs, boot and package broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final String CHAT = "com.example.chat";
    private static final String LED_BLUE = "09055F110000000000";
    private static final String LED_CALL = "06055F110100";
    private static final String LED_OFF = "060550100000";

    private Application app;
    private FakeBand band;
    private SCharmManager mgr;

    @Before
    public void setUp() throws Exception {
        // Besides the singletons, the named static field of NotificationReceiverService is reset
        // so that its value does not carry over between tests.
        AppTestHost.resetSingletons("service.NotificationReceiverService", "mRecentPackageName");
        // phoneRinging is static, so a ringing state left by the call test would otherwise persist
        // into the next test.
        PhoneStateListener.phoneRinging = false;
        app = RuntimeEnvironment.getApplication();
        band = AppTestHost.phoneReady(app, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        SharedPreferencesUtil.saveNotificationSetting(app, true);
        // Lists the listener component under enabled_notification_listeners, as the system does
        // once notification access is granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationReceiverService.class).flattenToString());
    }

    @After
    public void tearDown() {
        if (mgr != null) {
            mgr.closeBleGATT();
        }
    }

    /** A band paired before; the app's manager connects it (the service does the same). */
    private void connected() {
        // No sync list is passed, because these tests never sync steps.
        mgr = AppTestHost.connectSaved(app, band, null);
    }

    private List<String> leds() {
        List<String> out = new ArrayList<>();
        for (byte[] frame : band.ledFrames()) {
            out.add(ConvertUtils.byteArrayToHexString(frame));
        }
        return out;
    }

    /**
     * Waits for at least frames.length frames, then compares the whole list, so one extra frame
     * already sent fails the test.
     */
    private void awaitLeds(String... frames) {
        await(frames.length + " LED frames", () -> band.ledFrames().size() >= frames.length);
        assertEquals(java.util.Arrays.asList(frames), leds());
    }

    /**
     * The notification gets id 1, no tag and uid 10001; FLAG_ONGOING_EVENT is added only when
     * asked.
     */
    private static StatusBarNotification sbn(String pkg, boolean ongoing) {
        Notification n = new Notification();
        if (ongoing) {
            n.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        return new StatusBarNotification(pkg, pkg, 1, null, 10001, 0, 0, n, Process.myUserHandle(), 0L);
    }

    /** An installed app with a launcher activity, as the package manager lists it. */
    private void installLauncherApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
        // A main activity with a MAIN/LAUNCHER filter makes the package appear in launcher
        // queries, not only as installed.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void serviceStartsFromMainAndBootRunsInForegroundConnectsBandAndCloseCancelsLowBatteryNotice()
            throws Exception {
        AppTestHost.launch(app);
        // Launching the main screen starts SCharmService. The queue is then cleared so the start
        // caused by the boot broadcast can be seen on its own.
        assertEquals(SCharmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SCharmService.class.getName(), start.getComponent().getClassName());

        // Saved before the service is created, so the service's start connects to this band.
        AppTestHost.savePairedBand(app);
        ServiceController<SCharmService> service = Robolectric.buildService(SCharmService.class, start).create();
        // The controller runs one start; calling onStartCommand again directly returns the flag,
        // which is expected to be START_STICKY.
        assertEquals(Service.START_STICKY, service.startCommand(0, 1).get().onStartCommand(start, 0, 2));
        // getServiceObject returns this instance while the service runs and null after destroy.
        assertSame(service.get(), SCharmService.getServiceObject());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        mgr = SCharmManager.getInstance(app);
        await("connected", () -> mgr.getConnectionStatus() == 2 && band.isLinked());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 5 is below the 10 at which BandLinkTest saw notice 10005 posted.
        band.setBattery(5);
        mgr.requestBatteryInfo();
        await("low battery notice", () -> shadowOf(nm).getNotification(10005) != null);
        // The notice's delete intent carries action close. Handing that intent to the service
        // removes the notice.
        Intent close = shadowOf(shadowOf(nm).getNotification(10005).deleteIntent).getSavedIntent();
        assertEquals("close", close.getAction());
        service.withIntent(close).startCommand(0, 3);
        assertNull(shadowOf(nm).getNotification(10005));
        service.destroy();
        assertNull(SCharmService.getServiceObject());
    }

    @Test
    public void chosenAppNotificationLightsBandUntilTimerOrRemovalAndOtherAppsSendNothing() {
        installLauncherApp(CHAT);
        // Chat is chosen for BLUE before connecting.
        SharedPreferencesUtil.saveNotificationColor(app, "BLUE", CHAT, "Chat");
        connected();
        NotificationReceiverService listener = Robolectric.buildService(NotificationReceiverService.class).create().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // The other app has no colour, so only Chat's post reaches the band.
        listener.onNotificationPosted(sbn("com.example.other", false));
        listener.onNotificationPosted(sbn(CHAT, false));
        awaitLeds(LED_BLUE);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The off timer is set about 10 minutes ahead, with a minute of tolerance for time spent
        // in the test.
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 600000L) < 60000L);
        assertEquals(NotiTimerReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm reaches NotiTimerReceiver, and the LED goes off.
        alarms.fireAlarm(alarm);
        awaitLeds(LED_BLUE, LED_OFF);

        listener.onNotificationPosted(sbn(CHAT, false));
        // A second post lights the band again and sets a new alarm.
        await("alarm set again", () -> alarms.peekNextScheduledAlarm() != null);
        listener.onNotificationRemoved(sbn(CHAT, false));
        // Removing the notification turns the LED off before the timer and cancels the pending
        // alarm.
        awaitLeds(LED_BLUE, LED_OFF, LED_BLUE, LED_OFF);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void ringingSendsIncomingCallPatternAndIdleOrOffhookTurnsItOff() {
        // com.android.incoming is saved under BLUE so that ringing produces a frame.
        SharedPreferencesUtil.saveNotificationColor(app, "BLUE", "com.android.incoming", "incoming");
        connected();
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing sends LED_CALL, and going idle sends LED_OFF.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0100");
        awaitLeds(LED_CALL);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        awaitLeds(LED_CALL, LED_OFF);
        // Ringing then off-hook: answering the call also turns the pattern off.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "0100");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        awaitLeds(LED_CALL, LED_OFF, LED_CALL, LED_OFF);
    }

    @Test
    public void newMissedCallInCallLogLightsBandAndDialerRemovalTurnsItOff() {
        // A call-log provider backs CallLog queries, and an answered call at date 1000 is already
        // present before the listener starts.
        Robolectric.setupContentProvider(FakeCallLogProvider.class, CallLog.AUTHORITY);
        ContentValues answered = new ContentValues();
        answered.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
        answered.put(CallLog.Calls.DATE, 1000L);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, answered);
        SharedPreferencesUtil.saveNotificationColor(app, "BLUE", "com.android.charm.missedcall", "missed");
        connected();
        NotificationReceiverService listener = Robolectric.buildService(NotificationReceiverService.class).create().get();
        listener.onNotificationPosted(sbn("com.example.other", false)); // registers the call-log observer

        ContentValues missed = new ContentValues();
        missed.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        missed.put(CallLog.Calls.DATE, 2000L);
        // The missed call at date 2000 lights the band through the call-log observer.
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, missed);
        awaitLeds(LED_BLUE);
        // Removing a notification from com.android.phone turns the missed-call LED off.
        listener.onNotificationRemoved(sbn("com.android.phone", false));
        awaitLeds(LED_BLUE, LED_OFF);
    }

    @Test
    public void packageAddedOrRemovedRefreshesAppListAndNotifiesListeners() {
        // from API 26 only the running service's registration gets these broadcasts
        ServiceController<SCharmService> service = Robolectric.buildService(SCharmService.class).create();
        mgr = SCharmManager.getInstance(app);
        List<String> events = new ArrayList<>();
        mgr.addEventHandlerToManager(new PackageManagerEventHandler("test"),
                new PackageManagerEventHandler.PackageManagerEventListener() {
                    public void onPackageAdded(String pkg) { events.add("+" + pkg); }
                    public void onPackageRemoved(String pkg) { events.add("-" + pkg); }
                });
        installLauncherApp(CHAT);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + CHAT)));
        shadowOf(Looper.getMainLooper()).idle();
        // The added package appears in the manager's installed-app list once the broadcast has
        // been handled.
        assertTrue(hasApp(mgr.getInstalledAppList(), CHAT));

        shadowOf(app.getPackageManager()).deletePackage(CHAT);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + CHAT)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(hasApp(mgr.getInstalledAppList(), CHAT));
        // Exactly one add, then one remove, each recorded with its + or - prefix.
        assertEquals(java.util.Arrays.asList("+" + CHAT, "-" + CHAT), events);
        service.destroy();
    }

    @Test
    public void blueAppRemovedFromPreferencesLeavesBlueListOnRebuild() {
        installLauncherApp(CHAT);
        SharedPreferencesUtil.saveNotificationColor(app, "BLUE", CHAT, "Chat");
        NotificationUtil util = NotificationUtil.getInstance(app);
        // Saving the colour puts Chat in the BLUE selected list.
        assertTrue(hasApp(util.getBlueSelectedAppList(), CHAT));
        // the notifications screen drops the app from "BLUE" and rebuilds the lists
        SharedPreferencesUtil.removeNotificationColor(app, "BLUE", CHAT);
        util.updateCheckedAppList();
        assertFalse(hasApp(util.getBlueSelectedAppList(), CHAT));
        // Chat is still offered for BLUE, but with list colour 0 now that it is not chosen.
        assertEquals(0, findApp(util.getBlueIncludedAppList(), CHAT).getListColor());
    }

    private static boolean hasApp(List<AppInfo> list, String pkg) {
        return findApp(list, pkg) != null;
    }

    /**
     * Linear search by package name. It returns the first match, or null when no entry matches.
     */
    private static AppInfo findApp(List<AppInfo> list, String pkg) {
        for (AppInfo info : list) {
            if (info.getPackageName().equals(pkg)) {
                return info;
            }
        }
        return null;
    }
}
