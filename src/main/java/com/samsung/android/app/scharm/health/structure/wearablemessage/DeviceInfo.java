/*
 * Holds one device's identity, type and version, a start and end time with the last sync time, and
 * a last-chunk flag, all set by the constructor and read only through getters.
 */
package com.samsung.android.app.scharm.health.structure.wearablemessage;

public class DeviceInfo {

    private String device;

    private int deviceType;

    private double version;

    private long startTime;

    private long endTime;

    private long lastSyncTime;

    private boolean isLastChunk;

    /**
     * Leaves every field at its default: a null device, zero numbers, and false for the last-chunk
     * flag.
     */
    public DeviceInfo() {
    }

    /**
     * Values are stored as given, and nothing checks that startTime comes before endTime.
     */
    public DeviceInfo(String device, int deviceType, double version, long startTime, long endTime, long lastSyncTime, boolean isLastChunk) {
        this.device = device;
        this.deviceType = deviceType;
        this.version = version;
        this.startTime = startTime;
        this.endTime = endTime;
        this.lastSyncTime = lastSyncTime;
        this.isLastChunk = isLastChunk;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isLastChunk() {
        return isLastChunk;
    }

    public String getDevice() {
        return device;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public double getVersion() {
        return version;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }
}
