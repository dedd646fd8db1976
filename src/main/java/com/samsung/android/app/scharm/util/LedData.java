package com.samsung.android.app.scharm.util;

/**
 * One LED command for the band: how long it shows, whether it repeats, its priority and the
 * colour of each slot. SCharmParser packs every value as one hex nibble, so each stays 0..15.
 */
public class LedData {

    private int priority;
    private int time;
    private int repeat;
    private int[] pattern;

    public LedData() {
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /**
     * Returns the stored int as it is; it is not a boolean.
     */
    public int isRepeat() {
        return repeat;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * This is the stored array itself, not a copy.
     */
    public int[] getPattern() {
        return pattern;
    }

    public void setPattern(int[] pattern) {
        // The caller's array is kept, so later changes the caller makes to it show here.
        this.pattern = pattern;
    }
}
