/*
 * Builds outgoing request, response and error messages, and turns incoming JSON into results for a
 * registered listener. Each send method validates its arguments in a fixed order and throws
 * IllegalArgumentException at the first failure. It then stores context, device type and version
 * in WearableMessageLibVariables, fills a WearableMessageLibHeader and hands it to
 * WearableMessageLibCommunicator for serialization and sending. registerListener must run first,
 * because both result paths drop their result while no listener is stored. The single lazily
 * created instance holds only one listener, so a later registration replaces the earlier one.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

import static com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.SUCCESS;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.MESSAGE_TYPE;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.ShealthVersion;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage.WearableMessageLibConstants.SyncLog;

import java.lang.reflect.Type;

/**
 * This class contains all the essential method to send and receive message
 * between S Health and Wearable device through service socket.
 */
public class WearableMessageLibManager implements IWearableLibMessage {

    private static final String TAG = "WMLibManager";
    private static WearableMessageLibManager mWearableMessageManager;
    /**
     * Set only by registerListener and read by both result paths, which log and return while it is
     * null.
     */
    private IResultLibListener mResultListener = null;

    private WearableMessageLibManager() {
    }

    /**
     * To get the instance of the class.
     */
    public static WearableMessageLibManager getInstance() {
        // Lazily creates the shared instance, so every caller gets the same object and therefore
        // the same listener.
        if (mWearableMessageManager == null)
            mWearableMessageManager = new WearableMessageLibManager();
        return mWearableMessageManager;
    }

    /**
     * Registers the {@code mResultListener} that receives results.
     */
    @Override
    @Deprecated
    public void registerListener(Context context, long cryptographicNonce, String deviceType,
                                 IResultLibListener resultListener) throws IllegalArgumentException {
        Log.d(TAG, SyncLog.MSG_FLOW + "registerListener : " + deviceType + " lib version : "
                + WearableMessageLibVariables.getmLibVersion());

        // Throw IllegalArgumentException
        if (context == null) {
            // Checks run in order and only the first failure is reported. Only a nonce of exactly
            // 0 is rejected; any other value, negatives included, is accepted.
            throw new IllegalArgumentException("context is null");
        } else if (cryptographicNonce == 0) {
            throw new IllegalArgumentException("nonce is zero");
        } else if (deviceType == null) {
            throw new IllegalArgumentException("deviceType is null");
        } else if (resultListener == null) {
            throw new IllegalArgumentException("listener is null");
        }

        // Stored before the socket is initialized, so any result delivered once the socket is up
        // finds the listener.
        mResultListener = resultListener;
        // Context, nonce and device type go into shared static state that other classes read, for
        // example broadcastData reads the context.
        WearableMessageLibVariables.setAppContext(context);
        WearableMessageLibVariables.setNonceNumber(cryptographicNonce);
        WearableMessageLibVariables.setDeviceType(deviceType);
        // Only initializes the receiving socket through the communicator; nothing is sent here.
        WearableMessageLibCommunicator.getInstance().registeredListener();
    }

    /**
     * This method sends a Request message to S Health.
     */
    @Override
    @Deprecated
    public void requestMessage(Context context, int sequenceNumber, String appName, String provider,
                               String deviceType, double version, String key, String jsonObject)
            throws IllegalArgumentException {
        Log.d(TAG, SyncLog.MSG_FLOW + " requestMessage, sequence : " + sequenceNumber +
                " lib version : " + WearableMessageLibVariables.getmLibVersion());

        // throw Illegal Argument Exception
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        } else if (sequenceNumber <= 0) {
            // Sequence numbers must be at least 1, while a version of exactly 0 passes the version
            // check below.
            throw new IllegalArgumentException("sequence less than 0 or same as 0");
        } else if (appName == null) {
            throw new IllegalArgumentException("sender is null");
        } else if (provider == null) {
            throw new IllegalArgumentException("receiver is null");
        } else if (deviceType == null) {
            throw new IllegalArgumentException("deviceType is null");
        } else if (version < 0) {
            throw new IllegalArgumentException("version less than 0");
        } else if (key == null) {
            throw new IllegalArgumentException("type is null");
        } else if (jsonObject == null) {
            throw new IllegalArgumentException("requestBody is null");
        }

        // Shared state is written only after validation, but before the version check, so it keeps
        // these values even when that check throws.
        WearableMessageLibVariables.setAppContext(context);
        WearableMessageLibVariables.setDeviceType(deviceType);
        WearableMessageLibVariables.setVersion(version);

