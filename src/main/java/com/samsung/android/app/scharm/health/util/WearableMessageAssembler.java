/*
 * Builds the JSON messages sent to a device and parses the ones that come back. On the way out,
 * helpers build header, message_info, device_info, pedometer and body-unit objects.
 * getSerializationData then GZIP-compresses the body and Base64-encodes it into a "body" field
 * placed beside the header fields. On the way in, convertToWearableMessageBody reverses the
 * encoding, finds the message_info, device_info and optional user profile sections, and builds a
 * WearableMessageBody from them. The class holds no state apart from its log tag, so the methods
 * can be called in any order.
 */
package com.samsung.android.app.scharm.health.util;

import android.util.Base64;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.health.structure.Profile;
import com.samsung.android.app.scharm.health.structure.wearablemessage.DeviceInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.MessageInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessage;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessageBody;
import com.samsung.android.app.scharm.health.structure.wearablemessage.WearableMessageHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method builds or reads fresh JSON objects, so one instance can serve any number of
 * messages.
 */
public class WearableMessageAssembler {

    private static final String TAG = "WearableMessageAssembler";

    //  Body JSONObject("Name":JSONArray([]));
    public JSONObject getBodyUnitJSONObject(String dataName, JSONObject jsonObject) {
        // Wraps the single object in a one-element array, so the result is {dataName:
        // [jsonObject]}, the same shape the list overload produces.
        JSONArray JSONArrayData = putJSONObjectToArray(jsonObject);
        return getBodyUnitJSONObject(dataName, JSONArrayData);
    }

    //  Body JSONObject("Name":JSONArray([]));
    public JSONObject getBodyUnitJSONObject(String dataName, List<JSONObject> jsonObjectList) {
        // The list is cast to ArrayList, so callers must pass an ArrayList or the cast fails.
        // Element order is kept in the array.
        JSONArray JSONArrayData = putJSONObjectToArray((ArrayList) jsonObjectList);
        return getBodyUnitJSONObject(dataName, JSONArrayData);
    }

