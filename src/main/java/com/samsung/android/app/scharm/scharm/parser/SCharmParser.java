/*
 * Builds outgoing command frames and unpacks incoming ones. Each frame is a length byte, a command
 * id byte, then a payload. Most builders encode a payload and pass it to makeRequestByteArray,
 * which adds the two header bytes. The (int, int) overload and getCmdToByteForGeneral write the
 * same layout directly. ParseCmdData reverses this: it reads the first two bytes as length and id
 * and returns the rest in a Message.
 */
package com.samsung.android.app.scharm.scharm.parser;

import android.content.Context;
import android.os.Message;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.parser.IParser;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;
import com.samsung.android.app.scharm.util.LedData;

public class SCharmParser implements IParser {

    private final String TAG = "SCharmParser";
    private Context mContext;

    public SCharmParser(Context context) {
        mContext = context;
    }

    @Override
    public byte[] getCmdToByte(int cmd) {
        SLog.p(TAG, "getCmdToByte : " + cmd);

        return makeRequestByteArray((byte)cmd, null);
    }

    @Override
    public byte[] getCmdToByte(int cmd, int result) {
        SLog.p(TAG, "getCmdToByte : " + cmd + "  result : " + result);
        // Only 0 or 1 is accepted as a result. The frame is then three bytes, the same layout
        // makeRequestByteArray gives for a one-byte payload.
        if((result != 1) && (result != 0)) {

            return null;
        }
        byte data[] = new byte[3];
        data[0] = (byte)(3);
        data[1] = (byte) cmd;
        data[2] = (byte) result;

        return data;
    }

    @Override
    public byte[] getCmdToByte(int cmd, byte[] data) {
        SLog.p(TAG, "getCmdToByte : " + cmd);

        return makeRequestByteArray((byte)cmd, data);
    }

    @Override
    public byte[] getCmdToByteForSetTime(int cmd, Long time) {
        SLog.p(TAG, "getCmdToByteForSetTime ");

        // A zero time yields no frame.
        if(time == 0)
            return null;

        Long data = ConvertUtils.getSetTimeFormatValue(time);
        SLog.p(TAG, "getCmdToByteForSetTime  temp time = " + data.toString());

        /** The formatted time divided by ten, sent as three bytes */
        String byteStr = Long.toHexString(data/10);
        SLog.p(TAG, "getCmdToByteForSetTime timeLongByteString = "+ byteStr);

        // Left-pads the hex string to six digits so the three fixed substrings below each read one
        // byte. For example, if data/10 is 0x1A2B, "1a2b" becomes "001a2b", giving bytes 0x00,
        // 0x1A, 0x2B.
        int h = 6 - byteStr.length();
        if(h > 0) {
            while(h-- != 0 ) {
                byteStr = "0" + byteStr;
            }
            SLog.p(TAG, "getCmdToByteForSetTime timeLongByteString add zero = "+ byteStr);
        }

        // The payload is four bytes, so the finished frame is six bytes long.
        byte[] byte_array = new byte[4];

        byte_array[0] = (byte) (Integer.parseInt(byteStr.substring(0,2),16) & 0xFF);
        byte_array[1] = (byte) (Integer.parseInt(byteStr.substring(2,4),16) & 0xFF);
        byte_array[2] = (byte) (Integer.parseInt(byteStr.substring(4,6),16) & 0xFF);
        byte_array[3] = (byte) 10;

        SLog.p(TAG, "getCmdToByteForSetTime = "+ ConvertUtils.byteArrayToHexString(byte_array));

        return makeRequestByteArray((byte)cmd, byte_array);
    }

    @Override
    public byte[] getCmdToByteForUserProfile(int cmd, Object obj) {
        SLog.p(TAG, "getCmdToByteForUserProfile ");

        // obj must be an int[] holding walk, water and rem in that order. Fewer than three entries
        // returns null, and extra entries are ignored.
        int[] data = (int[])obj;

        if(data.length < 3) {

            return null;
        }

        byte transData[] = new byte[5];
        int walk = data[0];
        int water = data[1];
        int rem = data[2];

        // walk and water each take two bytes, high byte first. For example, walk 1000 gives 0x03
        // and 0xE8. Values up to 0xFF get a zero high byte.
        if(walk > 0xFF)   {
            transData[0] = (byte)(walk/256);
            transData[1] = (byte)(walk%256);
        } else {
            transData[0] = 0;
            transData[1] = (byte)(walk);
        }
        if(water > 0xFF)   {
            transData[2] = (byte)(water/256);
            transData[3] = (byte)(water%256);
        } else {
            transData[2] = 0;
            transData[3] = (byte)(water);
        }
        // rem takes a single byte, so the payload is five bytes and the frame is seven.
        transData[4] = (byte)rem;
        SLog.p(TAG, "getCmdToByteForUserProfile profileByte = "+ ConvertUtils.byteArrayToHexString(transData));
        return makeRequestByteArray((byte)cmd, transData);
    }

