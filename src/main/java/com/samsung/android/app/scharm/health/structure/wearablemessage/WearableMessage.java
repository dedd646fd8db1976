/*
 * Extends the header with a payload held in one of two forms: a JSON body, or separate message,
 * device and profile info objects with optional source and destination node names. The constructor
 * used decides which form is filled. The other form's fields stay null until a setter fills them,
 * and the profile has no setter at all. getHeader copies the header fields out into a standalone
 * object.
 */
package com.samsung.android.app.scharm.health.structure.wearablemessage;

import com.samsung.android.app.scharm.health.structure.Profile;

import org.json.JSONObject;

public class WearableMessage extends WearableMessageHeader {

    /**
     * Set only by the JSON constructors or setBody, and null after either info-object constructor.
     */
    private JSONObject body;

    /**
     * Node names stay null unless the twelve-argument constructor or the setters supply them.
     */
    private String source_node;
    private String destination_node;

    private MessageInfo mMessageInfo;
    private DeviceInfo mDeviceInfo;
    private Profile mProfile;

    /**
     * Same as the next constructor but without node names; the JSON body stays null.
     */
    public WearableMessage(String message, String sender, String receiver, double version, int device,
                           int sequence_num, String type, MessageInfo mMessageInfo, DeviceInfo mDeviceInfo, Profile profile) {
        super(message, sender, receiver, version, device, sequence_num, type);
        this.mMessageInfo = mMessageInfo;
        this.mDeviceInfo = mDeviceInfo;
        this.mProfile = profile;
    }

    public WearableMessage(String message, String sender, String receiver, double version, int device,
                           int sequence_num, String type, MessageInfo mMessageInfo, DeviceInfo mDeviceInfo,
                           Profile profile, String source_node, String destination_node) {
        super(message, sender, receiver, version, device, sequence_num, type);
        this.mMessageInfo = mMessageInfo;
        this.mDeviceInfo = mDeviceInfo;
        this.mProfile = profile;
        this.source_node = source_node;
        this.destination_node = destination_node;
    }

    /**
     * Leaves the three info objects and both node names null.
     */
    public WearableMessage(String message, String sender, String receiver, double version, int device,
                           int sequence_num, String type, JSONObject body) {
        super(message, sender, receiver, version, device, sequence_num, type);
        this.body = body;
    }

    /**
     * Copies each header value through its getters, so the new message keeps no reference to the
     * header object.
     */
    public WearableMessage(WearableMessageHeader header, JSONObject body) {
        super(header.getMessage(), header.getSender(), header.getReceiver(), header.getVersion(), header.getDevice(), header.getSequence_num(), header.getType());
        this.body = body;
    }

    /**
     * Builds a new header from the current field values on every call. Changing the returned
     * header never alters this message, and it carries no node names or payload.
     */
    public WearableMessageHeader getHeader() {
        return new WearableMessageHeader(
                this.getMessage(),
                this.getSender(),
                this.getReceiver(),
                this.getVersion(),
                this.getDevice(),
                this.getSequence_num(),
                this.getType()
        );
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /**
     * This override and the ones below only delegate to the header class and change no behaviour.
     */
    @Override
    public String getMessage() {
        return super.getMessage();
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
    }

    @Override
    public String getSender() {
        return super.getSender();
    }

    @Override
    public void setSender(String sender) {
        super.setSender(sender);
    }

    @Override
    public String getReceiver() {
        return super.getReceiver();
    }

    @Override
    public void setReceiver(String receiver) {
        super.setReceiver(receiver);
    }

    @Override
    public double getVersion() {
        return super.getVersion();
    }

    @Override
    public void setVersion(double version) {
        super.setVersion(version);
    }

    @Override
    public int getDevice() {
        return super.getDevice();
    }

    @Override
    public void setDevice(int device) {
        super.setDevice(device);
    }

    @Override
    public int getSequence_num() {
        return super.getSequence_num();
    }

    @Override
    public void setSequence_num(int sequence_num) {
        super.setSequence_num(sequence_num);
    }

    @Override
    public String getType() {
        return super.getType();
    }

    @Override
    public void setType(String type) {
        super.setType(type);
    }

    public MessageInfo getMessageInfo() {
        return mMessageInfo;
    }

    public void setMessageInfo(MessageInfo mMessageInfo) {
        this.mMessageInfo = mMessageInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(DeviceInfo mDeviceInfo) {
        this.mDeviceInfo = mDeviceInfo;
    }

    /**
     * Returns the profile from the info-object constructors; the JSON constructors leave it null.
     */
    public Profile getProfileInfo() {
        return this.mProfile;
    }

    public String getDestination_node() {
        return destination_node;
    }

    public void setDestination_node(String destination_node) {
        this.destination_node = destination_node;
    }

    public String getSource_node() {
        return source_node;
    }

    public void setSource_node(String source_node) {
        this.source_node = source_node;
    }
}
