/*
 * Holds the status a band reports, decoded from a hex string: one status byte whose low five bits
 * are flags, optionally followed by a battery byte, four ADC characters and version text. The
 * string constructor and setStringValue both dispatch on length: 2 characters go to
 * setByteValue(byte), which also clears battery, ADC and version, and 14 characters go to
 * setByteValue(int, String), which fills every field. Any other length changes nothing. The
 * setters let callers build or adjust a status without parsing.
 */
package com.samsung.android.app.scharm.util;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.sppmgr.util.ConvertUtils;

public class CharmDeviceStatus {
    private static final String TAG = "CharmDeviceStatus";
    private boolean mLowBattery = false;
    private boolean mErrorReset = false;
    private boolean mTAReset = false;
    private boolean mOTA = false;
    private boolean mSyncFail = false;

    /**
     * Set only by the 14-character form, from hex characters 2 and 3, so it lies in 0 to 255; the
     * one-byte form resets it to 0.
     */
    private int mBatteryLvel = 0;
    /**
     * Stays null unless a 14-character status was parsed or setADC was called; mVERSION follows
     * the same rule.
     */
    private String mADC = null;
    private String mVERSION = null;

    public CharmDeviceStatus() {

    }
    /**
     * Accepts a 1-byte (2 hex chars) or 7-byte (14 hex chars) status string.
     ***/
    public CharmDeviceStatus(String input) {
        // A null input throws NullPointerException here, before any field changes.
        int length = input.length();
        SLog.p(TAG, "CharmDeviceStatus  length = " + length + "  input = " + input );
        // Lengths other than 2 or 14 are skipped without logging an error, so a fresh object keeps
        // every flag false and mVERSION null.
        if (length == 2) {
            setByteValue(ConvertUtils.hexStringToByte(input));
        }  else if (length == 14) {
            setByteValue(length, input);
        }
    }

    /**
     * Sets the error causes.
     ***/
    public CharmDeviceStatus(boolean lowBattery, boolean errorReset, boolean taReset, boolean ota) {
        mLowBattery = lowBattery;
        mErrorReset = errorReset;
        mTAReset = taReset;
        mOTA = ota;
    }

    /**
     * Accepts a 1-byte (2 hex chars) or 7-byte (14 hex chars) status string.
     */
    public void setStringValue(String input) {
        int length = input.length();
        SLog.p(TAG, "setStringValue  length = " + length + "  input = " + input );
        if (length == 2) {
            setByteValue(ConvertUtils.hexStringToByte(input));
        }  else if (length == 14) {
            setByteValue(length, input);
        }
    }

    /**
     * Bit layout of the status byte: 0x10 sync fail, 0x08 error reset, 0x04 OTA, 0x02 low battery,
     * 0x01 TA reset; bits above 0x10 are ignored. The byte is sign-extended when masked, but only
     * bits 0 to 4 are tested, so 0x9A decodes the same as 0x1A. Example: 0x0A sets error reset and
     * low battery only.
     */
    public void setByteValue(byte input) {
        mSyncFail = (input & 0x10) > 0 ? true : false;
        mErrorReset = (input & 0x08) > 0 ? true : false;
        mOTA = (input & 0x04) > 0 ? true : false;
        mLowBattery = (input & 0x02) > 0 ? true : false;
        mTAReset = (input & 0x01) > 0 ? true : false;

        SLog.c(TAG, "setByteValue"
                + "  mErrorReset = " + mErrorReset
                + "  mOTA = " + mOTA
                + "  mLowBattery = " + mLowBattery
                + "  mTAReset = " + mTAReset);

        // A one-byte status carries no battery, ADC or version, so these are cleared rather than
        // left over from an earlier 14-character parse.
        mBatteryLvel = 0;
        mADC = null;
        mVERSION = null;
    }

    /**
     * Layout: characters 0-1 status byte, 2-3 battery in hex, 4-7 ADC kept as text, 8 to the end
     * version text. Example: "0A64012A010203" gives error reset and low battery, battery 0x64 =
     * 100, ADC "012A" and version "010203".
     */
    public void setByteValue(int inputSize, String input) {
        // Input shorter than 8 characters throws StringIndexOutOfBoundsException, and non-hex
        // characters at 2-3 make parseInt throw NumberFormatException, after the flags have
        // already been set.
        byte bStatus = ConvertUtils.hexStringToByte(input.substring(0, 2));

        mSyncFail = (bStatus & 0x10) > 0 ? true : false;
        mErrorReset = (bStatus & 0x08) > 0 ? true : false;
        mOTA = (bStatus & 0x04) > 0 ? true : false;
        mLowBattery = (bStatus & 0x02) > 0 ? true : false;
        mTAReset = (bStatus & 0x01) > 0 ? true : false;

        mBatteryLvel = Integer.parseInt(input.substring(2, 4), 16);
        mADC = input.substring(4, 8);
        // With a 14-character input this is 6 characters, matching Defines.VERSION_TEXT_LENGTH.
        mVERSION = input.substring(8, input.length());

        // Uses non-short-circuit | on booleans; a status with any flag set is logged through
        // SLog.c, an all-clear one through SLog.p.
        if (mSyncFail | mErrorReset | mOTA | mLowBattery | mTAReset) {
            SLog.c(TAG, "setByteValue"
                    + "  mSyncFail = " + mSyncFail
                    + "  mErrorReset = " + mErrorReset
                    + "  mOTA = " + mOTA
                    + "  mLowBattery = " + mLowBattery
                    + "  mTAReset = " + mTAReset);
        } else {
            SLog.p(TAG, "setByteValue"
                    + "  mSyncFail = " + mSyncFail
                    + "  mErrorReset = " + mErrorReset
                    + "  mOTA = " + mOTA
                    + "  mLowBattery = " + mLowBattery
                    + "  mTAReset = " + mTAReset);
        }

        SLog.p(TAG, "setByteValue  mBatteryLvel = " + mBatteryLvel + "  mADC = " + mADC);
        SLog.d(TAG, "mVERSION = " + mVERSION);
    }

    public boolean isSyncFail() {
        return mSyncFail;
    }

    public void setSyncFail(boolean syncFault) {
        this.mSyncFail = syncFault;
    }

    public boolean isLowBattery() {
        return mLowBattery;
    }

    public void setLowBattery(boolean lowBattery) {
        this.mLowBattery = lowBattery;
    }

    public boolean ismErrorReset() {
        return mErrorReset;
    }

    public void setErrorReset(boolean ErrorReset) {
        this.mErrorReset = ErrorReset;
    }

    public boolean isTAReset() {
        return mTAReset;
    }

    public void setTAReset(boolean mTAReset) {
        this.mTAReset = mTAReset;
    }

    public boolean isOTA() {
        return mOTA;
    }

    public void setOTA(boolean OTA) {
        this.mOTA = OTA;
    }

    /**
     * Returns 0 unless the last parse was the 14-character form or setBatteryLevel was called.
     */
    public int getBatteryLevel() {
        return mBatteryLvel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.mBatteryLvel = batteryLevel;
    }

    public String getADC() {
        return mADC;
    }

    public void setADC(String ADC) {
        this.mADC = ADC;
    }

    public String getVersion() {
        return mVERSION;
    }

    public void setVersion(String VERSION) {
        this.mVERSION = VERSION;
    }
}
