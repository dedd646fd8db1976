package com.samsung.android.app.scharm.health.structure.wearablemessage;

/**
 * The message_info part of a message body: the action, and for a response its result and
 * detailed result, which stay null when not given.
 */
public class MessageInfo {

    private String action;
    private String result;
    private String detailedResult;

    /**
     * A request carries only the action. Readers of getResult and getDetailedResult must expect
     * null for it.
     */
    public MessageInfo(String action) {
        this.action = action;
    }

    public MessageInfo(String action, String result) {
        this.action = action;
        this.result = result;
    }

    public MessageInfo(String action, String result, String detailedResult) {
        this.action = action;
        this.result = result;
        this.detailedResult = detailedResult;
    }

    public String getAction() {
        return action;
    }

    public String getResult() {
        return result;
    }

    public String getDetailedResult() {
        return detailedResult;
    }
}
