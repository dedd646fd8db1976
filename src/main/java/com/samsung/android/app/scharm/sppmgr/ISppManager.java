package com.samsung.android.app.scharm.sppmgr;

import android.bluetooth.BluetoothDevice;

import com.samsung.android.app.scharm.util.LedData;
import com.samsung.android.app.scharm.util.PedoData;

import java.util.ArrayList;

/**
 * Public interface for SppManager class
 */
public interface ISppManager {

    /**
    * This will be called when SppManager's state is changed.
    */
    public interface Callback {

        /**
        * This will be called when the connection state changes.
        * @param isEnabled the new connection state
        */
        public void connectionStatusChanged(int isEnabled);

        /**
         * Reports sync state as a boolean, while connectionStatusChanged reports connection state
         * as an int.
         */
        public void syncStatusChanged(boolean isEnabled);
        /**
        * This will be called when pedometer data is updated.
        * @param data the given data instance
        * @param curPedocount current pedometer count
        */
        public void pedoDataUpdate(PedoData data, long curPedocount);
        /**
        * This will be called when sync is completed.
        * @param pedoDataList the given pedometer data list during sync action
        * @param curPedoCount current pedometer count
        */
        public void syncCompleted(ArrayList<PedoData> pedoDataList, long curPedoCount);

        public void versionInfo(String information);

        public void updateCharmStatus(String charmStatus);

        public void response(int responsevalue);

        public void responseCallabck(int statusValue);

        public void dataChanged(String text);

        public void gestureDeteced(int gestureValue);

        /**
         * The charging state comes as an int and the level as a String, so callers parse the level
         * themselves.
         */
        public void batteryStatusChagned(int isCharging, String level);
    }

    /**
     * Only one callback is held; unregisterCallback takes no argument, so it clears whichever
     * callback is registered.
     */
    public void registerCallback(Callback cb);

    public void unregisterCallback();

    public void setWaitForUser(boolean isMine);

    public void close();

    public String getDeviceName();

    public String getDeviceAddress();

    public BluetoothDevice getMyDevice();

    /**
     * Connect to the device.
     * 
     * @param addr Bluetooth Address of your connecting device
     * @param auto_connect whether to connect automatically
     * @return true if it is connect success,otherwise return false
     */
    public boolean connect(String addr, boolean auto_connect);

    /**
     * Disconnect from the device.
     */
    public void disconnect();

    public void injectData(byte[] data);

    /**
     * Request current pedometer data
     */
    public void requestCurrentPedo();

    /**
     * Sync all pedometer data which are stored in CHARM
     */
    public void startSync();

    /**
     * Reset a time slot.
     * @param type of stored data to reset
     */
    public void resetTimeSlot(int type);

    public void setTimeDetail();

    public void setTime();

    public void setLed(LedData data);

    public void setSound(int time);

    /**
     * Reboot CHARM
     */
    public boolean reboot();

    /**
     * request CHARM version info
     */
    public void requestVersionInfo();

    public void requestCharmStatusInfo();

    public void requestCharmResetInfo();

    /**
     * request CHARM Battery Status
     */
    public void requestBatteryInfo();

    public void requestOperationFWVersionInfo();

    public void requestOperationBDAddress();

    public void requestOperationSensorRawData();

    public void requestOperationRSSI();

    public void setSyncTimeByLowBatt(boolean onoff);

    /**
     * Age, height and weight are plain ints; units and ranges are not checked here.
     */
    public void setUserProfile(int age, int height, int weight);

    public void sendCMD(String cmd);

    /**
     * checkOnDisconnect tells the implementation that the check was triggered by a disconnect.
     */
    public void checkPedoData(boolean checkOnDisconnect);

    /**
     * uuType and reqType are passed through as raw ints, with no named constants in this
     * interface.
     */
    public void requestGeneral(int uuType, int reqType);
}
