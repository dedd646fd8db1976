/*
 * Holds one pedometer record and turns it into ContentValues for a database row whose column names
 * PedometerContent lists; the keys in contentValues match those names.
 */
package com.samsung.android.app.scharm.util;

import android.content.ContentValues;

public class PedoData {
    private int step;
    private int walk_step;
    private int run_step;
    private float distance;
    private float calorie;
    private long time;

    /**
     * The projection includes "_id", which contentValues never writes.
     */
    public static String[] PedometerContent() {
        return new String[]{"_id",
                            "date",
                            "step",
                            "walkstep",
                            "runstep",
                            "distance",
                            "calorie"};
    }


    public PedoData() {

    }

    /**
     * Here step is always walk plus run, so walk 120 and run 30 give 150; setStep can override it
     * later. Note that calorie comes before distance in the arguments.
     */
    public PedoData(long date, int stepCount,int walk, int run, float calorie, float distance) {
        this.time = date;
        this.walk_step = walk;
        this.run_step = run;
        this.calorie = calorie;
        this.distance = distance;
        this.step = this.walk_step + this.run_step;
    }

    /**
     * The timestamp is stored under the "date" column.
     */
    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put("date", time);
        values.put("step", step);
        values.put("walkstep", walk_step);
        values.put("runstep", run_step);
        values.put("calorie", calorie);
        values.put("distance", distance);
        return values;
    }

    public void setTime(long mTime) {
        this.time = mTime;
    }

    public void setStep(int mStep) {
        this.step = mStep;
    }

    public void setWalkStep(int mStep) {
        this.walk_step = mStep;
    }

    public void setRunStep(int mStep) {
        this.run_step = mStep;
    }

    public void setDistance(float mDistance) {
        this.distance = mDistance;
    }

    public void setCalorie(float mCalorie) {
        this.calorie = mCalorie;
    }

    /**
     * getDate and getTime return the same field.
     */
    public long getDate() {
        return time;
    }

    public int getStep() {
        return step;
    }

    public int getWalkStep() {
        return walk_step;
    }

    public int getRunStep() {
        return run_step;
    }

    public float getDistance() {
        return distance;
    }

    public float getCalorie() {
        return calorie;
    }

    public long getTime() {
        return this.time;
    }
}
