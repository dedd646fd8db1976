/*
 * Builds the JSON objects sent in a capability exchange: one describing the managing app, and two
 * describing the wearable device, one for the socket path and one for the message path. Each
 * public builder fills a fresh root object with fixed values and the caller's arguments. It nests
 * helper objects that are also created anew on each call, so calls share no state. A JSONException
 * in any builder is printed, and the partly filled root, holding the keys put before the failure,
 * is returned instead of thrown.
 */
package com.samsung.android.app.scharm.health.util;

import com.samsung.android.app.scharm.debug.SLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CapabilityAssembler extends ParsingException {
    private final String TAG = "CapabilityAssembler";

    /**
     * number becomes the capability_type string as given. A null packageName leaves package_name
     * out, because Android's JSONObject.put removes a key when its value is null.
     */
    public JSONObject getManagerCapabilityData(String number, String packageName){
        JSONObject root = new JSONObject();
        try {
            root.put("capability_type", number);
            root.put("application_type", 50008);
            root.put("sender", "wearable_manager");
            root.put("receiver", "shealth");
            // The same wearable_message block goes into this object and into
            // getDeviceCapabilityData, so editing the helper changes both.
            root.put("wearable_message", this.getWearableMessageProperty());
            root.put("package_name", packageName);
            root.put("health_connectivity", this.getHealthConnectivityLib());
            root.put("application_name", "Charm by Samsung");
            root.put("application_manufacturer", "Samsung Electronics");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    private JSONObject getHealthConnectivityLib() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("support", true);
        return root;
    }

    /**
     * Socket variant: unlike getCapabilityData, it adds sender, receiver, messaging, config, data
     * manifest and tracker blocks, and stores the caller's number as capability_type instead of
     * message_type.
     */
    public JSONObject getDeviceCapabilityData(String number, String bluetoothName, String deviceId){
        JSONObject root = new JSONObject();
        try {
            root.put("capability_type", number);
            root.put("receiver", "shealth");
            root.put("sender", "wearable");
            root.put("wearable_message", this.getWearableMessageProperty());
            root.put("data_sync_support", true);
            root.put("protocol_version", 4.51);
            root.put("bluetooth_name", bluetoothName);
            root.put("model_name", "Samsung Charm");
            root.put("model_number", "EI-AN920");
            root.put("device_id", deviceId);
            root.put("device_type", 10033);
            root.put("device_manufacturer", "Samsung Electronics");
            // This feature block lists a profile entry next to the pedometer, which the
            // getCapabilityData feature block does not.
            root.put("device_feature", this.getDeviceFeaturePropertySocket());
            root.put("wearable_health_version", "0.0.1");
            root.put("device_category", 3);
            root.put("config", this.getDeviceConfigProperty());
            root.put("binning", this.getBinnig());
            // The socket protocol block carries a sync_duration of 7 and a wm_body_key flag, while
            // getCapabilityData's block carries 15 with messaging and compression flags.
            root.put("protocol_feature", this.getProtocolFeaturePropertySocket());
            root.put("sync_address", this.getSyncAddressProperty());
            root.put("request_data_manifest", this.getRequestDataManifest());
            // Sent as an empty JSON object.
            root.put("tracker_feature", this.getTrackerFeature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    private JSONObject getTrackerFeature() throws JSONException {
        JSONObject root = new JSONObject();
        return root;
    }

    private JSONObject getBinnig() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("pedometer", 3);
        return root;
    }

    private JSONObject getRequestDataManifest() throws JSONException {

        JSONObject root = new JSONObject();
        JSONObject profile = new JSONObject();
        profile.put("duration", 2190);
        root.put("com.samsung.health.user_profile", profile);
        return root;
    }

    /**
     * Message-path variant: model name and number come from the caller rather than from fixed
     * strings, and compression is described in its own block.
     */
    public JSONObject getCapabilityData(String number, String modelNumber,String modelName, String deviceID){
        JSONObject root = new JSONObject();
        try {
            root.put("message_type", number);
            root.put("protocol_version", 4.51);
            root.put("model_name", modelName);
            root.put("model_number", modelNumber);
            root.put("device_id", deviceID);
            root.put("device_type", 10033);
            root.put("device_manufacturer", "Samsung Electronics");
            root.put("device_feature", this.getDeviceFeatureProperty());
            root.put("binning", this.getBinningProperty());
            root.put("wearable_health_version", "4.5.0.0061");
            root.put("device_category", 3);
            root.put("protocol_feature", this.getProtocolFeatureProperty());
            root.put("2way_data", this.get2WayDataProperty());
            root.put("compression", this.getCompressionProperty());
            root.put("sync_address", this.getSyncAddressProperty());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logs the full JSON, and this still runs when a JSONException has cut the object short.
        SLog.d(TAG,"Capability Exchange Data : " + root.toString());
        return root;
    }

    private JSONObject getDeviceRequestDataManifest() throws JSONException {

        JSONObject profile = new JSONObject();
        profile.put("duration", 2190);

        JSONObject root = new JSONObject();
        root.put("com.samsung.health.user_profile", profile);

        return root;
    }

    private JSONObject getDeviceConfigProperty() throws JSONException {

        JSONObject root = new JSONObject();

        root.put("os", "rtos");

        return root;
    }

    /**
     * The compression flag and gzip format here belong to the message layer;
     * getCompressionProperty names the same format separately for getCapabilityData.
     */
    private JSONObject getWearableMessageProperty() throws JSONException {

        JSONObject root = new JSONObject();

        root.put("message_support", true);
        root.put("message_version", 5.03);
        root.put("message_compression", true);
        root.put("message_compression_format", "gzip");
        root.put("message_size", 10000);

        return root;
    }

    private JSONObject getDeviceFeatureProperty() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("pedometer", "com.samsung.shealth.tracker.pedometer_step_count");
        return root;
    }

    /**
     * Adds the profile entry that getDeviceFeatureProperty lacks; the pedometer value is the same
     * in both.
     */
    private JSONObject getDeviceFeaturePropertySocket() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("pedometer", "com.samsung.shealth.tracker.pedometer_step_count");
        root.put("profile", "com.samsung.shealth.user_profile");
        return root;
    }

    /**
     * Same content as getBinnig; each device variant uses its own copy.
     */
    private JSONObject getBinningProperty() throws JSONException {

        JSONObject root = new JSONObject();

        root.put("pedometer", 3);

        return root;
    }

    private JSONObject getProtocolFeaturePropertySocket() throws JSONException{
        JSONObject root = new JSONObject();
        root.put("sync_duration", 7);
        root.put("wm_body_key", false);
        return root;
    }

    private JSONObject getProtocolFeatureProperty() throws JSONException {

        JSONObject root = new JSONObject();

        root.put("wearable_messaging", true);
        root.put("compression", true);
        root.put("sync_duration", 15);

        return root;
    }

    private JSONObject get2WayDataProperty() throws JSONException {

        JSONObject root = new JSONObject();

        root.put("com.samsung.health.user_profile", 1);

        return root;
    }

    private JSONObject getCompressionProperty() throws JSONException {

        JSONObject root = new JSONObject();

        root.put("format", "gzip");

        return root;
    }

    /**
     * Shared by both device variants, so the sync address is the same on either path.
     */
    private JSONObject getSyncAddressProperty() throws JSONException {

        JSONObject root = new JSONObject();

        root.put("common_sync", "com.samsung.scharm.app.shealth.wearable.syncmanager");

        return root;
    }

}