        WearableMessageLibHeader messageItem = new WearableMessageLibHeader();

        // compare the shealth version
        int appVersionCode = WearableMessageLibUtil.getAppVersionCode();
        // The message string is chosen by version code: -1 throws; 4500000 is below SHEALTH_4_6
        // (4600000) and gets TYPE_REQUEST_WEARABLE; 4600000 or more gets TYPE_REQUEST.
        if (appVersionCode == ShealthVersion.SHEALTH_VERSION_NAME_EMPTY) {
            throw new IllegalArgumentException("SHealth version name is empty");
        } else if (appVersionCode < ShealthVersion.SHEALTH_4_6) {
            messageItem.setMessage(MESSAGE_TYPE.TYPE_REQUEST_WEARABLE);
        } else {
            messageItem.setMessage(MESSAGE_TYPE.TYPE_REQUEST);
        }

        // Arguments map onto header fields: appName becomes sender, provider becomes receiver, and
        // key becomes type.
        messageItem.setSequence_num(sequenceNumber);
        messageItem.setSender(appName);
        messageItem.setReceiver(provider);
        messageItem.setVersion(version);
        messageItem.setDevice(deviceType);
        messageItem.setType(key);
        messageItem.setBody(jsonObject);

        Log.d(TAG, SyncLog.MSG_FLOW + " requestMessage : " + messageItem.toString());
        // The communicator serializes the header to JSON and passes the UTF-8 bytes to the socket
        // manager; the caller gets no status back.
        WearableMessageLibCommunicator.getInstance().sendData(messageItem);

    }

    /**
     * This method sends a Response message to S Health.
     */
    @Override
    @Deprecated
    public void responseMessage(Context context, int sequenceNumber, String appName, String provider,
                                String deviceType, double version, String key, String jsonObject) throws IllegalArgumentException {
        Log.d(TAG, SyncLog.MSG_FLOW + " responseMessage, sequence : " + sequenceNumber +
                " lib version : " + WearableMessageLibVariables.getmLibVersion());

        // throw Illegal Argument Exception
        if (context == null) {
            throw new IllegalArgumentException("type is null");
        } else if (sequenceNumber <= 0) {
            throw new IllegalArgumentException("sequenceNumber less than 0");
        } else if (appName == null) {
            throw new IllegalArgumentException("sender is null");
        } else if (provider == null) {
            throw new IllegalArgumentException("receiver is null");
        } else if (deviceType == null) {
            throw new IllegalArgumentException("deviceType is null");
        } else if (version < 0) {
            throw new IllegalArgumentException("version less than 0");
        } else if (key == null) {
            throw new IllegalArgumentException("type is null");
        } else if (jsonObject == null) {
            throw new IllegalArgumentException("body is null");
        }
        // As in requestMessage, shared state is updated before the version check.
        WearableMessageLibVariables.setAppContext(context);
        WearableMessageLibVariables.setDeviceType(deviceType);
        WearableMessageLibVariables.setVersion(version);
        WearableMessageLibHeader messageItem = new WearableMessageLibHeader();

        int appVersionCode = WearableMessageLibUtil.getAppVersionCode();
        // Unlike requestMessage, an empty version code returns with nothing sent and no exception.
        // Otherwise the same 4600000 threshold selects TYPE_RESPONSE_WEARABLE or TYPE_RESPONSE.
        if (appVersionCode == ShealthVersion.SHEALTH_VERSION_NAME_EMPTY)
            return;
        else if (appVersionCode < ShealthVersion.SHEALTH_4_6) {
            messageItem.setMessage(MESSAGE_TYPE.TYPE_RESPONSE_WEARABLE);
        } else {
            messageItem.setMessage(MESSAGE_TYPE.TYPE_RESPONSE);
        }

        messageItem.setSequence_num(sequenceNumber);
        messageItem.setSender(appName);
        messageItem.setReceiver(provider);
        messageItem.setVersion(version);
        messageItem.setDevice(deviceType);
        messageItem.setType(key);
        messageItem.setBody(jsonObject);

        Log.d(TAG, SyncLog.MSG_FLOW + " responseMessage : " + messageItem.toString());
        WearableMessageLibCommunicator.getInstance().sendData(messageItem);
    }

    /**
     * This method sends an Error message to S Health.
     */
    @Override
    @Deprecated
    public void errorMessage(Context context, String appName, String provider, String deviceType,
                             double version, String errorMessage) throws IllegalArgumentException {
        Log.d(TAG, SyncLog.MSG_FLOW + " errorMessage, error : " + errorMessage +
                " lib version : " + WearableMessageLibVariables.getmLibVersion());

        // throw Illegal Argument Exception
        if (context == null) {
            throw new IllegalArgumentException("type is null");
        } else if (appName == null) {
            throw new IllegalArgumentException("sender is null");
        } else if (provider == null) {
            throw new IllegalArgumentException("receiver is null");
        } else if (deviceType == null) {
            throw new IllegalArgumentException("deviceType is null");
        } else if (version < 0) {
            throw new IllegalArgumentException("version less than 0");
        } else if (errorMessage == null) {
            throw new IllegalArgumentException("errorReason is null");
        }

        WearableMessageLibVariables.setAppContext(context);
        WearableMessageLibVariables.setDeviceType(deviceType);
        WearableMessageLibVariables.setVersion(version);

        WearableMessageLibHeader messageItem = new WearableMessageLibHeader();
        // No version check is made for errors; TYPE_ERROR is used for every app version, and the
        // error text travels as the body.
        messageItem.setMessage(MESSAGE_TYPE.TYPE_ERROR);
        messageItem.setSender(appName);
        messageItem.setReceiver(provider);
        messageItem.setVersion(version);
        messageItem.setDevice(deviceType);
        // An error has no caller sequence number, so 0 is sent, a value the request and response
        // checks would reject; the type is fixed to DATA.
        messageItem.setSequence_num(0);
        messageItem.setType("DATA");
        messageItem.setBody(errorMessage);

        Log.d(TAG, SyncLog.MSG_FLOW + " errorMessage : " + messageItem.toString());
        WearableMessageLibCommunicator.getInstance().sendData(messageItem);
    }

    /**
     * This method receives Data from service socket.
     */
    protected void onResult(String json) {
        Log.d(TAG, SyncLog.MSG_FLOW + " onResult lib version : " +
                WearableMessageLibVariables.getmLibVersion());
        // With no registered listener, the incoming JSON is discarded without parsing.
        if (mResultListener == null) {
            Log.d(TAG, SyncLog.MSG_FLOW + " mResultListener is null in onResult");
            return;
        }

        WearableMessageLibHeader wearableMessageLibHeader = null;
        // The TypeToken supplies the header type that Gson uses to build the object reflectively.
        Type type = new TypeToken<WearableMessageLibHeader>() {
        }.getType();

        // Malformed JSON ends the call after printing the stack trace, and the listener is not
        // told.
        try {
            wearableMessageLibHeader = new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Gson returns null for null or empty input, which is also dropped without notifying the
        // listener.
        if (wearableMessageLibHeader == null) {
            Log.d(TAG, SyncLog.MSG_FLOW + " wearableMessageLibHeader is null in onResult");
            return;
        }

        Log.d(TAG, SyncLog.MSG_FLOW + " Message : " + wearableMessageLibHeader.toString());

        // A reply with no message field gives null here, which the comparisons below treat as a
        // non-error type.
        String result = wearableMessageLibHeader.getMessage();
        // Both error type strings make the body the result; for example, type ERROR with body
        // "timeout" gives result "timeout". Any other type, including null, gives SUCCESS.
        if (WearableMessageLibConstants.TYPE_ERROR_PROVIDER.equals(result)
                || MESSAGE_TYPE.TYPE_ERROR.equals(result))
            wearableMessageLibHeader.setResult(wearableMessageLibHeader.getBody());
        else
            wearableMessageLibHeader.setResult(SUCCESS);

        // Exceptions from the listener are caught and printed so they do not propagate to whatever
        // delivered the JSON.
        try {
            mResultListener.onResult(wearableMessageLibHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a failure found inside the library as a synthetic header that has only the message
     * TYPE_ERROR and the given result set; other fields are left unset.
     */
    protected void onResultInternalError(String result) {
        Log.d(TAG, SyncLog.MSG_FLOW + " onResultError lib version : " + WearableMessageLibVariables.getmLibVersion());
        if (mResultListener == null) {
            Log.d(TAG, SyncLog.MSG_FLOW + "mResultListener is null in onResultError");
            return;
        }

        WearableMessageLibHeader wearableMessageLibHeader = new WearableMessageLibHeader();
        wearableMessageLibHeader.setMessage(MESSAGE_TYPE.TYPE_ERROR);
        wearableMessageLibHeader.setResult(result);
        // As in onResult, exceptions from the listener are caught and printed here.
        try {
            mResultListener.onResult(wearableMessageLibHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
