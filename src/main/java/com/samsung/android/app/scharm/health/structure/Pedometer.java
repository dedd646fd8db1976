package com.samsung.android.app.scharm.health.structure;

/**
 * One pedometer record of the band as it is stored for S Health. Unlike PedoData, the
 * constructor takes the run steps before the walk steps.
 */
public class Pedometer {

    /**
     * This is the record time. AddPedometer maps it to the start of its ten-minute slot.
     */
    private long time;
    private int step;
    private int runStep;
    private int walkStep;
    private float calorie;
    private float distance;

    /**
     * Run and walk steps are both int, so swapping these two arguments still compiles and silently
     * exchanges the counts.
     */
    public Pedometer(long time, int step, int runStep, int walkStep, float calorie, float distance) {
        this.time = time;
        this.step = step;
        this.runStep = runStep;
        this.walkStep = walkStep;
        this.calorie = calorie;
        this.distance = distance;
    }

    public long getTime() {
        return time;
    }

    public int getStep() {
        return step;
    }

    public int getRunStep() {
        return runStep;
    }

    public int getWalkStep() {
        return walkStep;
    }

    public float getCalorie() {
        return calorie;
    }

    public float getDistance() {
        return distance;
    }
}
