/*
 * Sends device connection and registration status to a bound health connectivity service, asks it
 * for device and node lists, and passes its status callbacks on to local listeners. Each public
 * call needs the service interface from HealthConnectivityConnection and a valid caller. Queries
 * and listener calls also need OOBE to be complete. The status setters check their int arguments,
 * pack them into a JSON string for setDeviceStatus, and turn the name the service returns back
 * into a Result. For each kind of listener, one callback stub is registered with the service under
 * a random id, and it relays every event to all listeners kept in a map on the singleton; the
 * protected unregister methods clear that state so a later set call registers again.
 */
package com.samsung.android.sdk.healthconnectivity;

import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.samsung.android.sdk.healthconnectivity.object.HealthDevice;
import com.samsung.android.sdk.healthconnectivity.object.Node;
import com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackConnectionListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.CallbackNodeStatusListener;
import com.samsung.android.sdk.healthconnectivity.privileged.core.IService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All public operations are static, but listener state lives on the single instance, so the static
 * methods and the callback stubs reach it through the instance field.
 */
public class HealthConnectivityDevice {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance,
     * and every read and write of listener state goes through it.
     */
    static HealthConnectivityDevice instance = new HealthConnectivityDevice();

    private HealthConnectivityDevice() {
        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> HealthConnectivityDevice()");
    }

    protected static HealthConnectivityDevice getInstance() {
        return instance;
    }

    public static class Common {
        /**
         * JSON field names of the request that setConnectionStatus and setRegisterStatus build;
         * PROPERTY marks which kind of status the request carries.
         */
        public static class Key {
            public static final String PROPERTY = "property";

            public static final String DEVICE_ID = "device_id";
            public static final String PACKAGE_NAME = "package_name";
            public static final String MODEL_NAME = "model_name";
            public static final String CONNECTION_STATUS = "connection_status";
            public static final String REGISTER_STATUS = "register_status";
            public static final String SUSPENDED_MODE = "suspended_mode";
        }
    }

    /**
     * Values of the property field: CONNECTION is used by setConnectionStatus and REGISTER by
     * setRegisterStatus, and both requests go through the same setDeviceStatus call.
     */
    public static class PropertyValue {
        public static final String CONNECTION = "connection";
        public static final String REGISTER = "register";
    }

    /**
     * Only these two ints pass setConnectionStatus; any other value throws
     * IllegalArgumentException before the service is contacted.
     */
    public static class ConnectionStatusValue {
        public static final int DISCONNECTED = 1;
        public static final int CONNECTED = 2;
    }
    /**
     * setConnectionStatus accepts 0, 1, 2, 4 and the plain value 5; every other value throws
     * IllegalArgumentException.
     */
    public static class SuspendedModeValue {
        public static final int OFF = 0;
        public static final int POWER_SAVING_MODE = 1;
        @Deprecated
        public static final int POWER_SAVING_MODE_OFF = 2;
        public static final int SCS_MODE = 4;
    }

    /**
     * setRegisterStatus accepts only 10 and 12 and throws IllegalArgumentException for anything
     * else.
     */
    public static class RegisterStatusValue {
        public static final int UNREGISTERED = 10;
        public static final int REGISTERED = 12;
    }

    /**
     * This enum indicates the result.
     */
    public enum Result {
        /**
         * Operation is successfully completed.
         */
        SUCCESS,
        /**
         * Binding failed.
         */
        ERROR_BINDING_FAIL,
        /**
         * Exception for not registered.
         */
        ERROR_ILLEGAL_STATE_NOT_REGISTERED,
        /**
         * Exception for already registered.
         */
        ERROR_ILLEGAL_STATE_NOT_UNREGISTERED,
        /**
         * I/O error.
         */
        ERROR_IO_EXCEPTION,
        /**
         * JSON parsing error
         */
        ERROR_PARSING_EXCEPTION,
        /**
         * Internal error.
         */
        ERROR_UNKNOWN
    }

    public interface DeviceListener {
        /**
         * Callback requested.
         */
        void onRequested();
    }

    /**
     * Becomes true once connectionCallback is registered with the service. It is set only after
     * the register call returns, so a failed register leaves it false and the next setListener
     * tries again. unRegisterConnectionListener resets it.
     */
    @Deprecated
    private boolean connectionListenerRegistered = false;
    /**
     * Same rule for nodeStatusCallback, which setNodeListener sets and
     * unRegisterNodeStatusListener resets.
     */
    private boolean nodeListenerRegistered = false;

