/*
 * Declares the operations for one paired BLE device and the app around it. These cover connecting,
 * disconnecting and syncing, registering the device model and address, sending notifications,
 * time, version, profile and generic commands, and reading back name, version, battery and
 * connection state. Results of sync and connection changes arrive through registered
 * HealthCallback objects. Several query methods have the same shape as IApplicationManager's, and
 * an int FOTA step can be stored and read back.
 */
package com.samsung.android.app.scharm.manager;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;

import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.util.LedData;
import com.samsung.android.app.scharm.util.PedoData;

import java.util.ArrayList;
import java.util.List;

public interface ISCharmManager {

    /**
     * A successful sync delivers a PedoData list plus a long marking the last fetch; a failure
     * delivers an int error id, the first connection delivers the model string, and a state change
     * delivers an int status with the device name.
     */
    public static interface HealthCallback {
        public void syncCompleted(ArrayList<PedoData> pedoDataList, long lastFetchData);
        public void syncFailed(int errorId);
        public void firstConnected(String deviceModel);
        public void connectionStatusChagned(int status, String deviceName);
    }

    public boolean isOnFirstConnectionStatus();
    public void movePreConnectionToAfterConnection();

    public boolean connectDevice();
    /**
     * Overload taking an explicit device; both forms return a boolean.
     */
    public boolean connectDevice(BluetoothDevice bluetoothDevice);
    public void disconnectDevice(boolean isUserAction);
    public void closeBleGATT();
    public void requestSync();

    public void registerDevice(String model, String address);
    public void unregisterDevice();
    public void deInitBleScanner();

    public void registerCallback(HealthCallback callback);
    public void unregisterCallback(HealthCallback callback);

    public void setNotification(LedData ledData);

    public void requestVersionInfo();
    public void setTime();
    public void setApkVersion();
    public void requestBatteryInfo();
    public void requestCharmDebugInfo();

    public String getEulaMessage();

    public String getDeviceName();
    public String getDeviceVersionInfo();
    public int getBatteryStatus();
    public String getBatteryADCStatus();
    public int getConnectionStatus();
    public boolean isDisconnectedByUser();

    public void requestGeneralCMD(int commandId, int value);
    public void sendCMD(String currentTime);
    public void setUserProfile(int age, int height_feet, int height_inches);

    public BluetoothDevice getMyDevice();
    public String getModelName();
    public boolean isSamsungDevice();
    public List<AppInfo> getInstalledAppList();
    public String getAppStorePackageName();
    public ComponentName getSHealthComponent();

    public boolean isUpdated();

    public void requestDeviceStatus();
    public String getFOTAFileInfo(boolean isDownloadFileCheck);
    public void set_FOTA_Step(int step);
    public int get_FOTA_Step();

    public String getLocale(String eulaVersionCode);
    public void requestOperationCMD(int operationId);
    public boolean sendReboot();

    public void updateInstalledAppList();

    public void doPairDevice();
    public void doUnPairDevice();

    public void stopPedometer();

    public String[] getDeniedPermissionList();
}
