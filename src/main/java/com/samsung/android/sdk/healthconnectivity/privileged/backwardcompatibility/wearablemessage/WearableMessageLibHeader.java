/*
 * Holds one message as plain fields, each with a getter and a setter. A message is built by
 * setting fields and then serialized, or deserialized and then read. The class links no fields
 * together and checks no values.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.wearablemessage;

/**
 * Header and body of a wearable library message. Gson writes and reads it by these field names,
 * which are the keys of WearableMessageLibConstants.HEADER; result is set locally for the
 * listener.
 */
public class WearableMessageLibHeader {
    private String message;
    private String sender;
    private String receiver;
    private String device;
    /**
     * Stored as a double, so a version such as 1.5 keeps its fraction; when unset it reads as 0.0.
     */
    private double version;
    private String type;
    /**
     * When unset it reads as 0; nothing here assigns or orders sequence numbers, so that is left
     * to whoever calls the setter.
     */
    private int sequence_num;
    private String body;
    private String result;

    /**
     * Leaves every field at its default: null strings, a sequence number of 0 and a version of
     * 0.0.
     */
    public WearableMessageLibHeader() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSequence_num() {
        return sequence_num;
    }

    public void setSequence_num(int sequence_num) {
        this.sequence_num = sequence_num;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Prints every field except body, so logging a header does not print the message body.
     */
    @Override
    public String toString() {
        return "message : " + message + ", sender : " + sender + ", receiver : " + receiver + ", device : " + device
                + ", version : " + version + ", type : " + type + ", sequence_num : " + sequence_num
                + ", result : " + result;
    }
}
