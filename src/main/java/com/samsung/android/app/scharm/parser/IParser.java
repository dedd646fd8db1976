/*
 * Declares the conversion between raw command bytes and android.os.Message objects in both
 * directions: parsing received headers and data into messages, and building byte commands from
 * message ids and payloads.
 */
package com.samsung.android.app.scharm.parser;

import android.os.Message;

public interface IParser {
    Message getParseCmd(byte[] cmd_header);
    Message ParseCmdData(byte[] tx_data);

    byte[] getCmdToByte(int msg_id);
    byte[] getCmdToByte(int msg_id, int data);
    byte[] getCmdToByte(int msg_id, byte[] data);
    byte[] getCmdToByteForSetTime(int msg_id, Long Time);
    byte[] getCmdToByteForGeneral(Message msg);
    byte[] getCmdToByteForLedOn(int msg_id, Object count);
    byte[] getCmdToByteForUserProfile(int msg_id, Object data);
}
