/*
 * Groups integer codes for weight, height, gender and distance units into nested constant
 * interfaces. Each interface uses -1 as NOT_DEFINED and its own code range, and TAG prefixes log
 * output with this class's simple name.
 */
package com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.jdata;

public class JWearableConstants {
    public static String TAG = "[HealthSensor]" + JWearableConstants.class.getSimpleName();

    public interface WeightUnit {
        int NOT_DEFINED = -1;
        int KILOGRAM = 130001;
        int LBS = 130002;
    }

    public interface HeightUnit {
        int NOT_DEFINED = -1;
        int CM = 150001;
        int FEET = 150002;
    }

    public interface Gender {
        int NOT_DEFINED = -1;
        int MALE = 190005;
        int FEMALE = 190006;
    }

    public interface DistanceUnit {
        int NOT_DEFINED = -1;
        int KILLOMETERS = 170001;
        int YARDS = 170002;
        int MILES = 170003;
    }
}