    //  JSONObject를 GZIP으로 압축해서 Base64로 리턴
    public String getBodyCompress(JSONObject jsonObject) {
        String compressBody = "";

        try {
            // String.valueOf turns a null object into the text "null", which is compressed like
            // any other text. NO_WRAP keeps line breaks out of the Base64 output so it can sit
            // inside a JSON string field.
            compressBody = Base64.encodeToString(compressStringToByte(String.valueOf(jsonObject)), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stays empty only when an IOException reaches this method.
        return compressBody;
    }

    //  JSONArray를 GZIP으로 압축해서 Base64로 리턴
    public String getBodyCompress(JSONArray jsonArray) {
        String compressBody = "";

        try {
            // Same encoding as the JSONObject overload, applied to the array's JSON text.
            compressBody = Base64.encodeToString(compressStringToByte(String.valueOf(jsonArray)), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return compressBody;
    }

    //  Body JSONObject("Name":JSONArray([]));
    public JSONObject getBodyUnitJSONObject(String dataName, JSONArray JSONArrayData) {
        JSONObject jsonObjectBody = new JSONObject();
        try {
            // A JSONException is only logged, so the caller gets an empty object rather than an
            // error.
            jsonObjectBody.put(dataName, JSONArrayData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectBody;
    }

    public JSONObject getMessageInfoJSONObject(String action) {
        return getMessageInfoJSONObject(new MessageInfo(action));
    }

    public JSONObject getMessageInfoJSONObject(String action, String result) {
        return getMessageInfoJSONObject(new MessageInfo(action, result));
    }

    /**
     * "result" is written only when it is non-null, so a MessageInfo built from an action alone
     * serialises as {"action": ...} with no result key.
     */
    private JSONObject getMessageInfoJSONObject(MessageInfo messageInfo) {
        JSONObject jsonObjectMessageInfo = new JSONObject();

        try {
            jsonObjectMessageInfo.put("action", messageInfo.getAction());
            if (messageInfo.getResult() != null) {
                jsonObjectMessageInfo.put("result", messageInfo.getResult());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectMessageInfo;
    }

    public JSONObject getDeviceInfoJSONObject(String device, long startTime, long endTime, long lastSyncTime) throws JSONException {
        // The device type and version are fixed here and the chunk flag is always true; only the
        // device name and the three times come from the caller.
        return getDeviceInfoJSONObject(new DeviceInfo(device, 10033, 4.51, startTime, endTime, lastSyncTime, true));
    }

    public JSONObject getPedometerInfoJSONObject(PedometerInfo pedometerInfo, String jsonObject) throws JSONException {
        // Copies eleven pedometer fields under snake_case keys, with the step count stored as
        // "count". Unlike the device and message helpers, a failing put reaches the caller as a
        // JSONException.
        JSONObject jsonObjectHealthData = new JSONObject();
        jsonObjectHealthData.put("calorie", pedometerInfo.getCalorie());
        jsonObjectHealthData.put("count", pedometerInfo.getStepCount());
        jsonObjectHealthData.put("distance", pedometerInfo.getDistance());
        jsonObjectHealthData.put("run_step", pedometerInfo.getRunStep());
        jsonObjectHealthData.put("walk_step", pedometerInfo.getWalkStep());
        jsonObjectHealthData.put("datauuid", pedometerInfo.getUuid());
        jsonObjectHealthData.put("create_time", pedometerInfo.getCreateTime());
        jsonObjectHealthData.put("update_time", pedometerInfo.getUpdateTime());
        jsonObjectHealthData.put("start_time", pedometerInfo.getStartTime());
        jsonObjectHealthData.put("end_time", pedometerInfo.getEndTime());
        jsonObjectHealthData.put("time_offset", pedometerInfo.getTimeOffset());
        return jsonObjectHealthData;
    }

    public JSONObject getHeaderJSONObject(WearableMessageHeader wearableMessageHeader) throws JSONException {
        // Writes the same seven keys, under the same names, that getSerializationData writes
        // beside the compressed body.
        JSONObject jsonObjectHeader = new JSONObject();

        jsonObjectHeader.put("message", wearableMessageHeader.getMessage());
        jsonObjectHeader.put("sender", wearableMessageHeader.getSender());
        jsonObjectHeader.put("receiver", wearableMessageHeader.getReceiver());
        jsonObjectHeader.put("version", wearableMessageHeader.getVersion());
        jsonObjectHeader.put("device", wearableMessageHeader.getDevice());
        jsonObjectHeader.put("sequence_num", wearableMessageHeader.getSequence_num());
        jsonObjectHeader.put("type", wearableMessageHeader.getType());

        return jsonObjectHeader;
    }

    public JSONObject getBodyJSONObject(WearableMessageBody wearableMessageBody) throws JSONException {
        JSONObject jsonObjectBody = new JSONObject();

        // Builds a single-key object whose key comes from the body itself. A JSONException from
        // put goes to the caller.
        jsonObjectBody.put(wearableMessageBody.getKey(), wearableMessageBody.getMessage());

        return jsonObjectBody;
    }

    public JSONObject putJSONArrayToObjcet(String key, JSONArray inArray) throws JSONException {
        JSONObject newObject = new JSONObject();
        newObject.put(key, inArray);
        return newObject;
    }

    public JSONArray putJSONObjectToArray(JSONObject jsonObject) {
        JSONArray jsonArraySet = new JSONArray();
        jsonArraySet.put(jsonObject);
        return jsonArraySet;
    }

    /**
     * Copies the list element by element in list order; an empty list yields [].
     */
    public JSONArray putJSONObjectToArray(ArrayList<JSONObject> arrayListJSON) {
        int arrayListSize = arrayListJSON.size();
        JSONArray jsonArraySet = new JSONArray();
        for (int i = 0; i < arrayListSize; i++) {
            jsonArraySet.put(arrayListJSON.get(i));
        }
        return jsonArraySet;
    }

    public byte[] getSerializationData(WearableMessage wearableMessage) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body is compressed from its String.valueOf text, so a null body becomes the
            // compressed text "null".
            byte[] byteCompressBody = compressStringToByte(String.valueOf(wearableMessage.getBody()));
            // compressStringToByte returns null when it catches its own IOException. In that case
            // nothing is put, and the method returns the bytes of "{}".
            if (byteCompressBody != null) {
                String compressBody = Base64.encodeToString(byteCompressBody, Base64.NO_WRAP);
                jsonObject.put("message", wearableMessage.getMessage());
                jsonObject.put("sender", wearableMessage.getSender());
                jsonObject.put("receiver", wearableMessage.getReceiver());
                jsonObject.put("version", wearableMessage.getVersion());
                jsonObject.put("device", wearableMessage.getDevice());
                jsonObject.put("sequence_num", wearableMessage.getSequence_num());
                jsonObject.put("type", wearableMessage.getType());
                jsonObject.put("body", compressBody);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset for the outgoing payload.
        return jsonObject.toString().getBytes();
    }

    public String getSerializationStringData(WearableMessage wearableMessage) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        try {
            // Unlike getSerializationData, only the compressed "body" field is written; the header
            // fields are left out.
            byte[] byteCompressBody = compressStringToByte(String.valueOf(wearableMessage.getBody()));
            if (byteCompressBody != null) {
                String compressBody = Base64.encodeToString(byteCompressBody, Base64.NO_WRAP);

                jsonObject.put("body", compressBody);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Logs the whole serialised payload at debug level.
        SLog.d(TAG, "getSerializationStringData: " + jsonObject.toString());
        return jsonObject.toString();
    }

    public byte[] compressStringToByte(String inputString)
            throws IOException {
        // The initial capacity is the character count, which is only a sizing hint; the buffer
        // grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(inputString.length());
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            // getBytes uses the platform default charset, and decompressedByteToString also
            // decodes with the default charset, so both directions rely on the same one.
            gzip.write(inputString.getBytes());
            // The GZIP stream is closed before the buffer is read because closing flushes the
            // remaining deflate output and writes the GZIP trailer. Reading the buffer earlier
            // would give an incomplete stream.
            gzip.close();
            byte[] compressed = bos.toByteArray();
            bos.close();
            return compressed;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes Base64, gunzips and parses the input into a WearableMessageBody. Every parse failure
     * ends in a ParsingException carrying the action read so far and -1; the action is empty until
     * message_info has been parsed.
     */
    public WearableMessageBody convertToWearableMessageBody(String zipInString) throws ParsingException {
        JSONObject jsonMessage;
        JSONArray bodyMessage;
        JSONArray messageInfoArray;
        JSONArray deviceInfoArray;
        JSONArray profileInfoArray;

        // A payload that is not valid GZIP decompresses to "". That text fails both parses below
        // and ends in ParsingException("", -1).
        String decompressedString = decompressedByteToString(Base64.decode(zipInString, Base64.NO_WRAP));

        try {
            // Two input forms are accepted: an object whose first iterated value holds the
            // sections, or a bare array of sections.
            jsonMessage = new JSONObject(decompressedString);
            // getBodyMessage wraps each key's value, as text, in a one-element array, and only the
            // first of these is used. For {"k":[...]}, bodyMessage becomes ["[...]"], and the
            // lookups below reparse that text.
            bodyMessage = getBodyMessage(jsonMessage).get(0);
        } catch (JSONException je) {
            try {
                // Fallback for text that is not an object: the whole decompressed text is parsed
                // as the section array.
                bodyMessage = new JSONArray(decompressedString);
            } catch (JSONException jex) {
                throw new ParsingException("", -1);
            }
        }

        SLog.d(TAG, "[convertToWearableMessageBody] bodyMessage :" + bodyMessage.toString());

        MessageInfo messageInfo = null;
        String newAction = "";
        try {
            // message_info must be found first. Its action is then copied into newAction so that
            // later failures report it.
            messageInfoArray = getMessageInfoJSONArray(bodyMessage);
            if (messageInfoArray == null)
                throw new ParsingException(newAction, -1);
            messageInfo = getMessageInfo(messageInfoArray);
            newAction = messageInfo.getAction();
            SLog.d(TAG, "[convertToWearableMessageBody] messageInfoArray :" + messageInfoArray.toString());

            // device_info is required too; if it is missing, the exception carries the action
            // already read.
            deviceInfoArray = getDeviceInfoJSONArray(bodyMessage);
            if (deviceInfoArray == null)
                throw new ParsingException(newAction, -1);

            DeviceInfo deviceInfo = getDeviceInfo(deviceInfoArray);

            SLog.d(TAG, "[convertToWearableMessageBody] deviceInfoArray :" + deviceInfoArray.toString());

            Profile profile = null;
            // The profile section is optional; a missing or empty one leaves profile null.
            profileInfoArray = getProfileInfoJSONArray(bodyMessage);

            if (profileInfoArray != null) {
                SLog.d(TAG, "[DeviceMessageListener] profileInfoArray: " + profileInfoArray.toString());
                // Compares the array's text with "[]" to skip an empty profile list.
                if (!profileInfoArray.toString().equals("[]"))
                    profile = getProfileData(profileInfoArray);
            }

            return new WearableMessageBody(messageInfo, deviceInfo, profile);
        } catch (JSONException je) {
            // A JSONException from any required field (action, device, device_type, version or
            // last_sync_time) is turned into a ParsingException.
            SLog.c(TAG, "[convertToWearableMessageBody] profileInfoArray: " + je.getMessage());
            throw new ParsingException(newAction, -1);
        }
    }

    /**
     * Worked through the example below: weight 65.0 becomes 65, height 165.5 is truncated by the
     * int cast to 165, and gender "M" becomes 0, giving Profile(0, 165, 65). Missing keys keep the
     * defaults 72 and 181 and gender 0.
     */
    private Profile getProfileData(JSONArray profileInfoArray) throws JSONException {
        // ex) [{"key":"weight","float_value":"65.0","text_value":"KG"},{"key":"height","float_value":"165.5","text_value":"CM"},{"key":"gender","text_value":"M"},{"key":"distance_unit","text_value":"km"}]
        String genderText = null;
        String distanceUnitText;
        double weightFloatValue = 72;
        double heightFloatValue = 181;
        int genderIntValue = 0;
        try {
            for (int i = 0; i < profileInfoArray.length(); i++) {
                // Each element is read as text and parsed again. An element that is not object
                // text throws a JSONException, which the catch below swallows while keeping the
                // values read so far.
                String dataItemString = profileInfoArray.getString(i);

                SLog.d(TAG, "[getProfileData] " + profileInfoArray.getString(i));

                JSONObject jsonObjectData = new JSONObject(dataItemString);

                String key = jsonObjectData.getString("key");
                // Keys are compared case-insensitively and unknown keys are skipped. A repeated
                // key overwrites the earlier value.
                if (key.equalsIgnoreCase("gender")) {
                    genderText = jsonObjectData.getString("text_value");
                } else if (key.equalsIgnoreCase("weight")) {
                    weightFloatValue = jsonObjectData.getDouble("float_value");
                } else if (key.equalsIgnoreCase("height")) {
                    heightFloatValue = jsonObjectData.getDouble("float_value");
                } else if (key.equalsIgnoreCase("distance_unit")) {
                    distanceUnitText = jsonObjectData.getString("text_value");
                }
            }
            // Only "F", in any case, maps to 1; "M", any other text or a missing gender all map to
            // 0.
            if (genderText != null) {
                if (!genderText.equalsIgnoreCase("M")) {
                    if (genderText.equalsIgnoreCase("F"))
                        genderIntValue = 1;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The casts truncate toward zero.
        return new Profile(genderIntValue, (int) heightFloatValue, (int) weightFloatValue);
    }

    /**
     * Returns the first profile array found, or null. Each element is tried as an array first, and
     * every object in it is checked with has(); otherwise the element is tried as a single object.
     */
    private JSONArray getProfileInfoJSONArray(JSONArray bodyMessageArray) throws JSONException {

        try {
            for (int i = 0, length = bodyMessageArray.length(); i < length; i++) {
                String jsonArrayString = bodyMessageArray.getString(i);
                JSONObject jsonObjectBodySub;
                JSONArray jsonArrayBodySub;

                try {
                    // If the text does not parse as an array, or one of its elements is not an
                    // object, the catch retries the same text as an object. A JSONException from
                    // that retry propagates to the caller.
                    jsonArrayBodySub = new JSONArray(jsonArrayString);
                    JSONObject object;
                    for (int j = 0, lengthSub = jsonArrayBodySub.length(); j < lengthSub; j++) {
                        object = jsonArrayBodySub.getJSONObject(j);
                        if (object.has("com.samsung.health.user_profile"))
                            return object.getJSONArray("com.samsung.health.user_profile");
                    }
                } catch (Exception e) {
                    jsonObjectBodySub = new JSONObject(jsonArrayString);

                    if (jsonObjectBodySub.has("com.samsung.health.user_profile"))
                        return jsonObjectBodySub.getJSONArray("com.samsung.health.user_profile");
                }
            }
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return null;
    }

    private DeviceInfo getDeviceInfo(JSONArray deviceInfoArray) throws JSONException {
        // Only the first element of the array is read.
        JSONObject deviceInfoObject = deviceInfoArray.getJSONObject(0);
        String device = deviceInfoObject.getString("device");
        int device_type = deviceInfoObject.getInt("device_type");
        long version = deviceInfoObject.getLong("version");
        long last_sync_time = deviceInfoObject.getLong("last_sync_time");
        long start_time = 0;
        long end_time = 0;
        boolean is_last_chunk = true;
        // The optional fields are read in order inside one try. A missing start_time leaves all
        // three at 0, 0 and true; a missing end_time keeps start_time but leaves end_time at 0 and
        // the chunk flag true.
        try {
            start_time = deviceInfoObject.getLong("start_time");
            end_time = deviceInfoObject.getLong("end_time");
            is_last_chunk = deviceInfoObject.getBoolean("is_last_chunk");
        } catch (JSONException je) {
            SLog.d(TAG, "[convertToWearableMessageBody] Don't have start_time,end_time,last_chunk");
        }

        return new DeviceInfo(device, device_type, version, start_time, end_time, last_sync_time, is_last_chunk);
    }


    /**
     * Public builder in which every field comes from the caller; unlike the short overload,
     * nothing is fixed.
     */
    public JSONObject getDeviceInfoJSONObject(String device, int device_type, double version, long start_time, long end_time, long last_sync_time, boolean is_last_chunk) {

        return getDeviceInfoJSONObject(new DeviceInfo(device, device_type, version, start_time, end_time, last_sync_time, is_last_chunk));
    }

    private JSONObject getDeviceInfoJSONObject(DeviceInfo deviceInfo) {
        JSONObject jsonObjectDevice = new JSONObject();
        // A failing put is only logged, so the caller may get an object with only the keys written
        // before the failure.
        try {
            jsonObjectDevice.put("device", deviceInfo.getDevice());
            jsonObjectDevice.put("device_type", deviceInfo.getDeviceType());
            jsonObjectDevice.put("version", deviceInfo.getVersion());
            jsonObjectDevice.put("start_time", deviceInfo.getStartTime());
            jsonObjectDevice.put("end_time", deviceInfo.getEndTime());
            jsonObjectDevice.put("last_sync_time", deviceInfo.getLastSyncTime());
            jsonObjectDevice.put("is_last_chunk", deviceInfo.isLastChunk());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObjectDevice;
    }

    /**
     * Unlike the profile lookup, only the first key of each object is examined. "device_info" is
     * therefore found only when it is the first key that iteration yields.
     */
    private JSONArray getDeviceInfoJSONArray(JSONArray bodyMessageArray) throws JSONException {

        try {
            for (int i = 0, length = bodyMessageArray.length(); i < length; i++) {
                String jsonArrayString = bodyMessageArray.getString(i);
                JSONObject jsonObjectBodySub;
                JSONArray jsonArrayBodySub;

                JSONArray deviceInfoArray;

                try {
                    jsonArrayBodySub = new JSONArray(jsonArrayString);
                    for (int j = 0, lengthSub = jsonArrayBodySub.length(); j < lengthSub; j++) {
                        jsonObjectBodySub = jsonArrayBodySub.getJSONObject(j);
                        // On an empty object, next() throws NoSuchElementException. The generic
                        // catch below catches it and reparses the element text as an object.
                        String keyBodySub = jsonObjectBodySub.keys().next();
                        if (keyBodySub.equals("device_info")) {
                            deviceInfoArray = jsonObjectBodySub.getJSONArray(keyBodySub);
                            return deviceInfoArray;
                        }
                    }
                } catch (Exception e) {
                    jsonObjectBodySub = new JSONObject(jsonArrayString);

                    // If that fallback object is empty, the NoSuchElementException escapes to the
                    // outer catch, which ends the whole search with null.
                    String keyBodySub = jsonObjectBodySub.keys().next();
                    if (keyBodySub.equals("device_info")) {
                        deviceInfoArray = jsonObjectBodySub.getJSONArray(keyBodySub);
                        return deviceInfoArray;
                    }
                }
            }
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the first element is read; for example, [{"action":"a"}] gives MessageInfo("a", null,
     * null).
     */
    private MessageInfo getMessageInfo(JSONArray messageInfoArray) throws JSONException {
        String action;
        String result = null;
        String detailed_result = null;
        JSONObject messageInfoObjectWithOutKey = messageInfoArray.getJSONObject(0);

        action = messageInfoObjectWithOutKey.getString("action");
        // result is read before detailed_result. A missing result leaves both null, while a result
        // without detailed_result keeps the result.
        try {
            result = messageInfoObjectWithOutKey.getString("result");
            detailed_result = messageInfoObjectWithOutKey.getString("detailed_result");
        } catch (JSONException je) {
            SLog.c(TAG, "getMessageInfo no value for result");
        }

        return new MessageInfo(action, result, detailed_result);
    }

    /**
     * Same search as getDeviceInfoJSONArray, but for a first key of "message_info"; the same
     * empty-object and fallback rules apply.
     */
    private JSONArray getMessageInfoJSONArray(JSONArray bodyMessageArray) throws JSONException {

        try {
            for (int i = 0, length = bodyMessageArray.length(); i < length; i++) {
                String jsonArrayString = bodyMessageArray.getString(i);
                JSONObject jsonObjectBodySub;
                JSONArray jsonArrayBodySub;

                JSONArray messageInfoArray;

                try {
                    jsonArrayBodySub = new JSONArray(jsonArrayString);
                    for (int j = 0, lengthSub = jsonArrayBodySub.length(); j < lengthSub; j++) {
                        jsonObjectBodySub = jsonArrayBodySub.getJSONObject(j);
                        String keyBodySub = jsonObjectBodySub.keys().next();
                        if (keyBodySub.equals("message_info")) {
                            messageInfoArray = jsonObjectBodySub.getJSONArray(keyBodySub);
                            return messageInfoArray;
                        }
                    }
                } catch (Exception e) {
                    jsonObjectBodySub = new JSONObject(jsonArrayString);
                    String keyBodySub = jsonObjectBodySub.keys().next();
                    if (keyBodySub.equals("message_info")) {
                        messageInfoArray = jsonObjectBodySub.getJSONArray(keyBodySub);
                        return messageInfoArray;
                    }
                }
            }
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getString converts each value to its JSON text, so nested arrays arrive as strings. Each
     * value is wrapped in its own one-element array, giving one list entry per key in iterator
     * order; an empty object gives an empty list.
     */
    private ArrayList<JSONArray> getBodyMessage(JSONObject jsonObject) throws JSONException {
        ArrayList<JSONArray> msgBody = new ArrayList<JSONArray>();
        JSONArray jArray = null;
        String value = null;
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            value = jsonObject.getString(key);
            jArray = new JSONArray();
            jArray.put(value);
            msgBody.add(jArray);
        }
        return msgBody;
    }

    private String decompressedByteToString(byte[] compressedData) {
        ByteArrayInputStream bis = null;
        GZIPInputStream zis = null;
        String decompressedString = "";

        // A null input returns "" without touching any stream.
        if (compressedData == null)
            return decompressedString;
        try {
            bis = new ByteArrayInputStream(compressedData);

            // The 100 KB size serves both as the GZIP stream's internal buffer and as the read
            // chunk.
            int size = 1024 * 100;
            zis = new GZIPInputStream(bis, size);

            StringBuilder strLine = new StringBuilder();
            byte[] tmpByte = new byte[size];
            int len = -1;
            while ((len = zis.read(tmpByte)) != -1) {
                // Each chunk is decoded on its own with the default charset and appended to the
                // builder.
                strLine.append(new String(tmpByte, 0, len));
            }

            decompressedString = strLine.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // Any read error discards the partial text and returns "", which the caller then fails
            // to parse.
            decompressedString = "";
        } finally {
            // Both streams are closed in finally, whether or not decompression succeeded; a failed
            // close is only logged.
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return decompressedString;
    }
}
