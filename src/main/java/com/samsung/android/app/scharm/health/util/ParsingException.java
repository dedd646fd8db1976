/*
 * Exception carrying an action name and a sequence number for a failed parse.
 */
package com.samsung.android.app.scharm.health.util;

public class ParsingException extends Exception {
    /**
     * Stays -1, with mAction an empty string, when the no-argument constructor is used.
     */
    private int mSequenceNumber = -1;
    private String mAction = "";

    public ParsingException(){
        super();
    }

    public ParsingException(String action, int sequenceNumber){
        this.mAction = action;
        this.mSequenceNumber = sequenceNumber;
    }

    public int getSequenceNumber(){
        return  this.mSequenceNumber;
    }

    public String getAction(){
        return this.mAction;
    }
}
