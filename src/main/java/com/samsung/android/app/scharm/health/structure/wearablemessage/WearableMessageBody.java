/*
 * Holds a message body in one of two shapes: a key paired with a JSON array, or message, device
 * and profile info objects; each constructor fills only its own shape.
 */
package com.samsung.android.app.scharm.health.structure.wearablemessage;

import com.samsung.android.app.scharm.health.structure.Profile;

import org.json.JSONArray;

public class WearableMessageBody {

    private String key;

    private JSONArray message;

    private MessageInfo mMessageInfo;
    private DeviceInfo mDeviceInfo;
    private Profile mProfileInfo;


    /**
     * The three info fields stay null with this constructor.
     */
    public WearableMessageBody(String key, JSONArray message) {
        this.key = key;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public JSONArray getMessage() {
        return message;
    }

    public void setMessage(JSONArray message) {
        this.message = message;
    }

    /**
     * Key and array stay null here, and only the key-and-array shape has setters.
     */
    public WearableMessageBody(MessageInfo mMessageInfo, DeviceInfo mDeviceInfo,Profile mProfileInfo) {
        this.mMessageInfo = mMessageInfo;
        this.mDeviceInfo = mDeviceInfo;
        this.mProfileInfo = mProfileInfo;
    }

    public MessageInfo getMessageInfo() {
        return mMessageInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public Profile getProfileInfo() {
        return mProfileInfo;
    }
}
