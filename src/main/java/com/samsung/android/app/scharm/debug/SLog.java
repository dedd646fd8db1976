/*
 * Sends app log messages to android.util.Log, adding the prefix "SCharm_" to each tag, and only
 * when Defines.LOG_LEVEL1 is true. The method called picks the level: c logs as error and d as
 * debug whenever logging is enabled. b logs as info and p as verbose only on builds whose
 * Build.TYPE is "eng".
 */
package com.samsung.android.app.scharm.debug;

import android.os.Build;
import android.util.Log;

import com.samsung.android.app.scharm.util.Defines;

public class SLog {
    /**
     * The switch in printLog matches these levels by their literal values 1 to 4; type 0 and any
     * other value print nothing.
     */
    private static final int CRITICAL = 1;
    private static final int VALUE = 2;
    private static final int BRANCH = 3;
    private static final int PATH = 4;
    
    public static final String TAG = "[SCharm][" + SLog.class.getSimpleName() + "]";

    private static void printLog(String strTag, String strMsg, int type) {
        if (Defines.LOG_LEVEL1) {
            switch (type) {
            case 1: {
                Log.e(strTag, strMsg);
                break;
            }
            case 2: {
                Log.d(strTag, strMsg);
                break;
            }
            case 3: {
                if ("eng".equals(Build.TYPE)) {
                    Log.i(strTag, strMsg);
                }
                break;
            }
            case 4: {
                if ("eng".equals(Build.TYPE)) {
                    Log.v(strTag, strMsg);
                }
                break;
            }
            case 0: {
                break;
            }
            }
        }
    }
    
    public static void c(String strTag, String strMsg) {
        printLog("SCharm_" + strTag, strMsg, 1);
    }
    
    public static void d(String strTag, String strMsg) {
        printLog("SCharm_" + strTag, strMsg, 2);
    }

    public static void b(String strTag, String strMsg) {
        printLog("SCharm_" + strTag, strMsg, 3);
    }
    
    public static void p(String strTag, String strMsg) {
        printLog("SCharm_" + strTag, strMsg, 4);
    }
    
    private static void write(String strTag, String strMsg) {
    }
}
