/*
 * Wraps android.util.Log so each message gets the "PermissionLib:" tag prefix, but each of the
 * five level methods first checks debugEnabled, so with the flag fixed at false none of them
 * reaches android.util.Log.
 */
package com.samsung.android.lib.permissionlib.log;

public class Log {


    private final String TAG_PREFIX = "PermissionLib:";

    /**
     * Final and false, so every call below is a no-op; a message is written only if this is set to
     * true.
     */
    private final boolean debugEnabled = false;

    public void d(String TAG, String msg){
        if(debugEnabled)
            android.util.Log.d(TAG_PREFIX + TAG, msg);
    }

    public void e(String TAG, String msg){
        if(debugEnabled)
            android.util.Log.e(TAG_PREFIX + TAG, msg);
    }

    public void i(String TAG, String msg){
        if(debugEnabled)
            android.util.Log.i(TAG_PREFIX+TAG, msg);
    }

    public void v(String TAG, String msg){
        if(debugEnabled)
            android.util.Log.v(TAG_PREFIX+TAG, msg);
    }

    public void w(String TAG, String msg){
        if(debugEnabled)
            android.util.Log.w(TAG_PREFIX + TAG, msg);
    }
}
