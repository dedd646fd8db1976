/*
 * Both public methods pass their fields to send; they differ only in the numeric frame type and
 * the "message" text. send rejects a null session id with IllegalArgumentException. It then
 * encodes the fields into one JSON object and hands the bytes, with the frame type, to the session
 * singleton that claims the id. A false result means either the JSON could not be built or no
 * session owns the id.
 */
package com.samsung.android.sdk.healthconnectivity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Sends wearable messages (request and response) on an open session. The message is JSON with the
 * header keys the receiving side reads, sent as UTF-8 on the session that owns the id: the device
 * session first, then the application session.
 */
public class HealthConnectivityMessage {

    /**
     * Receives a message from the service as UTF-8 JSON text and its length in bytes.
     */
    public interface MessageListener {
        void onReceived(byte[] message, int length);
    }

    // 401: request message, 403: response message
    private static final int REQUEST = 401;
    private static final int RESPONSE = 403;

    /**
     * Callers supply only routing and payload fields; the frame type and "message" text are fixed
     * per method.
     */
    public static boolean requestMessage(String sessionId, int sequenceNum, String sender, String receiver,
                                         String sourceNode, String destinationNode, double version, String type, String body)
            throws IllegalArgumentException {
        return send(REQUEST, "REQUEST", sessionId, sequenceNum, sender, receiver, sourceNode, destinationNode, version, type, body);
    }

    public static boolean responseMessage(String sessionId, int sequenceNum, String sender, String receiver,
                                          String sourceNode, String destinationNode, double version, String type, String body)
            throws IllegalArgumentException {
        return send(RESPONSE, "RESPONSE", sessionId, sequenceNum, sender, receiver, sourceNode, destinationNode, version, type, body);
    }

    private static boolean send(int code, String message, String sessionId, int sequenceNum, String sender, String receiver,
                                String sourceNode, String destinationNode, double version, String type, String body) {
        if (sessionId == null) {
            throw new IllegalArgumentException("sessionId is null");
        }
        Log.d("[HealthConnectivity]", "HealthConnectivityMessage >> " + message + ", sessionId : " + sessionId);

        byte[] data;
        try {
            JSONObject json = new JSONObject();
            // With Android's org.json, putting a null value removes the key. A null sender,
            // receiver, node, type or body is left out of the JSON and reads back as null in
            // WearableMessage.
            json.put("message", message);
            json.put("sender", sender);
            json.put("receiver", receiver);
            json.put("source_node", sourceNode);
            json.put("destination_node", destinationNode);
            json.put("version", version);
            // A NaN or infinite version makes put throw JSONException, and send then returns false
            // without sending.
            json.put("type", type);
            json.put("sequence_num", sequenceNum);
            json.put("body", body);
            // Encoded as UTF-8 to match the decoding in WearableMessage.
            data = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            Log.e("[HealthConnectivity]", "HealthConnectivityMessage >> JSONException : " + e.toString());
            return false;
        }

        if (HealthConnectivityDeviceSession.getInstance().isSessionId(sessionId)) {
            return HealthConnectivityDeviceSession.getInstance().sendData(sessionId, code, data);
        }
        // Reached only when the device session does not own the id, so an id known to both goes to
        // the device session.
        if (HealthConnectivityApplicationSession.getInstance().isSessionId(sessionId)) {
            return HealthConnectivityApplicationSession.getInstance().sendData(sessionId, code, data);
        }
        // A non-null id unknown to both sessions is not an exception, only a false result.
        Log.e("[HealthConnectivity]", "HealthConnectivityMessage >> invalid session ID : " + sessionId);
        return false;
    }
}
