/*
 * Tests the health-connectivity SDK the way a caller would, against a HealthAppStandIn that setUp
 * installs into the Robolectric application. A single Recorder acts as every listener and turns
 * each callback into a line of text in a queue. Each test asserts those lines in the order they
 * arrive, and checks the health side's own records (sessions, capabilities, messages, device
 * status). Every helper first binds the service through connect(), so that step must come before
 * any session is opened.
 */
package com.samsung.android.sdk.healthconnectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.sec.android.app.shealth.HealthAppStandIn;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK as HealthConnectivityManager calls it, against the health app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HealthConnectivitySdkTest {
    /**
     * Key of the device session: HealthAppStandIn.awaitSession and devices look the device up by
     * this same string.
     */
    private static final String DEVICE = "AA:BB:CC:DD:EE:FF";

    private Application app;
    private HealthAppStandIn health;
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * event queue.
     */
    private final Recorder rec = new Recorder();

    /** Every SDK listener; each event is queued as text. */
    static class Recorder implements HealthConnectivityConnection.ServiceConnectionListener,
            HealthConnectivitySession.SessionListener, HealthConnectivityCapability.CapabilityListener,
            HealthConnectivityMessage.MessageListener, HealthConnectivityDevice.DeviceListener {
        /**
         * A blocking queue lets next() wait for callbacks delivered on any thread instead of
         * failing at once.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void onConnected() { events.add("service connected"); }
        public void onDisConnected() { events.add("service disconnected"); }
        /**
         * The session overloads add the session id after the text, so "open " cannot be mistaken
         * for the service-level "service connected".
         */
        public void onConnected(String sessionId) { events.add("open " + sessionId); }
        public void onDisConnected(String sessionId) { events.add("close " + sessionId); }
        /**
         * The whole array is decoded as UTF-8; the tests parse the remainder as JSON.
         */
        public void onReceived(byte[] data, int length) { events.add("received " + new String(data, StandardCharsets.UTF_8)); }
        /**
         * The result code comes before the payload, so the prefix "responsed 0 " checks for result
         * 0 and hands back only the JSON.
         */
        public void onResponsed(int result, byte[] data, int length) { events.add("responsed " + result + " " + new String(data, StandardCharsets.UTF_8)); }
        public void onRequested() { events.add("device requested"); }

        /**
         * Takes the oldest event, waiting up to 5 seconds, and fails if none arrives or if it has
         * another prefix; e.g. "open 3" with prefix "open " returns "3". Because events are
         * consumed in order, tests must expect them in the order they are produced.
         */
        String next(String prefix) throws InterruptedException {
            String event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event " + prefix, event);
            assertTrue(event, event.startsWith(prefix));
            return event.substring(prefix.length());
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh health app for each test; tearDown closes it again.
        health = HealthAppStandIn.install(app);
    }

    @After
    public void tearDown() {
        health.close();
    }

    private void connect() throws InterruptedException {
        assertEquals(HealthConnectivityConnection.ConnectionResult.SUCCESS, HealthConnectivityConnection.connectService(app, rec));
        // Runs the main looper's pending tasks, which is where the binding's connection callback
        // is delivered; without this, "service connected" would never be queued.
        shadowOf(Looper.getMainLooper()).idle();
        rec.next("service connected");
    }

    private String openManager() throws Exception {
        connect();
        // The same recorder fills all four listener slots of the application session.
        assertTrue(HealthConnectivityApplicationSession.openSession(app.getPackageName(), rec, rec, rec, rec));
        return rec.next("open ");
    }

    private String openDevice() throws Exception {
        connect();
        assertTrue(HealthConnectivityDeviceSession.openSession(DEVICE, rec, rec, rec));
        return rec.next("open ");
    }

    @Test
    public void connectServiceBindsTheHealthAppAndDisconnectUnbinds() throws Exception {
        connect();
        // This test binds only once, so index 0 is the SDK's own connection.
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());

        HealthConnectivityConnection.disconnectService(rec);
        // Unbinding must use the exact ServiceConnection that was bound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void disconnectUnbindsAfterTheServiceDied() throws Exception {
        connect();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        // the health app's process dies: the system reports it, the binding stays
        connection.onServiceDisconnected(new ComponentName(HealthAppStandIn.PACKAGE, "service"));

        HealthConnectivityConnection.disconnectService(rec);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void applicationAndDeviceSessionsOpenAndClose() throws Exception {
        String managerId = openManager();
        assertTrue(HealthConnectivityDeviceSession.openSession(DEVICE, rec, rec, rec));
        String deviceId = rec.next("open ");
        assertNotNull(health.awaitSession(app.getPackageName()));
        // A session opened by device address is registered on the health side with the
        // wearable-device category.
        assertEquals(HealthConnectivitySession.SessionCategory.WEARABLE_DEVICE, health.awaitSession(DEVICE).category);

        HealthConnectivityApplicationSession.closeSession(app.getPackageName());
        HealthConnectivityDeviceSession.closeSession(DEVICE);
        // Closed sessions are recorded in call order, so the application session comes first here.
        assertEquals("[" + app.getPackageName() + ", " + DEVICE + "]", health.closedSessions.toString());
        assertFalse(HealthConnectivityApplicationSession.getInstance().isSessionId(managerId));
        assertFalse(HealthConnectivityDeviceSession.getInstance().isSessionId(deviceId));
    }

    @Test
    public void reopeningAStaleDeviceSessionClosesTheOldOne() throws Exception {
        String oldId = openDevice();
        HealthAppStandIn.Session old = health.awaitSession(DEVICE);
        // the session is still tracked but its listener is gone
        HealthConnectivityDeviceSession.getInstance().removeSessionListener(oldId);

        assertTrue(HealthConnectivityDeviceSession.openSession(DEVICE, rec, rec, rec));
        String newId = rec.next("open ");
        assertNotEquals(oldId, newId);
        // Opening again for the same address must first close the old session on the health side,
        // leaving exactly one closed entry.
        assertEquals("[" + DEVICE + "]", health.closedSessions.toString());
        assertTrue(old.awaitDisconnected(5000));
        assertFalse(HealthConnectivityDeviceSession.getInstance().isSessionId(oldId));
        // Only the new session remains tracked.
        assertEquals(1, HealthConnectivityDeviceSession.getInstance().mClientSessionMap.size());
    }

    @Test
    public void capabilitiesTravelBothWays() throws Exception {
        String sessionId = openManager();
        JSONObject request = new JSONObject().put("capability_type", HealthAppStandIn.REQUEST_CAPABILITY)
                .put("sender", "wearable_manager").put("receiver", "shealth").put("package_name", app.getPackageName());
        assertTrue(HealthConnectivityCapability.request(sessionId, request.toString().getBytes()));
        // The request bytes must reach the health app unchanged.
        assertEquals(request.toString(), health.takeCapability().json.toString());
        // The health app answers with result 0 and a response-type capability addressed back to
        // "wearable_manager".
        JSONObject answer = new JSONObject(rec.next("responsed 0 "));
        assertEquals(HealthAppStandIn.RESPONSE_CAPABILITY, answer.getString("capability_type"));
        assertEquals("wearable_manager", answer.getString("receiver"));

        // The reverse direction: the health app asks, the SDK listener receives, and
        // HealthConnectivity.response sends the answer back.
        health.awaitSession(app.getPackageName()).requestCapability();
        assertEquals(HealthAppStandIn.REQUEST_CAPABILITY, new JSONObject(rec.next("received ")).getString("capability_type"));
        JSONObject response = new JSONObject(request.toString()).put("capability_type", HealthAppStandIn.RESPONSE_CAPABILITY);
        assertTrue(HealthConnectivityCapability.response(sessionId, response.toString().getBytes()));
        assertEquals(HealthAppStandIn.RESPONSE_CAPABILITY, health.takeCapability().json.getString("capability_type"));
    }

    @Test
    public void messagesReachTheHealthAppAndItsAnswerReachesTheListener() throws Exception {
        String sessionId = openDevice();
        String body = HealthAppStandIn.compressBody(new JSONArray().put(new JSONObject().put("message_info",
                new JSONObject().put("action", "SYNC_DATA"))));
        assertTrue(HealthConnectivityMessage.requestMessage(sessionId, 7, "charm", HealthAppStandIn.SENDER, "band", "phone", 5.03, "DATA", body));

        JSONObject sent = health.takeMessage().json;
        // All fields are joined with "/" so a single assertion checks the order and value of each
        // one; the message type is REQUEST and the sequence is 7.
        assertEquals("REQUEST/charm/" + HealthAppStandIn.SENDER + "/band/phone/5.03/DATA/7/" + body,
                sent.getString("message") + "/" + sent.getString("sender") + "/" + sent.getString("receiver") + "/"
                        + sent.getString("source_node") + "/" + sent.getString("destination_node") + "/"
                        + sent.getDouble("version") + "/" + sent.getString("type") + "/" + sent.getInt("sequence_num") + "/" + sent.getString("body"));
        JSONObject answer = new JSONObject(rec.next("received "));
        // The reply keeps sequence 7, goes back to "charm" and reports "phone" as its source node.
        assertEquals("RESPONSE charm 7 phone", answer.getString("message") + " " + answer.getString("receiver") + " "
                + answer.getInt("sequence_num") + " " + answer.getString("source_node"));
        // Bodies are compressed, so the reply's body is unpacked before its action and result are
        // read.
        JSONObject info = HealthAppStandIn.decompressBody(answer.getString("body")).getJSONObject(0).getJSONObject("message_info");
        assertEquals("SYNC_DATA SUCCESS", info.getString("action") + " " + info.getString("result"));

        assertTrue(HealthConnectivityMessage.responseMessage(sessionId, 8, "charm", HealthAppStandIn.SENDER, "band", "phone", 5.03, "DATA", body));
        sent = health.takeMessage().json;
        assertEquals("RESPONSE 8", sent.getString("message") + " " + sent.getInt("sequence_num"));
        // An unknown session id is refused with false.
        assertFalse(HealthConnectivityMessage.responseMessage("unknown", 8, "charm", HealthAppStandIn.SENDER, "band", "phone", 5.03, "DATA", body));
    }

    @Test
    public void longNonAsciiTextArrivesWhole() throws Exception {
        openDevice();
        StringBuilder text = new StringBuilder();
        // Each of these Hangul syllables takes three bytes in UTF-8, so the body is about 120000
        // bytes; the check catches truncation and split characters.
        for (int i = 0; i < 40000; i++) {
            text.append('\uD55C');
        }
        health.awaitSession(DEVICE).sendMessage(451, health.message("REQUEST", 1, "charm", "phone", "band", 5.03, "MESSAGE", text.toString()));
        assertEquals(text.toString(), new JSONObject(rec.next("received ")).getString("body"));
    }

    @Test
    public void deviceStatusReachesTheHealthAppAndReturnsItsResult() throws Exception {
        connect();
        // Setting the connection status before the device is registered returns this error, yet
        // the request is still recorded as the first entry in deviceStatusRequests.
        assertEquals(HealthConnectivityDevice.Result.ERROR_ILLEGAL_STATE_NOT_REGISTERED,
                HealthConnectivityDevice.setConnectionStatus(DEVICE, app.getPackageName(), 2, 0));
        assertEquals(HealthConnectivityDevice.Result.SUCCESS,
                HealthConnectivityDevice.setRegisterStatus(DEVICE, app.getPackageName(), "Charm", 12));
        assertEquals(HealthConnectivityDevice.Result.SUCCESS,
                HealthConnectivityDevice.setConnectionStatus(DEVICE, app.getPackageName(), 2, 0));

        // All three calls reached the health app in call order, including the one that failed.
        assertEquals("connection register connection", new JSONObject(health.deviceStatusRequests.get(0)).getString("property")
                + " " + new JSONObject(health.deviceStatusRequests.get(1)).getString("property")
                + " " + new JSONObject(health.deviceStatusRequests.get(2)).getString("property"));
        JSONObject device = health.devices.get(DEVICE);
        // The stored record keeps the model from the registration together with the later
        // connection status.
        assertEquals("Charm 12 2", device.getString("model_name") + " " + device.getInt("register_status") + " " + device.getInt("connection_status"));
    }
}
