/*
 * Takes an Intent from its own "intent" extra and starts it for a result when it resolves to an
 * activity in another package. When that activity returns, it broadcasts a result action limited
 * to this app's package and finishes. onCreate finishes at once when the extra is missing or the
 * target is rejected. onActivityResult acts only on its own request code.
 */
package com.samsung.android.lib.permissionlib.view.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.lib.permissionlib.log.Log;

public class DummyActivity extends Activity {

    private final String TAG = "DummyActivity";
    private Log log = new Log();
    private final int REQUEST_CODE = 0x99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d(TAG, "onCreate()");
        Intent notificationIntent = getIntent().getParcelableExtra("intent");
        log.d(TAG, "settingIntent : "+notificationIntent);

        // With no extra there is nothing to launch, so the activity closes without starting
        // anything or broadcasting.
        if (notificationIntent == null) {
            finish();
            return;
        }
        ComponentName target = notificationIntent.resolveActivity(getPackageManager());
        // Rejects intents that resolve to no activity or back into this app's own package, so only
        // an outside activity is started.
        if (target == null || getPackageName().equals(target.getPackageName())) {
            log.e(TAG, "settingIntent not started : " + target);
            finish();
            return;
        }
        // Pins the launch to the component just checked, so it goes to that target.
        notificationIntent.setComponent(target);
        // Clears the URI grant flags so the forwarded intent passes no URI read or write access to
        // the target.
        notificationIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);

        startActivityForResult(notificationIntent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.d(TAG, "onActivityResult() "+requestCode);
        switch (requestCode) {
            case REQUEST_CODE:
                Intent broadcastIntent = new Intent("com.samsung.android.lib.permissionlib.result");
                // setPackage limits delivery of the result broadcast to receivers inside this app.
                broadcastIntent.setPackage(getPackageName());
                sendBroadcast(broadcastIntent);

                finish();
                break;
        }
    }
}
