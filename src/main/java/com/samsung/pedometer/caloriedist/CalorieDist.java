/*
 * Exposes one shared instance whose public methods forward user profile values, and step counts
 * with elapsed time, to native routines in the CalorieDist library. Results come back written into
 * a float array the caller supplies.
 */
package com.samsung.pedometer.caloriedist;

public class CalorieDist {

    private static CalorieDist caloriedist = new CalorieDist();

    public static final int CALORIE = 0;
    public static final int CALORIEDIST = 2;
    public static final int STEPLENGTH = 1;
    
    public static CalorieDist getInstance() {
        return caloriedist;
    }
    
    private native void ComputeCalorieStepLength(
        int stepCount, 
        float accuTime, 
        float[] result);

    private native void SetUserInfo(
        float userWeight,
        float userHeight,
        int isMale);

    public void SetUserProfile(float userWeight, float userHeight, int isMale) {
        SetUserInfo(userWeight, userHeight, isMale);
    }
    
    public void GetCalorieStepLength(
        int stepCount,
        float accuTime,
        float[] result) {
        ComputeCalorieStepLength(stepCount, accuTime, result);
    }

    
    
    static {
        // Runs at class initialization, so if the library is missing the class fails to load and
        // none of its methods are reachable.
        System.loadLibrary("CalorieDist");
    }
}
