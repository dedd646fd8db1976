/*
 * Holds the seven header fields of one wearable message as a mutable value. The constructor sets
 * every field, each setter can replace one, and toString lists all of them for logging.
 */
package com.samsung.android.app.scharm.health.structure.wearablemessage;

/**
 * The header of a wearable message: message kind (REQUEST, RESPONSE, ...), sender and receiver,
 * protocol version, device type, sequence number and message type.
 */
public class WearableMessageHeader {

    private String message;
    private String sender;
    private String receiver;
    /**
     * Kept as a double, so toString prints it in Java's double form, for example 1.0.
     */
    private double version;
    private int device;
    /**
     * The underscore name carries into the accessors, getSequence_num and setSequence_num.
     */
    private int sequence_num;
    private String type;

    /**
     * Arguments follow the field order. device and sequence_num are both int, so passing them
     * swapped still compiles.
     */
    public WearableMessageHeader(String message, String sender, String receiver, double version, int device,
                                 int sequence_num, String type) {
        this.message = message;
        this.sender = sender;
        this.receiver = receiver;
        this.version = version;
        this.device = device;
        this.sequence_num = sequence_num;
        this.type = type;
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

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }

    public int getSequence_num() {
        return sequence_num;
    }

    public void setSequence_num(int sequence_num) {
        this.sequence_num = sequence_num;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // A fixed layout of the form WearableMessageHeader [message=..., type=...]; null strings
        // print as null.
        return "WearableMessageHeader [message=" + message + ", sender=" + sender + ", receiver=" + receiver
                + ", version=" + version + ", device=" + device + ", sequence_num=" + sequence_num
                + ", type=" + type + "]";
    }
}
