package com.samsung.android.app.scharm.health.manager;

import static com.samsung.android.app.scharm.AppTestHost.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.samsung.android.app.scharm.AppTestHost;
import com.samsung.android.app.scharm.health.database.SHealthDbAccessor;
import com.samsung.android.app.scharm.health.database.SHealthSharedpreferences;
import com.samsung.android.app.scharm.health.provider.SHealthProvider;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.receiver.PackageReceiver;
import com.samsung.android.app.scharm.service.SCharmService;
import com.samsung.android.app.scharm.stubs.FakeBand;
import com.samsung.android.app.scharm.util.PedoData;
import com.sec.android.app.shealth.HealthAppStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/** The band stand-in and the health app stand-in, joined by the app's bridge. */
@RunWith(RobolectricTestRunner.class)
public class HealthBridgeTest {

    private static final String SHEALTH = HealthAppStandIn.PACKAGE;
    private static final String STEPS = "com.samsung.shealth.tracker.pedometer_step_count";

    private Application app;
    private FakeBand band;
    private HealthAppStandIn health;
    /**
     * Iterating a CopyOnWriteArrayList never throws while a callback adds to it.
     */
    private final List<ArrayList<PedoData>> synced = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The health bridge's singletons are reset as well, since these tests bring the bridge up.
        AppTestHost.resetSingletons(AppTestHost.HEALTH_SINGLETONS);
        app = RuntimeEnvironment.getApplication();
        band = AppTestHost.phoneReady(app);
        // Saved before the service starts, so it finds the band at once.
        AppTestHost.savePairedBand(app);
    }

    @After
    public void tearDown() {
        if (health != null) {
            health.close();
        }
        SCharmManager.getInstance(app).closeBleGATT();
    }

    /** The app's service starts with the band in range and the health app installed (or not). */
    private SCharmManager start(boolean healthInstalled) {
        if (healthInstalled) {
            // Installed before the service is created, so the bridge finds the health app at
            // start.
            health = HealthAppStandIn.install(app);
        }
        Robolectric.buildService(SCharmService.class).create();
        SCharmManager mgr = SCharmManager.getInstance(app);
        AppTestHost.recordSyncs(mgr, synced);
        await("band connected", () -> mgr.getConnectionStatus() == 2);
        return mgr;
    }

    private int deviceStatus(String key) {
        JSONObject device = health.devices.get(FakeBand.ADDRESS);
        // 0 until the health app has a record for the band.
        return device == null ? 0 : device.optInt(key);
    }

    /** Waits until the bridge is up: device registered and connected, device session open. */
    private void awaitBridge() throws Exception {
        await("manager session", () -> health.session(app.getPackageName()) != null);
        await("device connected", () -> deviceStatus("register_status") == 12 && deviceStatus("connection_status") == 2);
        await("device session", () -> HealthConnectivityManager.getInstance(app).getDeviceSessionId() != null);
        assertNotNull(health.awaitSession(FakeBand.ADDRESS));
    }

    /** The next message the app sent whose message_info action is the given one; null if none. */
    private JSONObject take(String message, String action) throws Exception {
        // The wait is up to 20 s real time. A message that does not match is taken and dropped, so
        // later calls cannot see it.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            HealthAppStandIn.Received r = health.takeMessage(50);
            // The action is matched as a quoted string anywhere in the decoded body.
            if (r != null && message.equals(r.json.optString("message")) && body(r.json).toString().contains("\"" + action + "\"")) {
                return r.json;
            }
        }
        return null;
    }

    /** The body as one JSON object of its units (message_info, device_info, records ...). */
    private static JSONObject body(JSONObject message) throws Exception {
        String text = message.getString("body");
        if (text.startsWith("{")) { // a body wrapped in a JSON object, as sendFakeDataToShealth sends it
            text = new JSONObject(text).getString("body");
        }
        // The body is Base64 without line breaks, over gzip.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at the end, which stops the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        String json = out.toString("UTF-8");
        // The units come either as a bare array or under SYNC_REQUEST.
        JSONArray units = json.startsWith("[") ? new JSONArray(json) : new JSONObject(json).getJSONArray("SYNC_REQUEST");
        JSONObject all = new JSONObject();
        for (int i = 0; i < units.length(); i++) {
            JSONObject unit = units.getJSONObject(i);
            // Each unit holds one key; only its first key is read.
            String key = unit.keys().next();
            Object value = unit.get(key);
            // Single-item arrays are unwrapped, except the step records, which always stay an
            // array even with one row.
            all.put(key, value instanceof JSONArray && ((JSONArray) value).length() == 1 && !STEPS.equals(key)
                    ? ((JSONArray) value).get(0) : value);
        }
        return all;
    }

    /** A DATA request of the health app to the band's device session. */
    private void request(String action, JSONArray extra) throws Exception {
        JSONArray units = new JSONArray()
                .put(new JSONObject().put("message_info", new JSONArray().put(new JSONObject().put("action", action))))
                .put(new JSONObject().put("device_info", new JSONArray().put(new JSONObject().put("device", FakeBand.NAME)
                        .put("device_type", 10033).put("version", 5.03).put("last_sync_time", 0L))));
        // A null extra sends only message_info and device_info.
        for (int i = 0; extra != null && i < extra.length(); i++) {
            units.put(extra.get(i));
        }
        send(units);
    }

    private void send(JSONArray units) throws Exception {
        // Sequence number 7 is the one the responses are expected to echo.
        health.session(FakeBand.ADDRESS).sendMessage(451, health.message("REQUEST", 7,
                "com.samsung.scharm.app.shealth.wearable.syncmanager", "phone", "band-node", 5.03, "DATA",
                HealthAppStandIn.compressBody(units)));
    }

    /** The band's connection opens the bridge; its disconnection reports it and unbinds. */
    @Test
    public void bandConnectionOpensBridgeAndDisconnectionClosesIt() throws Exception {
        start(true);
        awaitBridge();
        HealthAppStandIn.Received capability = health.takeCapability();
        assertEquals(app.getPackageName(), capability.clientId);
        assertEquals("wearable_manager", capability.json.getString("sender"));
        // Exactly one binding, to the health app's service.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        band.outOfRange();
        await("device disconnected", () -> deviceStatus("connection_status") == 1);
        await("unbound", () -> shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** Synced steps reach the health app; after its SUCCESS the next sync sends only newer rows. */
    @Test
    public void bandStepsReachHealthAppAndOnlyNewerRowsFollowASuccess() throws Exception {
        SCharmManager mgr = start(true);
        awaitBridge();
        band.addSteps(300, 120, 2f);
        // Drops any sync from connecting, so the wait below waits for this request's sync.
        synced.clear();
        mgr.requestSync();
        JSONObject sync = take("REQUEST", "SYNC_DATA");
        assertNotNull(sync);
        await("band sync", () -> !synced.isEmpty());
        JSONArray records = body(sync).getJSONArray(STEPS);
        PedoData last = synced.get(0).get(synced.get(0).size() - 1);
        JSONObject record = records.getJSONObject(records.length() - 1);
        // 300 + 120 = 420, and the last record carries the whole slot.
        assertEquals("420/300/120", record.getInt("count") + "/" + record.getInt("walk_step") + "/" + record.getInt("run_step"));
        assertEquals(last.getDistance(), (float) record.getDouble("distance"), 0.001f);
        assertEquals(last.getCalorie(), (float) record.getDouble("calorie"), 0.001f);
        assertTrue(last.getDistance() > 0 && last.getCalorie() > 0);
        // the stand-in answers SUCCESS: the bridge saves the sync time
        await("last sync time", () -> SHealthSharedpreferences.loadLastSyncTime(app) > 0);

        band.addSteps(50, 0, 1.5f);
        mgr.requestSync();
        JSONArray next = body(take("REQUEST", "SYNC_DATA")).getJSONArray(STEPS);
        // Only rows newer than the saved sync time are sent: 420 + 50 = 470 in the one row.
        assertEquals(1, next.length());
        assertEquals(470, next.getJSONObject(0).getInt("count")); // the same slot: the newer steps are added on
    }

    /** The health app asks for data; the app answers SUCCESS and syncs the band. */
    @Test
    public void healthAppRequestIsAnsweredAndSyncsTheBand() throws Exception {
        start(true);
        awaitBridge();
        band.addSteps(80, 20, 2f);
        band.clearWritten();
        request("REQUEST_DATA", null);
        JSONObject response = take("RESPONSE", "REQUEST_DATA");
        assertNotNull(response);
        assertEquals(7, response.getInt("sequence_num"));
        assertEquals("SUCCESS", body(response).getJSONObject("message_info").getString("result"));
        await("band asked to sync", () -> !band.written(FakeBand.SYNC).isEmpty());
        JSONArray records = body(take("REQUEST", "SYNC_DATA")).getJSONArray(STEPS);
        // 80 + 20 = 100 in the last record.
        assertEquals(100, records.getJSONObject(records.length() - 1).getInt("count"));
    }

    /** A request whose body cannot be read is dropped; the device session still answers the next one. */
    @Test
    public void requestAfterAnUnreadableOneIsAnswered() throws Exception {
        start(true);
        awaitBridge();
        // Unlike request(), device_info here has only the device name: no type, version or last
        // sync time.
        send(new JSONArray()
                .put(new JSONObject().put("message_info", new JSONArray().put(new JSONObject().put("action", "REQUEST_DATA"))))
                .put(new JSONObject().put("device_info", new JSONArray().put(new JSONObject().put("device", FakeBand.NAME)))));
        request("REQUEST_DATA", null);
        assertNotNull(take("RESPONSE", "REQUEST_DATA"));
    }

    /** A pushed profile reaches the band and is saved; the answer carries the stored rows. */
    @Test
    public void pushedProfileReachesBandAndIsSaved() throws Exception {
        // Added before the start, so the first sync stores them.
        band.addSteps(40, 0, 1.5f);
        start(true);
        awaitBridge();
        SHealthDbAccessor db = SHealthDbAccessor.getInstance(app);
        await("steps stored", () -> db.getPedometerInfo().size() == 1);
        // the default profile of the first connection has reached the band
        await("default profile", () -> band.profile() != null && band.profile()[0] == 181);
        JSONArray profile = new JSONArray()
                .put(new JSONObject().put("key", "height").put("float_value", 168.0).put("text_value", "CM"))
                .put(new JSONObject().put("key", "weight").put("float_value", 59.5).put("text_value", "KG"))
                .put(new JSONObject().put("key", "gender").put("text_value", "F"));
        request("SYNC_DATA", new JSONArray().put(new JSONObject().put("com.samsung.health.user_profile", profile)));
        await("profile on band", () -> band.profile()[0] == 168);
        // The weight 59.5 arrives as 59, and gender F as 1.
        assertArrayEquals(new int[]{168, 59, 1}, band.profile());
        assertEquals(168, SHealthSharedpreferences.loadProfileHeight(app, 0));
        assertEquals(59, SHealthSharedpreferences.loadProfileWeight(app, 0));
        assertEquals(1, SHealthSharedpreferences.loadProfileGender(app, 0));
        // the answer carries the stored rows, not a fixed sample
        JSONObject response = take("RESPONSE", "SYNC_DATA");
        assertEquals(7, response.getInt("sequence_num")); // the request's number
        JSONArray records = body(response).getJSONArray(STEPS);
        assertEquals(1, records.length());
        assertEquals(db.getPedometerInfo().get(0).getUuid(), records.getJSONObject(0).getString("datauuid"));
        assertEquals(40, records.getJSONObject(0).getInt("count"));
        // the app starts again while the band stays connected: the saved profile stays
        new HealthConnectivityManager(app);
        assertEquals(168, SHealthSharedpreferences.loadProfileHeight(app, 0));
    }

    private String providerState() {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://com.samsung.android.app.scharm.health.SHealthProvider"),
                new String[]{"connectionStatus", "deviceId"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0) + "/" + c.getString(1);
        }
    }

    /** The provider answers the connection state the bridge writes. */
    @Test
    public void providerAnswersConnectionStateTheBridgeWrites() throws Exception {
        Robolectric.setupContentProvider(SHealthProvider.class, "com.samsung.android.app.scharm.health.SHealthProvider");
        start(true);
        // Rows read "connectionStatus/deviceId"; 2 while connected, 1 after the drop.
        await("provider connected", () -> providerState().equals("2/" + FakeBand.ADDRESS));
        band.outOfRange();
        await("provider disconnected", () -> providerState().equals("1/" + FakeBand.ADDRESS));
    }

    /** The system's package broadcast to the manifest's PackageReceiver (Robolectric matches its filter without the data scheme). */
    private void packageBroadcast(String action) {
        // The receiver is called directly with the package: URI the system would send.
        new PackageReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + SHEALTH)));
    }

    /** Installing the health app starts the bridge; removing it stops it. */
    @Test
    public void installingHealthAppStartsBridgeAndRemovingItStopsIt() throws Exception {
        Robolectric.setupContentProvider(SHealthProvider.class, "com.samsung.android.app.scharm.health.SHealthProvider");
        start(false);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        health = HealthAppStandIn.install(app);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        awaitBridge();

        // Removed before the broadcast, so the receiver sees the health app gone.
        shadowOf(app.getPackageManager()).removePackage(SHEALTH);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
        await("device disconnected", () -> deviceStatus("connection_status") == 1);
        await("unbound", () -> shadowOf(app).getBoundServiceConnections().isEmpty());
        // the debug manager's deinit leaves the bridge's band callback in place
        band.outOfRange();
        // The band's callback still updates the provider after the bridge stops.
        await("provider disconnected", () -> providerState().startsWith("1/"));
    }
}