    /**
     * Random id from createListenerUuid under which connectionCallback was registered; the
     * unregister method needs it to release the registration and then sets it back to null.
     */
    @Deprecated
    private String connectionListenerUuid = null;
    /**
     * Node counterpart of the id above, held from a successful setNodeListener until
     * unRegisterNodeStatusListener.
     */
    private String nodeListenerUuid = null;

    /**
     * Local listeners keyed by their toString(); putting the same object again replaces its entry,
     * so it is not notified twice. ConcurrentHashMap lets a stub iterate while setListener adds,
     * without ConcurrentModificationException, though an entry added during a dispatch may or may
     * not get that event.
     */
    @Deprecated
    ConcurrentHashMap<String, ConnectionListener> connectionListeners = new ConcurrentHashMap<>();
    /**
     * Node status listeners, keyed and iterated the same way as the connection listeners.
     */
    ConcurrentHashMap<String, CallbackNodeStatusListener> nodeStatusListeners = new ConcurrentHashMap<>();

    /**
     * Receives the parsed device together with its register, connection and suspended values, all
     * read from the same HealthDevice.
     */
    public interface ConnectionListener {
        void onChanged(HealthDevice deviceStatus, int registerStatus, int connectionStatus, int suspendedMode);
    }

    /**
     * The single stub handed to the service for all connection listeners; it parses each event
     * once and relays it to every entry in connectionListeners.
     */
    private CallbackConnectionListener connectionCallback = new CallbackConnectionListener.Stub() {
        @Override
        public void onChanged(String deviceInfoString) throws RemoteException {
            HealthDevice healthDevice;
            try {
                healthDevice = new HealthDevice(deviceInfoString);
            } catch (IllegalArgumentException iae) {
                Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + iae.toString());
                return;
            }
            for (Map.Entry<String, ConnectionListener> entry : instance.connectionListeners.entrySet()) {
                ConnectionListener connectionListener = entry.getValue();
                Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> mCallbackSessionListener, onChanged() : " + connectionListener.toString());
                // Each listener runs in its own try, so an exception from one is logged and the
                // remaining listeners are still notified.
                try {
                    connectionListener.onChanged(healthDevice, healthDevice.getRegisterStatus(), healthDevice.getConnectionStatus(), healthDevice.getSuspendedMode());
                } catch (Exception e) {
                    Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + e.toString());
                }
            }
        }
    };

    /**
     * Relays the raw node info string unchanged to every node listener. Nothing is parsed here, so
     * each listener gets the string exactly as the service sent it.
     */
    private CallbackNodeStatusListener nodeStatusCallback = new CallbackNodeStatusListener.Stub() {
        @Override
        public void onChanged(String nodeInfoString) throws RemoteException {
            for (Map.Entry<String, CallbackNodeStatusListener> entry : instance.nodeStatusListeners.entrySet()) {
                CallbackNodeStatusListener nodeStatusListener = entry.getValue();
                Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> mCallbackNodeStatusListener, onChanged() : " + nodeStatusListener.toString());
                // Per-listener try, as in the connection stub, so one failing listener does not
                // stop the loop.
                try {
                    nodeStatusListener.onChanged(nodeInfoString);
                } catch (Exception e) {
                    Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> mCallbackNodeStatusListener exception, reason : " + e.toString());
                }
            }
        }
    };

    /**
     *
     * @param deviceId      Device ID
     * @param packageName   Package name
     * @param rawConnectionStatus See {@link ConnectionStatusValue}
     * @param rawSuspendedMode See {@link SuspendedModeValue}
     * @return Result of the request
     * @throws RemoteException Thrown when the caller is invalid or the service call fails.
     */
    public static Result setConnectionStatus(String deviceId,
                                             String packageName,
                                             int rawConnectionStatus,
                                             int rawSuspendedMode)
            throws RemoteException, IllegalArgumentException, IllegalStateException
    {
        // deviceId is checked before the caller and before the binding, so a null id throws
        // IllegalArgumentException even when no service is bound.
        if (deviceId == null) {
            throw new IllegalArgumentException("deviceId is null");
        }

        if (!HealthConnectivityConnection.isValidCaller()) {
            throw new RemoteException("invalid caller");
        }

        // Argument checks also run before the binding check, and an invalid status throws rather
        // than returning a Result.
        switch (rawConnectionStatus) {
            case ConnectionStatusValue.CONNECTED:
            case ConnectionStatusValue.DISCONNECTED:
                break;
            default:
                throw new IllegalArgumentException("connectionStatus is invalid.");
        }

        // The deprecated POWER_SAVING_MODE_OFF value is still accepted here, along with the plain
        // value 5.
        switch (rawSuspendedMode) {
            case SuspendedModeValue.OFF:
            case SuspendedModeValue.POWER_SAVING_MODE:
            case SuspendedModeValue.SCS_MODE:
            case SuspendedModeValue.POWER_SAVING_MODE_OFF:
            case 5:
                break;
            default:
                throw new IllegalArgumentException("suspendedMode is invalid.");
        }

        // Builds for example {property: connection, device_id: id, package_name: pkg,
        // connection_status: 2, suspended_mode: 0}. A null packageName leaves its key out, because
        // org.json put removes a key whose value is null.
        JSONObject parameter = new JSONObject();
        try {
            parameter.put(Common.Key.PROPERTY, PropertyValue.CONNECTION);
            parameter.put(Common.Key.DEVICE_ID, deviceId);
            parameter.put(Common.Key.PACKAGE_NAME, packageName);
            parameter.put(Common.Key.CONNECTION_STATUS, rawConnectionStatus);
            parameter.put(Common.Key.SUSPENDED_MODE, rawSuspendedMode);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> JSONException : " + e.toString());
            return Result.ERROR_PARSING_EXCEPTION;
        }

        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        // Unlike the list and listener methods, an unbound service here gives ERROR_BINDING_FAIL
        // instead of IllegalStateException.
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            return Result.ERROR_BINDING_FAIL;
        }

        // Logs only the first half of an id whose half-length exceeds 3, that is, ids of 8 or more
        // characters. A 10-character id logs its first 5 characters followed by ***, while a
        // 7-character id has half-length 3 and is logged whole.
        String shortDeviceId = (deviceId.length() / 2 > 3) ? deviceId.substring(0, deviceId.length() / 2) : deviceId;

        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> setConnectionStatus(), deviceId : "
                + shortDeviceId + "***, connectionStatus : " + rawConnectionStatus + ", suspendedMode : " + rawSuspendedMode);

        try {
            String rawResult = iService.setDeviceStatus(parameter.toString());
            // The service answers with the name of a Result constant and valueOf maps it back, so
            // the enum names must match the service strings exactly.
            Result result = Result.valueOf(rawResult);
            Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> setConnectionStatus(), result : " + result.name());
            return result;
        } catch (RemoteException e) {
            throw new RemoteException(e.toString());
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + e.toString());
            return Result.ERROR_UNKNOWN;
        }
    }

    /**
     *
     * @param deviceId      Device ID
     * @param packageName   Package name
     * @param modelName     Model name
     * @param rawRegisterStatus See {@link RegisterStatusValue}
     * @return Result of the request
     * @throws RemoteException Thrown when the caller is invalid or the service call fails.
     * @throws IllegalArgumentException Thrown when the device ID is null or the register status is invalid.
     * @throws IllegalStateException
     */
    public static Result setRegisterStatus(String deviceId,
                                           String packageName,
                                           String modelName,
                                           int rawRegisterStatus)
            throws RemoteException, IllegalArgumentException, IllegalStateException
    {
        // Same order as setConnectionStatus: null id, caller, status value, JSON, binding and then
        // the service call.
        if (deviceId == null) {
            throw new IllegalArgumentException("clientId is null");
        }

        if (!HealthConnectivityConnection.isValidCaller()) {
            throw new RemoteException("invalid caller");
        }

        switch (rawRegisterStatus) {
            case RegisterStatusValue.REGISTERED:
            case RegisterStatusValue.UNREGISTERED:
                break;
            default:
                throw new IllegalArgumentException("registerStatus is invalid.");
        }

        // Goes through the same setDeviceStatus call as the connection request; only the property
        // value and the status keys differ, with model_name added.
        JSONObject parameter = new JSONObject();
        try {
            parameter.put(Common.Key.PROPERTY, PropertyValue.REGISTER);
            parameter.put(Common.Key.DEVICE_ID, deviceId);
            parameter.put(Common.Key.PACKAGE_NAME, packageName);
            parameter.put(Common.Key.MODEL_NAME, modelName);
            parameter.put(Common.Key.REGISTER_STATUS, rawRegisterStatus);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> JSONException : " + e.toString());
            return Result.ERROR_PARSING_EXCEPTION;
        }

        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            return Result.ERROR_BINDING_FAIL;
        }

        // Same masking rule as in setConnectionStatus.
        String shortDeviceId = (deviceId.length() / 2 > 3) ? deviceId.substring(0, deviceId.length() / 2) : deviceId;

        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> setRegisterStatus(), deviceId : "
                + shortDeviceId + "***, registerStatus : " + rawRegisterStatus);

        try {
            String rawResult = iService.setDeviceStatus(parameter.toString());
            // The returned name is mapped back to a Result the same way as in setConnectionStatus,
            // with the same fallback to ERROR_UNKNOWN.
            Result result = Result.valueOf(rawResult);
            Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> setRegisterStatus(), result : " + result.name());
            return result;
        } catch (RemoteException e) {
            throw new RemoteException(e.toString());
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + e.toString());
            return Result.ERROR_UNKNOWN;
        }

    }

    /**
     * This enum indicates available commands.
     */
    @Deprecated
    public enum Option {
        /**
         * The ALL_REGISTERED_DEVICES command from the {Option} class is used to retrieve all registered Wear devices from the service side.
         */
        ALL_REGISTERED_DEVICES,
        /**
         * The CONNECTED_DEVICES command from the {Option} class is used to obtain the list of connected Wear devices.
         */
        CONNECTED_DEVICES
    }

    /**
     * @param option Command type. See {@link Option}.
     * @return Wear devices list which SDK retrieves from the service side
     * @throws RemoteException Can be thrown when the caller is invalid.
     * @throws IllegalStateException Can be thrown when HealthConnect is not bind or OOBE(Out Of Box Experience) is not completed.
     */
    @Deprecated
    public static List<HealthDevice> getDeviceList(Option option) throws RemoteException, IllegalStateException {
        // The checks run binding first, then caller, then OOBE, so an unbound service throws
        // IllegalStateException before the caller is checked; the setters check the caller first.
        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            throw new IllegalStateException("service is not connected");
        }

        if (!HealthConnectivityConnection.isValidCaller()) {
            throw new RemoteException("invalid caller");
        }

        if (!HealthConnectivityConnection.isOobeCompleted()) {
            throw new IllegalStateException("oobe needed");
        }

        try {
            // option must be non-null; its name is both the command string sent to the service and
            // part of the log prefix.
            String logPrefix = "getDeviceList(" + option.name() + "), ";
            List<String> list = iService.getDeviceList(option.name());
            // A null reply gives a null result rather than an empty list, and entries that fail to
            // parse are skipped.
            return parseDeviceList(list, logPrefix);
        } catch (RemoteException e) {
            throw new RemoteException(e.toString());
        }

    }

    /**
     * Runs the same three checks as getDeviceList, then always asks for NODE_LIST_WITH_CATEGORY;
     * the result is never null.
     */
    public static List<Node> getNodeList(Node.NodeCategory category) throws RemoteException, IllegalStateException {

        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            throw new IllegalStateException("service is not connected");
        }

        if (!HealthConnectivityConnection.isValidCaller()) {
            throw new RemoteException("invalid caller");
        }

        if (!HealthConnectivityConnection.isOobeCompleted()) {
            throw new IllegalStateException("oobe needed");
        }

        return fetchNodeList(NodeListSelectValue.NODE_LIST_WITH_CATEGORY, category);
    }


    /**
     * static synchronized locks the class, so this is serialized with setListener. The unregister
     * methods are synchronized on the instance and take a different lock.
     */
    public static synchronized void setNodeListener(CallbackNodeStatusListener nodeStatusListener)
            throws RemoteException, IllegalArgumentException, IllegalStateException {
        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> setNodeListener()");

        if (nodeStatusListener == null) {
            throw new IllegalArgumentException("node status listener is null.");
        }

        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            throw new IllegalStateException("service is not connected");
        }

        if (!HealthConnectivityConnection.isValidCaller()) {
            throw new RemoteException("invalid caller");
        }

        if (!HealthConnectivityConnection.isOobeCompleted()) {
            throw new IllegalStateException("oobe needed");
        }

        // The listener is added before the service registration, so it stays in the map even if
        // the registration below fails.
        instance.nodeStatusListeners.put(nodeStatusListener.toString(), nodeStatusListener);

        //register the callback with the service only once
        try {
            // Only the first successful call registers nodeStatusCallback; later calls just add to
            // the map, since the one stub already relays to every entry.
            if (!instance.nodeListenerRegistered) {
                // A new id is created on each attempt until one registration succeeds.
                instance.nodeListenerUuid = createListenerUuid();

                iService.registerNodeStatusListener(instance.nodeListenerUuid, instance.nodeStatusCallback);
                instance.nodeListenerRegistered = true;
                Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> registerNodeStatusListener to WearableService");
            } else {
                Log.w("[HealthConnectivity]", "HealthConnectivityDevice >> mRegisteredNodeStatusListener is true.");
            }
        } catch (RemoteException re) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + re.toString());
        }
    }


    /**
     * The flag and map are reset first, so even when the id is missing or the service is gone, a
     * later setNodeListener starts fresh and registers again.
     */
    protected synchronized void unRegisterNodeStatusListener() {
        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> unRegisterConnectionListener()");

        instance.nodeListenerRegistered = false;

        instance.nodeStatusListeners.clear();
        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        // A null id means nothing was registered with the service, so there is nothing to release.
        if (instance.nodeListenerUuid == null) {
            Log.w("[HealthConnectivity]", "HealthConnectivityDevice >> mConnectionListenerUuid is null.");
            return;
        }
        // Without a service, the id is dropped without telling the service.
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            instance.nodeListenerUuid = null;
            return;
        }

        // The id is cleared afterwards whether or not this call succeeds.
        try {
            iService.unRegisterNodeStatusListener(instance.nodeListenerUuid);
        } catch (RemoteException re) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + re.toString());
        }
        instance.nodeListenerUuid = null;
    }

    /**
     * @deprecated use {@link HealthConnectivityDevice#setNodeListener(CallbackNodeStatusListener)} instead.
     */
    @Deprecated
    public static synchronized void setListener(ConnectionListener connectionListener)
            throws IllegalArgumentException, IllegalStateException, RemoteException {

        // Mirrors setNodeListener for ConnectionListener: null check, then binding, caller and
        // OOBE checks, a map insert, and a one-time registration of connectionCallback.
        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> setListener()");
        if (connectionListener == null) {
            throw new IllegalArgumentException("connection listener is null.");
        }
        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            throw new IllegalStateException("service is not connected");
        }


        if (!HealthConnectivityConnection.isValidCaller()) {
            throw new RemoteException("invalid caller");
        }

        if (!HealthConnectivityConnection.isOobeCompleted()) {
            throw new IllegalStateException("oobe needed");
        }

        // As with node listeners, the entry is kept even if the service registration below fails.
        instance.connectionListeners.put(connectionListener.toString(), connectionListener);

        //register the callback with the service only once
        try {
            // A failed registration leaves the flag false, so a later setListener makes a new id
            // and tries again.
            if (!instance.connectionListenerRegistered) {
                instance.connectionListenerUuid = createListenerUuid();
                iService.registerConnectionListener(instance.connectionListenerUuid, instance.connectionCallback);
                instance.connectionListenerRegistered = true;
                Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> registerConnectionListener to WearableService");
            } else {
                Log.w("[HealthConnectivity]", "HealthConnectivityDevice >> mRegisteredConnectionListener is true.");
            }
        } catch (RemoteException re) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + re.toString());
        }
    }

    /**
     * Mirrors unRegisterNodeStatusListener for the connection callback: reset the flag and map,
     * then release the id with the service if both exist.
     */
    protected synchronized void unRegisterConnectionListener() {
        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> unRegisterConnectionListener()");

        instance.connectionListenerRegistered = false;

        instance.connectionListeners.clear();
        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        if (instance.connectionListenerUuid == null) {
            Log.w("[HealthConnectivity]", "HealthConnectivityDevice >> mConnectionListenerUuid is null.");
            return;
        }
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            instance.connectionListenerUuid = null;
            return;
        }

        try {
            iService.unRegisterConnectionListener(instance.connectionListenerUuid);
        } catch (RemoteException re) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + re.toString());
        }
        instance.connectionListenerUuid = null;
    }

    /**
     * methodName is only a log prefix. A null list returns null; otherwise each JSON string
     * becomes a HealthDevice, and strings it rejects are logged and skipped, so the result can be
     * shorter than the input or empty.
     */
    private static List<HealthDevice> parseDeviceList(List<String> list, String methodName) {

        if (list == null) {
            Log.w("[HealthConnectivity]", "HealthConnectivityDevice >> list is null.");
            return null;
        }

        Log.d("[HealthConnectivity]", "HealthConnectivityDevice >> " + methodName + "list size : " + list.size());
        List<HealthDevice> returnList = new ArrayList<>();
        for (String jsonStr : list) {
            try {
                HealthDevice device = new HealthDevice(jsonStr);
                returnList.add(device);
            } catch (IllegalArgumentException iae) {
                Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> exception, reason : " + iae.toString());
            }
        }
        return returnList;
    }


    /**
     * Returns the first 10 characters of the Base64 of an MD5 digest over a fresh random UUID
     * string. The 16-byte digest encodes to 24 characters plus the newline that flag 0
     * (Base64.DEFAULT) adds, so the substring always fits and drops the newline. If MD5 or UTF-8
     * is unavailable, it returns uuidStr, a separate random UUID in its usual 36-character form.
     */
    private static String createListenerUuid() {
        String uuidStr =  UUID.randomUUID().toString();
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            try {
                mdEnc.update(UUID.randomUUID().toString().getBytes("UTF-8"));

            } catch (UnsupportedEncodingException uee) {
                return uuidStr;
            }
            String s = Base64.encodeToString(mdEnc.digest(), 0);

            return s.substring(0, 10);

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
            return uuidStr;
        }
    }

    /**
     * Checks only the binding, and the public caller does the caller and OOBE checks. category
     * must be non-null for the three accepted types, because its int code is sent along with the
     * type's code.
     */
    private static List<Node> fetchNodeList(NodeListSelectValue type, Node.NodeCategory category) throws IllegalStateException {

        HealthConnectivityConnection connectivityConnection = HealthConnectivityConnection.getInstance();
        IService iService = connectivityConnection.getInterface();
        if (iService == null) {
            Log.e("[HealthConnectivity]", "HealthConnectivityDevice >> iService is null.");
            throw new IllegalStateException("service is not connected");
        }
        List<String> list = null;
        // INVALID_VALUE falls to the default branch, where it is logged, list stays null and an
        // empty list is returned.
        switch (type) {
            case NODE_LIST_WITH_CATEGORY:
            case DATA_SYNC_SUPPORT:
            case WEARABLE_MESSAGE_SUPPORT:
                try {
                    list = iService.getNodeMonitorInternalList(type.getIntValue(), category.getIntValue());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e.getMessage());
                }
                break;
            default:
                Log.e("[HealthConnectivity]", "Invalid enum value : " + type.name());
        }
        List<Node> returnList = null;
        // A null reply, an empty reply and a reply whose entries all fail to parse all end as an
        // empty list, never null.
        if (list == null || list.size() == 0) {
            Log.d("[HealthConnectivity]", "List is null or size 0");
        } else {
            returnList = new ArrayList<>();
            Iterator<String> itr = list.iterator();
            while (itr.hasNext()) {
                String data = itr.next();
                try {
                    // Each entry must be a JSON object string; entries that fail to parse are
                    // printed and skipped.
                    Node node = new Node(new JSONObject(data));
                    returnList.add(node);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (returnList == null) {
            returnList = new ArrayList<>();
        }

        return returnList;
    }

    /**
     * Int codes sent to getNodeMonitorInternalList as its first argument. Only codes 1 to 3 reach
     * the service, since fetchNodeList does not send INVALID_VALUE.
     */
    public enum NodeListSelectValue {
        INVALID_VALUE(-1),

        NODE_LIST_WITH_CATEGORY(1),
        DATA_SYNC_SUPPORT(2),
        WEARABLE_MESSAGE_SUPPORT(3);

        private int intValue;
        NodeListSelectValue(int intValue) {
            this.intValue = intValue;
        }

        public final int getIntValue() {
            return intValue;
        }
    }


}
