// STAND-IN for the health app (com.sec.android.app.shealth) that the bundled health-connectivity SDK binds to.
package com.sec.android.app.shealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.samsung.android.sdk.healthconnectivity.HealthConnectivitySession;
import com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackConnectionListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackNodeStatusListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackSessionListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.ClientSession;
import com.samsung.android.sdk.healthconnectivity.privileged.core.IService;
import com.samsung.android.sdk.healthconnectivity.privileged.core.ServerSession;
import com.samsung.android.sdk.healthconnectivity.privileged.core.ServiceBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the health app (package com.sec.android.app.shealth), the other app that the
 * bundled health-connectivity SDK binds to. It is not a rebuild of that app: it is the service end
 * of the SDK (IService) with the first commit's ServerSession as its side of each session, and it
 * answers from what it is sent. Session frames travel over real blocking pipes
 * (ShadowPipeParcelFileDescriptor).
 *
 * Use (Robolectric test):
 * <pre>
 *   HealthAppStandIn app = HealthAppStandIn.install(context);   // in @Before
 *   ... the SDK or the app's HealthConnectivityManager calls; idle the main looper after
 *       connectService, since the bind is delivered there ...
 *   HealthAppStandIn.Session s = app.awaitSession(clientId);      // client INIT (102) arrived
 *   app.takeCapability() / app.takeMessage()                      // what the app sent, in order
 *   s.requestCapability(); s.requestDevice(); s.sendMessage(451, app.message(...))
 *   app.deviceStatusRequests                                      // setDeviceStatus JSON, in order
 *   app.close();                                                  // in @After
 * </pre>
 * install() installs the package with versionCode VERSION_CODE (>= 6000000, which selects the SDK
 * path), makes this binder the service that ServiceBinder binds (its action and package), and
 * resets the SDK's static singletons so each test starts unbound. clientId is the package name
 * for a WEARABLE_MANAGER session and the device id for a WEARABLE_DEVICE session.
 *
 * Answers:
 * - getOobeState / isValidCaller: the fields oobeCompleted / callerValid (true unless a test
 *   changes them).
 * - setDeviceStatus(json): "register" needs device_id, package_name, model_name and
 *   register_status 10 or 12; "connection" needs device_id, package_name, connection_status 1 or
 *   2 and suspended_mode, and a registered device. Replies SUCCESS, ERROR_PARSING_EXCEPTION or
 *   ERROR_ILLEGAL_STATE_NOT_REGISTERED; on success the device's record is updated and every
 *   registered connection listener gets it.
 * - getDeviceList: registered (register_status 12) or connected (connection_status 2) devices.
 * - getNodeMonitorInternalList: a node per device, its capability the one the device session
 *   sent; select 2 keeps data_sync_support devices, 3 those with wearable_message.
 * - A capability request (203 with REQUEST_CAPABILITY) is answered with 202: RESPONSE_CAPABILITY
 *   from "shealth" to the request's sender, echoing its wearable_message and device_id.
 * - A DATA REQUEST message (401) is answered with a RESPONSE (453): same sequence_num and version,
 *   sender/receiver and source/destination nodes swapped, body = the request's message_info with
 *   result SUCCESS (and its device_info, if any), compressed as the app compresses bodies.
 */
public class HealthAppStandIn extends IService.Stub {
    public static final String PACKAGE = "com.sec.android.app.shealth";
    public static final int VERSION_CODE = 6100000;
    public static final String SENDER = "com.samsung.android.app.shealth.wearable.syncmanager";
    public static final String REQUEST_CAPABILITY = "com.samsung.shealth.REQUEST_CAPABILITY";
    public static final String RESPONSE_CAPABILITY = "com.samsung.shealth.RESPONSE_CAPABILITY";

    public volatile boolean oobeCompleted = true;
    public volatile boolean callerValid = true;

    /** JSON strings received by setDeviceStatus, in order. */
    public final List<String> deviceStatusRequests = new CopyOnWriteArrayList<>();
    /** Device records by device id, as setDeviceStatus built them. */
    public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    public final Map<String, CallbackConnectionListener> connectionListeners = new ConcurrentHashMap<>();
    public final Map<String, CallbackNodeStatusListener> nodeStatusListeners = new ConcurrentHashMap<>();
    /** Client ids passed to closeSession, in order. */
    public final List<String> closedSessions = new CopyOnWriteArrayList<>();

