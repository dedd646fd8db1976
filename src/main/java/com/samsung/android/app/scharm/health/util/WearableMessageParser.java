/*
 * Turns a raw byte payload from a wearable into a WearableMessage. The bytes are read as a UTF-8
 * JSON envelope: its header fields are copied out, and its body string is Base64-decoded,
 * gunzipped and parsed again as JSON. The two public converters share private finders that search
 * the body for the message_info, device_info and com.samsung.health.user_profile arrays.
 * MessageInfo and DeviceInfo are built from the first entry of their array, and Profile from all
 * of its entries. The action read from message_info is kept in a local, so a later failure becomes
 * a ParsingException carrying that action and the sequence number, while earlier failures give a
 * null result. The parser holds no state beyond its log tag.
 */
package com.samsung.android.app.scharm.health.util;

import android.util.Base64;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.structure.Profile;
import com.samsung.android.app.scharm.health.structure.wearablemessage.DeviceInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.MessageInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WearableMessageParser {
    private final String TAG = "WearableMessageParser";

    public WearableMessageParser() {

    }

    /**
     * Parses the older envelope format, whose body must be a JSON object. Returns null when the
     * bytes cannot be decoded, when a required header field is missing, or when decoding fails
     * before message_info supplied an action. Throws ParsingException when a JSON or Base64 error
     * happens after the action is known, for example while reading device_info or the profile.
     */
    public WearableMessage convertToWearableMessage(byte[] data) throws ParsingException {
        SLog.p(TAG, "convertToWearableMessage()");

        WearableMessage wearableMessage = null;
        JSONObject jsonObj = null;
        int sequence_num = -1;
        String action = "";
        String compressedBody = null;
        try {
            // Each getX call below throws JSONException when its key is missing or has the wrong
            // type. That reaches the outer handler while action is still empty, so the method
            // returns null. sequence_num is read last, so it stays -1 if any earlier header field
            // fails.
            jsonObj = new JSONObject(new String(data, "UTF-8"));
            String message = jsonObj.getString("message");
            String sender = jsonObj.getString("sender");
            String receiver = jsonObj.getString("receiver");
            double version = jsonObj.getDouble("version");
            int device = jsonObj.getInt("device");
            String type = jsonObj.getString("type");
            sequence_num = jsonObj.getInt("sequence_num");

            SLog.d(TAG, "Received message : " + message);
            SLog.d(TAG, "Received sender : " + sender);
            SLog.d(TAG, "Received receiver : " + receiver);
            SLog.d(TAG, "Received version : " + version);
            SLog.d(TAG, "Received device : " + device);
            SLog.d(TAG, "Received type : " + type);
            SLog.d(TAG, "Received sequence_num : " + sequence_num);
            compressedBody = jsonObj.getString("body");

            try {

                // The body is Base64 without line breaks, wrapping gzip data. Base64.decode throws
                // IllegalArgumentException on malformed input. A gzip failure yields an empty
                // string, which makes the JSONObject constructor throw JSONException.
                byte[] bodyData = compressedBody.getBytes();
                byte[] decompressed = Base64.decode(bodyData, Base64.NO_WRAP);
                String decompressedStr = decompressedByteToString(decompressed);
                JSONObject bodyObject = new JSONObject(decompressedStr);
                // For a body {"data":[{"message_info":[...]},{"device_info":[...]}]}, element 0 is
                // a one-element array holding the text of that list, which the finders below
                // unpack.
                ArrayList<JSONArray> bodyMessage = getBodyMessage(bodyObject);

                MessageInfo messageInfo = null;
                JSONArray messageInfoJSON = getMessageInfoJSONArray(bodyMessage.get(0));
                if (messageInfoJSON != null) {
                    messageInfo = getMessageInfo(messageInfoJSON);
                    SLog.d(TAG, "Received messageInfo : " + messageInfoJSON);

                    // From here on action holds the parsed value, so a later failure is reported
                    // through ParsingException instead of a null return.
                    action = messageInfo.getAction();
                }

                DeviceInfo deviceInfo = null;
                JSONArray deviceInfoJSON = getDeviceInfoJSONArray(bodyMessage.get(0));
                SLog.d(TAG, "Received deviceInfo : " + deviceInfoJSON);
                if (deviceInfoJSON != null) {
                    deviceInfo = getDeviceInfo(deviceInfoJSON);
                }

                JSONArray profileInfoJSONArray = getProfileInfoJSONArray(bodyMessage.get(0));
                SLog.d(TAG, "Received profileInfo : " + profileInfoJSONArray);

                Profile profile = null;
                if (profileInfoJSONArray != null) {
                    profile = getProfileData(profileInfoJSONArray);
                }

                wearableMessage = new WearableMessage(message, sender, receiver, version, device, sequence_num, type,
                        messageInfo, deviceInfo, profile);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

                // Both tests must pass to report the failure. sequence_num must be non-negative,
                // and message_info must already have supplied a non-empty action; otherwise the
                // error is swallowed and null is returned.
                if (sequence_num >= 0 && !action.equals("")) {
                    throw new ParsingException(action, sequence_num);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            if (sequence_num >= 0 && !action.equals("")) {
                throw new ParsingException(action, sequence_num);
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this handler only satisfies the
            // checked exception; the result stays null.
            e.printStackTrace();
        }

        return wearableMessage;
    }

    /**
     * Parses the newer envelope, which also requires destination_node and source_node in the
     * header. Its body may be a JSON object, handled as in convertToWearableMessage, or a bare
     * JSON array whose elements are searched directly. The null versus ParsingException outcome
     * follows the same rules as the older converter.
     */
    public WearableMessage convertToNewWearableMessage(byte[] data) throws ParsingException {
        SLog.p(TAG, "convertToNewWearableMessage()");
        WearableMessage wearableMessage = null;
        JSONObject jsonObj = null;
        int sequence_num = -1;
        String action = "";
        String compressedBody = null;
        try {
            jsonObj = new JSONObject(new String(data, "UTF-8"));

            String message = jsonObj.getString("message");
            String sender = jsonObj.getString("sender");
            String receiver = jsonObj.getString("receiver");
            double version = jsonObj.getDouble("version");
            int device = jsonObj.getInt("device");
            String type = jsonObj.getString("type");
            sequence_num = jsonObj.getInt("sequence_num");
            String destination_node = jsonObj.getString("destination_node");
            String source_node = jsonObj.getString("source_node");

            SLog.d(TAG, "[convertToNewWearableMessage] Received message : " + message);
            SLog.d(TAG, "[convertToNewWearableMessage] Received sender : " + sender);
            SLog.d(TAG, "[convertToNewWearableMessage] Received receiver : " + receiver);
            SLog.d(TAG, "[convertToNewWearableMessage] Received version : " + version);
            SLog.d(TAG, "[convertToNewWearableMessage] Received device : " + device);
            SLog.d(TAG, "[convertToNewWearableMessage] Received type : " + type);
            SLog.d(TAG, "[convertToNewWearableMessage] Received sequence_num : " + sequence_num);
            SLog.d(TAG, "[convertToNewWearableMessage] Received destination_node : " + destination_node);
            SLog.d(TAG, "[convertToNewWearableMessage] Received source_node : " + source_node);

            compressedBody = jsonObj.getString("body");
            SLog.d(TAG, "[convertToNewWearableMessage] Received body : " + compressedBody);

            try {
                byte[] bodyData = compressedBody.getBytes();
                byte[] decompressed = Base64.decode(bodyData, Base64.NO_WRAP);
                String decompressedStr = decompressedByteToString(decompressed);
                JSONArray bodyMessageArray;
                // When decompressedStr is not a JSON object, including the empty string left by a
                // gzip failure, it is reparsed as an array. If that also fails, the JSONException
                // reaches the outer handler before action is set, giving null.
                try {
                    JSONObject bodyObject = new JSONObject(decompressedStr);
                    ArrayList<JSONArray> bodyMessage = getBodyMessage(bodyObject);
                    bodyMessageArray = bodyMessage.get(0);
                } catch (JSONException e) {
                    // The body may also arrive as a bare JSON array
                    bodyMessageArray = new JSONArray(decompressedStr);
                }
                SLog.d(TAG, "[convertToNewWearableMessage] bodyMessage :" + bodyMessageArray.toString());

                MessageInfo messageInfo = null;
                JSONArray messageInfoJSON = getMessageInfoJSONArray(bodyMessageArray);

                if (messageInfoJSON != null) {
                    messageInfo = getMessageInfo(messageInfoJSON);
                    SLog.d(TAG, "[convertToNewWearableMessage] Received messageInfo : " + messageInfoJSON);

                    action = messageInfo.getAction();
                }

                DeviceInfo deviceInfo = null;
                JSONArray deviceInfoJSON = getDeviceInfoJSONArray(bodyMessageArray);
                SLog.d(TAG, "[convertToNewWearableMessage] Received deviceInfo : " + deviceInfoJSON);
                if (deviceInfoJSON != null) {
                    deviceInfo = getDeviceInfo(deviceInfoJSON);
                }

                JSONArray profileInfoJSONArray = getProfileInfoJSONArray(bodyMessageArray);
                SLog.d(TAG, "Received profileInfo : " + profileInfoJSONArray);

                Profile profile = null;
                if (profileInfoJSONArray != null) {
                    profile = getProfileData(profileInfoJSONArray);
                }

                // source_node is passed before destination_node here, the reverse of the order in
                // which they were read.
                wearableMessage = new WearableMessage(message, sender, receiver, version, device, sequence_num,
                        type, messageInfo, deviceInfo, profile, source_node, destination_node);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();

                if (sequence_num >= 0 && !action.equals("")) {
                    throw new ParsingException(action, sequence_num);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();

            if (sequence_num >= 0 && !action.equals("")) {
                throw new ParsingException(action, sequence_num);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return wearableMessage;
    }

    /**
     * Collects every top-level value of the body, turned into its JSON text by getString. Each
     * value is wrapped as the sole element of a new JSONArray, in the key iterator's order.
     * Callers use only element 0, so values after the first are never examined; an object with no
     * keys yields an empty list.
     */
    private ArrayList<JSONArray> getBodyMessage(JSONObject jsonObj) throws JSONException {
        ArrayList<JSONArray> bodyMessage = new ArrayList<JSONArray>();

        Iterator<String> itr = jsonObj.keys();
        String value = "";
        while (itr.hasNext()) {
            value = jsonObj.getString(itr.next());
            JSONArray jsonArr = new JSONArray();
            jsonArr.put(value);
            bodyMessage.add(jsonArr);
        }
        return bodyMessage;
    }

    /**
     * Reads each element of jsonArr as text. If the text parses as a JSON array, each of its
     * objects is checked; otherwise the text is parsed as a single object. Only the first key an
     * object's iterator yields is compared, so {"version":1,"device_info":[...]} is not matched.
     * Returns the first matching array, or null when none matches.
     */
    private JSONArray getDeviceInfoJSONArray(JSONArray jsonArr) throws JSONException {
        int jsonArrSize = jsonArr.length();
        String key;
        for (int i = 0; i < jsonArrSize; i++) {
            try {
                String value = jsonArr.getString(i);
                try {
                    JSONArray jsonStringArr = new JSONArray(value);
                    int size = jsonStringArr.length();
                    for (int index = 0; index < size; index++) {
                        JSONObject jsonObj = jsonStringArr.getJSONObject(index);
                        Iterator<String> itr = jsonObj.keys();
                        key = itr.next();

                        if (key.equals("device_info")) {
                            return jsonObj.getJSONArray(key);
                        }
                    }
                } catch (Exception e) {
                    JSONObject jsonObj = new JSONObject(value);
                    Iterator<String> itr = jsonObj.keys();
                    key = itr.next();

                    if (key.equals("device_info")) {
                        return jsonObj.getJSONArray(key);
                    }
                }
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Same two-branch scan as getDeviceInfoJSONArray, matching message_info as the first key of an
     * object.
     */
    private JSONArray getMessageInfoJSONArray(JSONArray jsonArr) throws JSONException {
        int jsonArrSize = jsonArr.length();
        String key;
        for (int i = 0; i < jsonArrSize; i++) {
            try {
                String value = jsonArr.getString(i);

                try {
                    JSONArray jsonStringArr = new JSONArray(value);
                    int size = jsonStringArr.length();
                    for (int index = 0; index < size; index++) {
                        JSONObject jsonObj = jsonStringArr.getJSONObject(index);
                        Iterator<String> itr = jsonObj.keys();
                        key = itr.next();

                        if (key.equals("message_info")) {
                            return jsonObj.getJSONArray(key);
                        }
                    }
                } catch (Exception e) {
                    JSONObject jsonObj = new JSONObject(value);
                    Iterator<String> itr = jsonObj.keys();
                    key = itr.next();

                    if (key.equals("message_info")) {
                        return jsonObj.getJSONArray(key);
                    }
                }

            } catch (NoSuchElementException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Same two-branch scan, but tested with has(), so com.samsung.health.user_profile matches at
     * any key position in the object.
     */
    private JSONArray getProfileInfoJSONArray(JSONArray jsonArr) throws JSONException {
        int jsonArrSize = jsonArr.length();
        for (int i = 0; i < jsonArrSize; i++) {
            try {
                String value = jsonArr.getString(i);

                try {
                    JSONArray jsonStringArr = new JSONArray(value);
                    int size = jsonStringArr.length();
                    for (int index = 0; index < size; index++) {
                        JSONObject jsonObj = jsonStringArr.getJSONObject(index);

                        if (jsonObj.has("com.samsung.health.user_profile")) {
                            return jsonObj.getJSONArray("com.samsung.health.user_profile");
                        }
                    }
                } catch (Exception e) {
                    JSONObject jsonObj = new JSONObject(value);

                    if (jsonObj.has("com.samsung.health.user_profile")) {
                        return jsonObj.getJSONArray("com.samsung.health.user_profile");
                    }
                }
            } catch (NoSuchElementException e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Reads the first object of message_info, and a missing action throws JSONException to the
     * caller. result and detailed_result are read in that order inside one try. So a missing
     * result leaves both null, while a present result with no detailed_result keeps result and
     * leaves detailedResult null.
     */
    private MessageInfo getMessageInfo(JSONArray jsonArr) throws JSONException {

        JSONObject jsonObj = jsonArr.getJSONObject(0);
        String result = null;
        String detailedResult = null;
        String action = jsonObj.getString("action");

        try {
            result = jsonObj.getString("result");
            detailedResult = jsonObj.getString("detailed_result");
        } catch (JSONException e) {
            SLog.p(TAG, "result is null");
        }
        return new MessageInfo(action, result, detailedResult);
    }

    /**
     * Reads the first object of device_info. device (as a string), device_type, version and
     * last_sync_time are required.
     */
    private DeviceInfo getDeviceInfo(JSONArray jsonArr) throws JSONException {
        JSONObject jsonObj = jsonArr.getJSONObject(0);

        String device_id = jsonObj.getString("device");
        int device_type = jsonObj.getInt("device_type");
        long version = jsonObj.getLong("version");
        long last_sync_time = jsonObj.getLong("last_sync_time");

        long start_time = 0;
        long end_time = 0;
        boolean is_last_chunk = true;
        // The chunk fields are optional but read in sequence. If start_time is missing, end_time
        // and is_last_chunk also keep their defaults of 0, 0 and true. If only is_last_chunk is
        // missing, both times are kept and it stays true.
        try {
            start_time = jsonObj.getLong("start_time");
            end_time = jsonObj.getLong("end_time");
            is_last_chunk = jsonObj.getBoolean("is_last_chunk");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new DeviceInfo(device_id, device_type, version, start_time, end_time, last_sync_time, is_last_chunk);
    }

    /**
     * Builds a Profile from user_profile entries, each the text of an object with a key field.
     * Keys other than gender, weight and height are skipped, and a repeated key overwrites the
     * earlier value.
     */
    private Profile getProfileData(JSONArray array) throws JSONException {
        SLog.p(TAG, "getProfileData");
        int gender = -1;
        double weight = -1;
        double height = -1;

        try {
            for (int i = 0; i < array.length(); i++) {
                String json = array.getString(i);

                JSONObject jo = new JSONObject(json);
                String key = jo.getString("key");

                if (key.equalsIgnoreCase("gender")) {
                    String genderStr = jo.getString("text_value");
                    SLog.d(TAG, "Gender is " + genderStr);
                    if (genderStr != null) {
                        // Matching ignores case, so m maps to 0 and f to 1; any other text leaves
                        // gender at -1.
                        if (genderStr.equalsIgnoreCase("M")) {
                            gender = 0;
                        } else if (genderStr.equalsIgnoreCase("F")) {
                            gender = 1;
                        }
                    }
                } else if (key.equalsIgnoreCase("weight")) {
                    weight = jo.getDouble("float_value");
                    SLog.d(TAG, "Weight is " + weight);
                } else if (key.equalsIgnoreCase("height")) {
                    height = jo.getDouble("float_value");
                    SLog.d(TAG, "Height is " + height);
                }
            }
        } catch (JSONException e) {
            // A JSON error partway through is settled by the values read so far. If gender, weight
            // and height were all set (none negative, so a weight of 0 counts), the error is
            // rethrown to the caller's handler. Otherwise a Profile with the gathered values and
            // -1 for the rest is returned.
            e.printStackTrace();
            if (gender >= 0 && !(weight < 0.0) && !(height < 0.0)) {
                SLog.p(TAG, "Error occured on parsing profile data >> Send Error MSG");
                throw new JSONException(e.getMessage());
            }
            SLog.p(TAG, "Error occured on parsing profile data >> Send Success MSG");
            return new Profile(gender, (int) height, (int) weight);
        }

        // The constructor takes height before weight. The casts truncate toward zero, so a height
        // of 172.9 becomes 172 and an unset -1.0 becomes -1.
        return new Profile(gender, (int) height, (int) weight);
    }

    /**
     * Gunzips input and returns its content as text. Returns an empty string for null input or any
     * IOException, such as data that is not gzip; callers then fail when parsing that empty string
     * as JSON.
     */
    private String decompressedByteToString(byte[] input) {
        if (input == null) {
            return "";
        }
        try {
            ByteArrayInputStream bais = null;
            bais = new ByteArrayInputStream(input);
            // Both the stream's internal buffer and the read buffer below hold 100 * 1024 = 102400
            // bytes; larger output is read over several loop passes.
            GZIPInputStream gzis = new GZIPInputStream(bais, 100 * 1024);

            byte[] temp = new byte[100 * 1024];
            int len = 0;

            StringBuilder builder = new StringBuilder();
            while ((len = gzis.read(temp)) != -1) {
                // Each chunk is decoded on its own with the platform default charset and appended
                // in read order.
                builder.append(new String(temp, 0, len));

            }
            gzis.close();
            bais.close();
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

}