    @Override
    public byte[] getCmdToByteForLedOn(int cmd, Object obj) {
        SLog.p(TAG, "getCmdToByteForLedOn ");

        String timeS = null;
        String repeatS = null;
        String priorityS = null;
        String patternS = null;

        byte byteResult[] = null;

        LedData data = (LedData) obj;

        int time = data.getTime();
        int repeat = data.isRepeat();
        int priority = data.getPriority();
        int pattern[] = data.getPattern();


        // A non-positive time or priority, or a missing or empty pattern, yields no frame.
        if(time <=0 || priority <= 0 || pattern == null || pattern.length <= 0) {
            return null;
        }

        /** Pattern values are concatenated as hex digits */
        for(int i = 0 ; i < pattern.length ; i ++) {

            if(patternS == null) {
                patternS = Integer.toString(pattern[i] , 16);
            } else {
                patternS = patternS + Integer.toString(pattern[i] , 16);
            }
        }

        timeS = Integer.toString(time, 16);

        repeatS = Integer.toString(repeat, 16);

        priorityS = Integer.toString(priority, 16);

        SLog.p(TAG, "getCmdToByteForLedOn   timeS = " + timeS + "  repeatS = " + repeatS + "  priorityS = " + priorityS + "  patternS = " + patternS);

        // The fields have no fixed width, so each contributes only as many hex digits as its value
        // needs. For example, time 16, repeat 1, priority 2 and pattern {3, 4} give the string
        // "101234". Where byte boundaries fall therefore depends on the values.
        byteResult = ConvertUtils.hexStringToByteArray(timeS + repeatS + priorityS + patternS);

        return makeRequestByteArray((byte)cmd, byteResult);
    }

    @Override
    public byte[] getCmdToByteForGeneral(Message msg) {

        int msgId = msg.what;
        // msg.obj must be an int[] holding pattern and count. msg.what becomes the id, and the
        // frame is four bytes long.
        int[] ledCtrlData = (int[])msg.obj;

        if(ledCtrlData.length < 2) {
            SLog.p(TAG, "getCmdToByteForGeneral null");
            return null;
        }

        int pattern = ledCtrlData[0];
        int count = ledCtrlData[1];

        SLog.p(TAG, "getCmdToByteForGeneral : " + msgId +  "  type : " + pattern +  "  value : " + count);

        byte data[] = new byte[4];
        data[0] = (byte)(4);
        data[1] = (byte) msgId;
        data[2] = (byte) pattern;
        data[3] = (byte) count;

        return data;
    }

    @Override
    public Message getParseCmd(byte[] cmd) {
        // Always returns null; incoming data is handled by ParseCmdData.
        return null;
    }

    @Override
    public Message ParseCmdData(byte[] cmd) {

        if(cmd == null) {
            SLog.p(TAG, "ParseCmdData  cmd = null");
            return null;
        }
        // A frame needs at least a length byte, an id byte and one payload byte.
        if(cmd.length < 3){
            SLog.p(TAG, "ParseCmdData  cmd.length < 3");
            return null;
        }
        SLog.p(TAG, "ParseCmdData  cmd = " + ConvertUtils.bytesToHexString(cmd));
        Message message = new Message();

        int length = 0;
        int id = 0;
        String data = null;

        String cmdData = ConvertUtils.byteArrayToHexString(cmd);

        // The first two hex digits are the length field and the next two are the id.
        length = Integer.parseInt(cmdData.substring(0,2),16);
        id = Integer.parseInt(cmdData.substring(2,4),16);

        // The payload is returned as a hex string, not as bytes. arg1 carries the length byte as
        // received and is not compared with the real array length.
        data = cmdData.substring(4, cmdData.length());

        message.what = id;
        message.obj = data;
        message.arg1 = length;

        return message;
    }

    /**
     * The length byte counts itself and the id. For example, a three-byte payload gives [5, id,
     * d0, d1, d2], and a null payload gives [2, id].
     */
    private byte[] makeRequestByteArray(byte msgId, byte[] data) {
        int dataLength = (data != null) ? data.length : 0;
        int contentLength = (dataLength + 2); // 1 byte for Length and 1 byte for msgId
        byte sppInfo[] = new byte[contentLength];

        sppInfo[0] = (byte)(contentLength); // Length field
        sppInfo[1] = msgId; // ID field

        if(data != null) {
            System.arraycopy(data, 0, sppInfo, 2, dataLength);
        }
        return sppInfo;
    }

    private byte[] setTime() {

        SLog.p(TAG, "<setTime>");
        // Builds a frame with id 0x03 whose payload is the current time from ConvertUtils.
        return makeRequestByteArray((byte)(0x03), ConvertUtils.getCurrentTimeToByteArray());
    }

}
