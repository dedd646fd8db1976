package com.samsung.android.sdk.healthconnectivity.object;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A wearable message received on a session: the UTF-8 JSON that HealthConnectivityMessage builds
 * (message, sender, receiver, source_node, destination_node, version, type, sequence_num, body).
 * Missing keys read as null.
 */
public class WearableMessage {
    private JSONObject json;

    public WearableMessage(byte[] data) {
        try {
            // Null data throws inside the String constructor. That and malformed JSON both leave
            // an empty object, so every getter returns null.
            json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException | NullPointerException e) {
            json = new JSONObject();
        }
    }

    public String getMessage() {
        return json.optString("message", null);
    }

    public String getSender() {
        return json.optString("sender", null);
    }

    public String getReceiver() {
        return json.optString("receiver", null);
    }

    public String getType() {
        return json.optString("type", null);
    }

    public String getBody() {
        return json.optString("body", null);
    }

    @Override
    public String toString() {
        // After a parse failure this gives "{}".
        return json.toString();
    }
}
