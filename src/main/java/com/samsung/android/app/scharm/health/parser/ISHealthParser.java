/*
 * Declares the messaging contract between this app and the health service: send methods build
 * outgoing sync, request, check-status and error messages or their responses, each keyed by a
 * device ID, a session ID and a data type, and two receive methods hand incoming messages in for
 * parsing. Results and incoming events flow back through a registered Callback, so a caller
 * registers one before sending and unregisters it when done.
 */
package com.samsung.android.app.scharm.health.parser;

import com.samsung.android.app.scharm.health.structure.Profile;
import com.samsung.android.app.scharm.health.structure.wearablemessage.MessageInfo;
import com.samsung.android.app.scharm.health.structure.wearablemessage.PedometerInfo;
import com.samsung.android.app.scharm.health.util.ParsingException;

import java.util.ArrayList;

public interface ISHealthParser {
    /**
     * Listener for parse results and incoming events; sync data arrives as a Profile plus the data
     * type and the start and end time range it covers.
     */
    interface Callback {
        //when parsing is finished
        void onSyncDataReceived(Profile profile, int dataType, long startTime, long endTime);
        void onDataResponseReceived();
        void onRequestDataReceived(int dataType, long sessionId);
        void onCheckStatusReceived(int dataType);
        void onCheckStatusResponseReceived();
        void onErrorReceived(String tag, String errorCode, String errorMsg);
        void onSyncSuccessResponseReceived();

        void onDebugProfileReceived(byte[] data);

        /**
         * Reports a parse failure as a message and an integer error category instead of throwing.
         */
        void onDataParsingError(String errorMessage,int errorType);

        // when inserting is finished
        void onInsertDataFinished();

        void onSendDataTimeout();

    }
    void sendData(String packageName, int sequenceNumber, String message, String deviceID);
    void sendData(byte[] message);
    /**
     * Both pedometer senders take the same arguments and may throw ParsingException when the
     * message cannot be built.
     */
    void sendMessageForSyncData(String deviceID, long sessionId, int dataType, ArrayList<PedometerInfo> infoList) throws ParsingException;
    void sendMessageSessionSyncData(String deviceID, long sessionId, int dataType, ArrayList<PedometerInfo> infoList) throws ParsingException ;
    void sendMessageForRequestData(String deviceID,long sessionId,int dataType) throws ParsingException;
    void sendMessageForError(String deviceID, long sessionId, String errorCode, String errorMsg, int dataType);
    void sendResponseForSyncData(String deviceID, long sessionId, int dataType, String result, long startTime, long endTime) throws ParsingException;
    /**
     * Overload of the sync response that also carries package and profile lists as strings.
     */
    void sendResponseForSyncData(String deviceID, long sessionId, int dataType, String result, long startTime, long endTime, String packageList, String profileList) throws ParsingException;
    void sendResponseForRequestData(String deviceID, long sessionId, int dataType, String packageList) throws ParsingException;
    void sendResponseForError(String deviceID, long sessionId, String errorCode, String errorMsg, int dataType) throws ParsingException;
    /**
     * The parameter name carries a member prefix but is a plain argument.
     */
    void registerCallback(Callback mCallback);
    void sendMessageForCheckStatus(String deviceID, long sessionId, int dataType) throws ParsingException;
    void sendResponseForCheckStatus(String deviceID, long sessionId, int dataType, String packageList);

    /**
     * A response carries only the message; a request also carries the Profile, type and session it
     * belongs to.
     */
    void receiveResponseFromSHealth(MessageInfo message);
    void receiveRequestFromSHealth(MessageInfo message, Profile profile, int type, long sessionId);

    void unregisterCallback(Callback mCallback);
}
