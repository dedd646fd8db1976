/*
 * Carries one slot's pedometer values from the database to the message layer. SHealthDbAccessor
 * fills every field through the setters, one object per row; until then a new object holds zeros
 * and a null uuid.
 */
package com.samsung.android.app.scharm.health.structure.wearablemessage;

/**
 * One pedometer record as it is sent to S Health: a ten-minute slot from startTime to endTime
 * with its step counts, distance and calorie.
 */
public class PedometerInfo {

    /**
     * Random id given when the slot's row is first inserted; it stays the same through later
     * updates of that slot.
     */
    private String uuid;
    /**
     * Sync completion time of the first sync that stored this slot.
     */
    private long createTime;
    /**
     * Sync completion time of the latest sync that added to this slot; getPedometerInfo(long)
     * filters on it.
     */
    private long updateTime;
    private long startTime;
    /**
     * startTime plus the slot length minus one, so the range is inclusive at both ends.
     */
    private long endTime;
    /**
     * Zone offset from UTC in milliseconds at startTime, as stored by the accessor.
     */
    private long timeOffset;
    private int stepCount;
    private int runStep;
    private int walkStep;
    private float distance;
    private float calorie;

    public PedometerInfo() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getRunStep() {
        return runStep;
    }

    public void setRunStep(int runStep) {
        this.runStep = runStep;
    }

    public int getWalkStep() {
        return walkStep;
    }

    public void setWalkStep(int walkStep) {
        this.walkStep = walkStep;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getCalorie() {
        return calorie;
    }

    public void setCalorie(float calorie) {
        this.calorie = calorie;
    }
}