    private final BlockingQueue<Received> capabilities = new LinkedBlockingQueue<>();
    private final BlockingQueue<Received> messages = new LinkedBlockingQueue<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Session> allSessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger sessionCount = new AtomicInteger();

    /** A frame the app sent: the client id of its session and the JSON it carried. */
    public static final class Received {
        public final String clientId;
        public final JSONObject json;

        Received(String clientId, JSONObject json) {
            this.clientId = clientId;
            this.json = json;
        }
    }

    /** The health app's side of one open session. */
    public final class Session {
        public final String clientId;
        public final HealthConnectivitySession.SessionCategory category;
        public final CallbackSessionListener callback;
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        ServerSession server;
        /** The capability this client sent last, or null. */
        public volatile JSONObject capability;

        Session(String clientId, HealthConnectivitySession.SessionCategory category, CallbackSessionListener callback) {
            this.clientId = clientId;
            this.category = category;
            this.callback = callback;
        }

        /** Sends a capability request (201) to the app. */
        public void requestCapability() {
            try {
                JSONObject json = new JSONObject();
                json.put("capability_type", REQUEST_CAPABILITY);
                json.put("sender", "shealth");
                json.put("receiver", category == HealthConnectivitySession.SessionCategory.WEARABLE_DEVICE ? "wearable" : "wearable_manager");
                json.put("package_name", PACKAGE);
                server.sendData(201, json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Asks the app for its device status (301). */
        public void requestDevice() {
            server.sendData(301, "request device".getBytes(StandardCharsets.UTF_8));
        }

        /** Sends a wearable message to the app: 451 request, 452 request only, 453 response, 454 error. */
        public void sendMessage(int code, JSONObject message) {
            server.sendData(code, message.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Whether the app's ClientSession finished INIT (its 102 frame arrived). */
        public boolean await(long millis) throws InterruptedException {
            return connected.await(millis, TimeUnit.MILLISECONDS);
        }

        /** Whether the session ended on this side (timeout or close). */
        public boolean awaitDisconnected(long millis) throws InterruptedException {
            return disconnected.await(millis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Installs the health app in the Robolectric package manager, serves this stand-in as its
     * bound service and resets the SDK's singletons.
     */
    public static HealthAppStandIn install(Context context) {
        Application application = (Application) context.getApplicationContext();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.versionCode = VERSION_CODE;
        packageInfo.versionName = "6.1.0";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageInfo.applicationInfo.enabled = true;
        shadowOf(application.getPackageManager()).installPackage(packageInfo);

        HealthAppStandIn app = new HealthAppStandIn();
        Intent intent = new Intent(ServiceBinder.ACTION_WEARABLE_SERVICE).setPackage(PACKAGE);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(PACKAGE, PACKAGE + ".WearableHealthService"), app);
        resetSdk();
        return app;
    }

    /** Closes every session this stand-in opened. */
    public void close() {
        for (Session session : allSessions) {
            if (session.server != null) {
                session.server.closeSession();
            }
        }
    }

    public Session awaitSession(String clientId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Session session = sessions.get(clientId);
            if (session != null) {
                return session.await(end - System.currentTimeMillis()) ? session : null;
            }
            Thread.sleep(5);
        }
        return null;
    }

    public Session awaitSession(String clientId) throws InterruptedException {
        return awaitSession(clientId, 5000);
    }

    public Session session(String clientId) {
        return sessions.get(clientId);
    }

    /** The next capability (203) the app sent, or null after the timeout. */
    public Received takeCapability(long millis) throws InterruptedException {
        return capabilities.poll(millis, TimeUnit.MILLISECONDS);
    }

    public Received takeCapability() throws InterruptedException {
        return takeCapability(5000);
    }

    /** The next wearable message (401-404) the app sent, or null after the timeout. */
    public Received takeMessage(long millis) throws InterruptedException {
        return messages.poll(millis, TimeUnit.MILLISECONDS);
    }

    public Received takeMessage() throws InterruptedException {
        return takeMessage(5000);
    }

    /** A wearable message from the health app with the header keys the app reads. */
    public JSONObject message(String message, int sequenceNum, String receiver, String sourceNode,
                              String destinationNode, double version, String type, String body) {
        try {
            JSONObject json = new JSONObject();
            json.put("message", message);
            json.put("sender", SENDER);
            json.put("receiver", receiver);
            json.put("source_node", sourceNode);
            json.put("destination_node", destinationNode);
            json.put("version", version);
            json.put("type", type);
            json.put("sequence_num", sequenceNum);
            json.put("body", body);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A body as the app compresses it: Base64 of the gzip of the JSON text. */
    public static String compressBody(JSONArray body) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(body.toString().getBytes(StandardCharsets.UTF_8));
            gzip.close();
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JSONArray decompressBody(String body) throws IOException, JSONException {
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(body, Base64.NO_WRAP)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = gzip.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new JSONArray(out.toString("UTF-8"));
    }

    // ---- IService ----

    @Override
    public boolean getOobeState() {
        return oobeCompleted;
    }

    @Override
    public boolean isValidCaller() {
        return callerValid;
    }

    @Override
    public String setDeviceStatus(String json) {
        deviceStatusRequests.add(json);
        JSONObject request;
        String deviceId;
        try {
            request = new JSONObject(json);
            deviceId = request.getString("device_id");
            request.getString("package_name");
            String property = request.getString("property");
            if ("register".equals(property)) {
                request.getString("model_name");
                int status = request.getInt("register_status");
                if (status != 10 && status != 12) {
                    return "ERROR_PARSING_EXCEPTION";
                }
            } else if ("connection".equals(property)) {
                int status = request.getInt("connection_status");
                request.getInt("suspended_mode");
                if (status != 1 && status != 2) {
                    return "ERROR_PARSING_EXCEPTION";
                }
                JSONObject known = devices.get(deviceId);
                if (known == null || known.optInt("register_status") != 12) {
                    return "ERROR_ILLEGAL_STATE_NOT_REGISTERED";
                }
            } else {
                return "ERROR_PARSING_EXCEPTION";
            }
        } catch (JSONException e) {
            return "ERROR_PARSING_EXCEPTION";
        }
        JSONObject device;
        try {
            device = devices.containsKey(deviceId) ? devices.get(deviceId) : new JSONObject();
            for (java.util.Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"property".equals(key)) {
                    device.put(key, request.get(key));
                }
            }
        } catch (JSONException e) {
            return "ERROR_PARSING_EXCEPTION";
        }
        devices.put(deviceId, device);
        for (CallbackConnectionListener listener : connectionListeners.values()) {
            try {
                listener.onChanged(device.toString());
            } catch (RemoteException ignored) {
                // a dead listener does not change the result
            }
        }
        return "SUCCESS";
    }

    @Override
    public List<String> getDeviceList(String optionName) {
        List<String> list = new ArrayList<>();
        for (JSONObject device : devices.values()) {
            boolean match = "CONNECTED_DEVICES".equals(optionName)
                    ? device.optInt("connection_status") == 2
                    : device.optInt("register_status") == 12;
            if (match) {
                list.add(device.toString());
            }
        }
        return list;
    }

    @Override
    public List<String> getNodeMonitorInternalList(int select, int category) {
        List<String> list = new ArrayList<>();
        if (category != 0 && category != 3) {
            return list;
        }
        for (Map.Entry<String, JSONObject> entry : devices.entrySet()) {
            Session session = sessions.get(entry.getKey());
            JSONObject capability = session != null && session.capability != null ? session.capability : new JSONObject();
            if ((select == 2 && !capability.optBoolean("data_sync_support"))
                    || (select == 3 && !capability.has("wearable_message"))) {
                continue;
            }
            JSONObject device = entry.getValue();
            try {
                JSONObject node = new JSONObject();
                node.put("ID", entry.getKey());
                node.put("NAME", device.optString("model_name", capability.optString("model_name")));
                node.put("CATEGORY", 0);
                node.put("TYPE", 0);
                node.put("GROUP", 0);
                node.put("UUID", entry.getKey());
                node.put("MANUFACTURER", capability.optString("application_manufacturer"));
                node.put("SUPPORT_APPLICATION", device.optString("package_name"));
                node.put("REGISTER_STATUS", device.optInt("register_status", 10));
                node.put("CONNECTION_STATUS", device.optInt("connection_status", 1));
                node.put("SUSPEND_STATUS", device.optInt("suspended_mode", 0));
                node.put("CAPABILITY", capability.toString());
                list.add(node.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return list;
    }

    @Override
    public void registerNodeStatusListener(String uuid, CallbackNodeStatusListener listener) {
        nodeStatusListeners.put(uuid, listener);
    }

    @Override
    public void unRegisterNodeStatusListener(String uuid) {
        nodeStatusListeners.remove(uuid);
    }

    @Override
    public void registerConnectionListener(String uuid, CallbackConnectionListener listener) {
        connectionListeners.put(uuid, listener);
    }

    @Override
    public void unRegisterConnectionListener(String uuid) {
        connectionListeners.remove(uuid);
    }

    @Override
    public ClientSession openSession(int libVersion, String libUuid, String clientId, String category, CallbackSessionListener callback) {
        final Session session = new Session(clientId, HealthConnectivitySession.SessionCategory.valueOf(category), callback);
        HealthConnectivitySession.SessionListener serverListener = new HealthConnectivitySession.SessionListener() {
            @Override
            public void onConnected(String id) {
                session.connected.countDown();
            }

            @Override
            public void onDisConnected(String id) {
                session.disconnected.countDown();
            }
        };
        session.server = new ServerSession(clientId, serverListener,
                (id, capability) -> onCapability(session, capability),
                message -> onMessage(session, message),
                sessionCount.incrementAndGet(), libVersion, session.category, RuntimeEnvironment.getApplication().getPackageName());
        sessions.put(clientId, session);
        allSessions.add(session);

        // The session crosses the binder as a parcel: the app gets its own ClientSession on the
        // two pipe ends.
        Parcel parcel = Parcel.obtain();
        try {
            session.server.getClientSession().writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ClientSession.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public void closeSession(String clientId, String category) {
        closedSessions.add(clientId);
        Session session = sessions.remove(clientId);
        if (session != null) {
            session.server.closeSession();
            session.disconnected.countDown();
        }
    }

    private void onCapability(Session session, JSONObject capability) {
        session.capability = capability;
        capabilities.add(new Received(session.clientId, capability));
        if (!REQUEST_CAPABILITY.equals(capability.optString("capability_type"))) {
            return;
        }
        try {
            JSONObject response = new JSONObject();
            response.put("capability_type", RESPONSE_CAPABILITY);
            response.put("sender", "shealth");
            response.put("receiver", capability.optString("sender"));
            response.put("package_name", PACKAGE);
            if (capability.has("wearable_message")) {
                response.put("wearable_message", capability.get("wearable_message"));
            }
            if (capability.has("device_id")) {
                response.put("device_id", capability.get("device_id"));
            }
            session.server.sendData(202, response.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onMessage(Session session, JSONObject message) {
        messages.add(new Received(session.clientId, message));
        if (!"REQUEST".equals(message.optString("message")) || !"DATA".equals(message.optString("type"))) {
            return;
        }
        try {
            JSONArray reply = new JSONArray();
            JSONArray body = decompressBody(message.getString("body"));
            for (int i = 0; i < body.length(); i++) {
                JSONObject unit = body.optJSONObject(i);
                if (unit == null) {
                    continue;
                }
                if (unit.has("message_info")) {
                    Object info = unit.get("message_info");
                    JSONObject result = new JSONObject(info instanceof JSONArray ? ((JSONArray) info).getJSONObject(0).toString() : info.toString());
                    result.put("result", "SUCCESS");
                    reply.put(new JSONObject().put("message_info", info instanceof JSONArray ? new JSONArray().put(result) : result));
                } else if (unit.has("device_info")) {
                    reply.put(unit);
                }
            }
            JSONObject response = message("RESPONSE", message.getInt("sequence_num"), message.optString("sender"),
                    message.optString("destination_node"), message.optString("source_node"),
                    message.optDouble("version"), "DATA", compressBody(reply));
            session.sendMessage(453, response);
        } catch (IOException | JSONException e) {
            // a body the health app cannot read gets no answer; the message stays recorded
        }
    }

    /** Gives the SDK's static singletons fresh instances, so no state leaks between tests. */
    public static void resetSdk() {
        try {
            String sdk = "com.samsung.android.sdk.healthconnectivity.";
            setStatic(Class.forName(sdk + "HealthConnectivityConnection"), "sharedInstance", newInstance(sdk + "HealthConnectivityConnection"));
            setStatic(Class.forName(sdk + "HealthConnectivityConnection"), "oobeCompleted", false);
            setStatic(Class.forName(sdk + "HealthConnectivityConnection"), "callerValid", true);
            setStatic(ServiceBinder.class, "service", null);
            setStatic(Class.forName(sdk + "HealthConnectivityDevice"), "instance", newInstance(sdk + "HealthConnectivityDevice"));
            setStatic(Class.forName(sdk + "HealthConnectivityApplicationSession"), "instance", newInstance(sdk + "HealthConnectivityApplicationSession"));
            setStatic(Class.forName(sdk + "HealthConnectivityDeviceSession"), "instance", newInstance(sdk + "HealthConnectivityDeviceSession"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
