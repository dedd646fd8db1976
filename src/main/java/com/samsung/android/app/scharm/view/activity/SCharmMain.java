/*
 * Hosts every screen as a fragment in a single container and passes connection-status events from
 * the manager to the UI. callFragment builds the fragment for a screen id and records that id. The
 * id is saved and restored when the activity is recreated, and it drives the back-key handling.
 * Status changes arrive through the ConnectionEventHandler listener and are posted to mMainHandler
 * by status code. A delayed message 4 acts as a 60-second timeout, and statuses 0, 1 and 2 cancel
 * it. Dialogs run as DialogActivity launches whose request code equals the dialog extra, so
 * onActivityResult can send each result back to reconnection, Bluetooth enabling or the current
 * fragment.
 */
package com.samsung.android.app.scharm.view.activity;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.service.SCharmService;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.fragment.AboutSChamrFragment;
import com.samsung.android.app.scharm.view.fragment.ConnectionsFragment;
import com.samsung.android.app.scharm.view.fragment.HomeFragment;
import com.samsung.android.app.scharm.view.fragment.NotificationsAppListFragment;
import com.samsung.android.app.scharm.view.fragment.NotificationsFragment;
import com.samsung.android.app.scharm.view.fragment.OperationTestFragment;
import com.samsung.android.app.scharm.view.fragment.SHealthDebugFragment;
import com.samsung.android.app.scharm.view.fragment.SetupBTFragment;
import com.samsung.android.app.scharm.view.fragment.SmartLockFragment;
import com.samsung.android.app.scharm.view.fragment.TermsConditionsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements FragmentId only so the screen ids can be used unqualified.
 */
public class SCharmMain extends Activity implements FragmentId {

    private static final String TAG = "SCharmMain";

    private SCharmManager mSCharmManager = null;

    private FragmentManager fragmentManager;
    private Fragment mFragment;
    /**
     * Request code for runtime permission prompts. Those results arrive in
     * onRequestPermissionsResult, a separate callback from onActivityResult, so sharing the value
     * 1 with the reconnect dialog does not mix them up.
     */
    final private int REQUEST_PERMISSION = 1;

    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static SCharmMain sSelf = null;

    /**
     * Returns the activity registered in onCreate, or null before that and after onDestroy, so
     * callers must check for null.
     */
    public static SCharmMain Instance() {
        if (sSelf == null) {
            return null;
        }
        return sSelf;
    }

    private ConnectionEventHandler mConnectionEventHandler;

    /**
     * Registered in onCreate and removed in onDestroy, it runs on every back stack change.
     */
    FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {

                @Override
                public void onBackStackChanged() {
                    SLog.p(TAG, "mOnBackStackChangedListener - onBackStackChanged");
                    int stackHeight = fragmentManager.getBackStackEntryCount();
                    if (stackHeight > 0) { // if we have something on the stack (doesn't include the current shown fragment)
                        FragmentManager.BackStackEntry fragmentPopped = fragmentManager.getBackStackEntryAt(stackHeight - 1);
                        fragmentPopped.getBreadCrumbTitleRes();
                    }
                }
            };

    /**
     * Static, so the value outlives a single activity instance and is shared by every instance in
     * the process; getDevelopermode and setDevelopermode read and write it.
     */
    private static int developermode;
    /**
     * Id of the screen last shown, from FragmentId, and also the tag its fragment was added under;
     * it stays -1 until callFragment or a state restore sets it.
     */
    private int mCurrentFragmentID = -1;

    /**
     * Receives the connection status codes posted by the listener set up in onCreate, plus the
     * delayed message 4 queued by showConnectionDialog, on the thread that created the activity.
     */
    Handler mMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            SLog.p(TAG, "mMainHandler  msg.what = " + msg.what);
            switch (msg.what) {
                // Statuses 0, 1 and 2 drop any pending message 4, so the 60-second timeout armed
                // by showConnectionDialog does not fire after one of them arrives.
                case 0:
                case 1:
                    mMainHandler.removeMessages(4);
                    break;

                case 2:
                    mMainHandler.removeMessages(4);
                    break;

                // connection attempt timed out
                case 4:
                    // Nothing happens while the manager reports its first-connection status.
                    // Otherwise the GATT link is closed, the reconnect dialog (request 1) is
                    // launched and the GATT-connected devices are logged.
                    if (!mSCharmManager.isOnFirstConnectionStatus()) {
                        SLog.p(TAG, "!!!!!!!!!!!!!!!! Disconnect by Timeout !!!!!!!!!!!!!!!! ");
                        mSCharmManager.closeBleGATT();

                        showReconnectDialog();
                        checkConnectedDevices();
                    }
                    break;

                // Status 5 re-arms the timeout only past the setup screens. Ids above
                // FRAGMENT_TERMS_CONDITION (2) qualify, e.g. HOME (3); SETUP_BT (1), TERMS (2) and
                // the initial -1 do not.
                case 5:
                    if (mCurrentFragmentID > SCharmMain.FRAGMENT_TERMS_CONDITION) {
                        showConnectionDialog();
                    }
                    break;

                // Status 107 asks the manager for battery info.
                case 107:
                    mSCharmManager.requestBatteryInfo();
                    break;

                default:
                    break;
            }

        }
    };

    private boolean isLockBackKeyPress = false;

    private boolean isVoiceAssistantMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SLog.p(TAG, "onCreate " + savedInstanceState);
        // Registered first, so code reached during the rest of onCreate can already get this
        // activity through Instance().
        sSelf = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActionBar().hide();
        setContentView(R.layout.activity_main);

        // Called for its side effect of starting the service when it is not running; the boolean
        // result is not used here.
        isServiceRunning();

        fragmentManager = getFragmentManager();
        fragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener);

        mSCharmManager = SCharmManager.getInstance(this);

        // Sets isVoiceAssistantMode for this instance; onResume reads it again.
        checkIsVoiceAssistantMode();

        mConnectionEventHandler = new ConnectionEventHandler("SCharmMain");
        ConnectionEventHandler.ConnectionEventListener eventListener = new ConnectionEventHandler.ConnectionEventListener() {
            @Override
            public void onConnectionStatusChanged(int status) {
                SLog.p(TAG, "OnStatusChanged  status = " + status);
                // Forwards the status unchanged as the message what, so the switch in mMainHandler
                // is keyed by status code.
                mMainHandler.sendEmptyMessage(status);
            }
        };
        // Paired with removeEventHandlerToManager in onDestroy, which stops status messages once
        // the activity is gone.
        mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, eventListener);

        String connectedDevice = SharedPreferencesUtil.loadDeviceAddress(this);
        SLog.p(TAG, "onCreate connectedDevice  -  " + connectedDevice);
        // A fresh start picks the first screen. A recreation instead restores the id and fragment
        // saved by onSaveInstanceState, because the framework re-adds the fragment itself.
        if (savedInstanceState == null) {
            // A stored address equal to the text NULL, in any case, counts as no saved device, so
            // setup is shown.
            if (connectedDevice.equalsIgnoreCase("NULL")) {
                // when start application at the first time.
                callFragment(FRAGMENT_SETUP_BT);
            } else {
                callFragment(FRAGMENT_HOME);
                int status = mSCharmManager.getConnectionStatus();
                // Statuses 0 and 4 start a reconnect that still honours a user disconnect
                // (isAutoStart false); status 5 only arms the 60-second timeout.
                if (status == 0 || status == 4) {
                    ReconnectDevice(false);
                } else if (status == 5) {
                    showConnectionDialog();
                }
            }
        } else {
            mCurrentFragmentID = savedInstanceState.getInt("fragment_id");
            mFragment = fragmentManager.getFragment(savedInstanceState, "fragment");
        }

        // Looks up this package's own info only to log its version name; a lookup failure is
        // printed and otherwise ignored.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo("com.samsung.android.app.scharm", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        if (pInfo != null) {
            SLog.p(TAG, "Samsung Smart Charm Version  v" + pInfo.versionName);
        }
    }

    public void callFragment(int id) {
        SLog.p(TAG, "callFragment - id : " + id);
        callFragment(id, null);
    }

    /**
     * Replaces the content of R.id.fl_main with a new fragment for id, tagged with the id as a
     * string, and records the id. An unknown id is logged and leaves the shown screen and
     * mCurrentFragmentID unchanged, but mFragment ends up null.
     */
    public void callFragment(int id, Bundle bundle) {
        SLog.p(TAG, "callFragment - id : " + id + " , bundle ");

        mFragment = null;

        if (fragmentManager == null) {
            fragmentManager = getFragmentManager();
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (id) {
            // Every screen except HOME is pushed onto the back stack with its id as breadcrumb
            // title, so the back key can pop it.
            case FRAGMENT_SETUP_BT:
                mFragment = new SetupBTFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_TERMS_CONDITION:
                mFragment = new TermsConditionsFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_HOME:
                mFragment = new HomeFragment();
                // HOME becomes the root: every existing back stack entry is popped and HOME itself
                // is not added to the stack. popBackStack is asynchronous, so these pops are
                // queued ahead of the replace committed below.
                int stackHeight = fragmentManager.getBackStackEntryCount();
                //to remove all previous fragment added
                for (int i = 0; i < stackHeight; i++) {
                    fragmentManager.popBackStack();
                }
                // Dialog 19 is shown once: the preference is cleared before the launch.
                // onActivityResult has no branch for its result.
                if (SharedPreferencesUtil.getKeyShowDialogNotificationEOS(this)) {
                    SharedPreferencesUtil.setKeyShowDialogNotificationEOS(this, false);
                    Intent dialogIntent = new Intent(this, DialogActivity.class);
                    dialogIntent.putExtra("Dialog", 19);
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(dialogIntent, 19);
                }
                break;
            case FRAGMENT_LED_NOTIFICATIONS:
                mFragment = new NotificationsFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_LED_NOTIFICATIONS_APP_LIST:
                mFragment = new NotificationsAppListFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_SMART_LOCK:
                mFragment = new SmartLockFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_ABOUT_SAMSUNG_CHARM:
                mFragment = new AboutSChamrFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_CONNECTIONS:
                mFragment = new ConnectionsFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_OPERATION_TEST_FRAGMENT:
                mFragment = new OperationTestFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            case FRAGMENT_S_HEALTH_DEBUG_FRAGMENT:
                mFragment = new SHealthDebugFragment();
                transaction.setBreadCrumbTitle(id);
                transaction.addToBackStack(null);
                break;
            default:
                SLog.c("SCharmMain", "Undefined mFragment id");
                break;
        }

        if (mFragment != null) {
            if (bundle != null) {
                mFragment.setArguments(bundle);
            }
            // The id changes only when a fragment was actually built.
            mCurrentFragmentID = id;
            // The tag is the id as a string, e.g. "4" for LED_NOTIFICATIONS, which onBackPressed
            // looks up with findFragmentByTag.
            transaction.replace(R.id.fl_main, mFragment, String.valueOf(mCurrentFragmentID));
            // Allows the commit even after onSaveInstanceState has run, at the cost that this
            // change may be missing if the activity is later restored.
            transaction.commitAllowingStateLoss();
        } else {
            SLog.c("SCharmMain", "mFragment is null");
        }


    }

    /**
     * Scans the running services for SCharmService by class name and starts it when absent, as a
     * foreground service from Android O on. Returns whether it was already running, not whether it
     * runs now.
     */
    public boolean isServiceRunning() {
        SLog.p(TAG, "isServiceRunning..");
        boolean isServiceRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager.getRunningServices(Integer.MAX_VALUE) != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SCharmService.class.getName().equals(service.service.getClassName())) {
                    isServiceRunning = true;
                    break;
                }
            }
        }
        if (!isServiceRunning) {
            SLog.p(TAG, "startService");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, SCharmService.class));
            } else {
                startService(new Intent(this, SCharmService.class));
            }
        }
        return isServiceRunning;
    }


    /**
     * Replaces the action bar content with customLayout inflated at full size and shows the bar
     * that onCreate hid. A non-zero titleID wins over title; when both are absent the layout's own
     * text stays. Setting a title needs a TextView with id android.R.id.title in the layout.
     * Returns the custom view so the caller can wire its controls.
     */
    public View setActionBarCustom(int customLayout, int titleID, String title) {

        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);

        getActionBar().setDisplayShowCustomEnabled(true);
        ActionBar.LayoutParams titleParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);

        View titleView = getLayoutInflater().inflate(customLayout, null);

        getActionBar().setCustomView(titleView, titleParams);

        if (titleID != 0) {
            TextView textTitle = (TextView) getActionBar().getCustomView().findViewById(android.R.id.title);
            textTitle.setText(this.getString(titleID));
        } else if (title != null) {
            TextView textTitle = (TextView) getActionBar().getCustomView().findViewById(android.R.id.title);
            textTitle.setText(title);
        }
        getActionBar().show();

        return getActionBar().getCustomView();
    }

    /**
     * The back key acts on the current screen id; ids not listed, such as -1, make the key do
     * nothing.
     */
    @Override
    public void onBackPressed() {
        SLog.p(TAG, "onBackPressed() " + mCurrentFragmentID);
        switch (mCurrentFragmentID) {
            // While setBackKeyBlock(true) is in effect, back is ignored on setup. Otherwise it
            // falls through and finishes the activity, as on HOME and terms.
            case FRAGMENT_SETUP_BT:
                if (isLockBackKeyPress) {
                    SLog.p(TAG, "isLockBackKeyPress");
                    return;
                }
            case FRAGMENT_HOME:
            case FRAGMENT_TERMS_CONDITION:
                finish();
                break;
            // When not blocked, About falls through to the group below.
            case FRAGMENT_ABOUT_SAMSUNG_CHARM:
                if (isLockBackKeyPress) {
                    SLog.p(TAG, "isLockBackKeyPress");
                    return;
                }
            case FRAGMENT_LED_NOTIFICATIONS:
            case FRAGMENT_SMART_LOCK:
            case FRAGMENT_OPERATION_TEST_FRAGMENT:
            case FRAGMENT_S_HEALTH_DEBUG_FRAGMENT:
                // One entry is popped and HOME is recorded as the current screen, whatever lies
                // beneath.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    mCurrentFragmentID = FRAGMENT_HOME;
                    fragmentManager.popBackStack();
                    mFragment = fragmentManager.findFragmentByTag(String.valueOf(mCurrentFragmentID));
                } else {
                    // With an empty stack the default behaviour runs, which finishes the activity.
                    super.onBackPressed();
                }
                break;
            case FRAGMENT_LED_NOTIFICATIONS_APP_LIST:
            case FRAGMENT_CONNECTIONS:
                // These two screens step back by id: APP_LIST (5) becomes LED_NOTIFICATIONS (4)
                // and CONNECTIONS (8) becomes ABOUT (7). Renumbering FragmentId therefore changes
                // where back lands.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                    mCurrentFragmentID--;
                    mFragment = fragmentManager.findFragmentByTag(String.valueOf(mCurrentFragmentID));
                } else {
                    super.onBackPressed();
                }
                break;
        }
    }

    /**
     * Returns at once when the status is 2 or, unless isAutoStart, when the manager records a user
     * disconnect; isAutoStart true comes from the reconnect dialog's OK. A failed Bluetooth
     * initialization shows dialog 8; otherwise a successful connectDevice arms the timeout.
     */
    public void ReconnectDevice(boolean isAutoStart) {
        SLog.p(TAG, "ReconnectDevice");
        if (mSCharmManager.getConnectionStatus() == 2
                || (mSCharmManager.isDisconnectedByUser() && !isAutoStart)) {
            return;
        }

        if (!mSCharmManager.bluetoothInitialize()) {
            showBluetoothOnDialog();
        } else if (mSCharmManager.connectDevice()) {
            showConnectionDialog();
        }
    }

    /**
     * Shows no UI itself: it replaces any pending timeout with a fresh one, so message 4 fires
     * 60000 ms after the latest call.
     */
    public void showConnectionDialog() {
        SLog.p(TAG, "showConnectionDialog");
        mMainHandler.removeMessages(4);
        mMainHandler.sendEmptyMessageDelayed(4, 60000);
    }

    /**
     * RESULT_OK retries with isAutoStart true and RESULT_CANCELED disconnects (see
     * onActivityResult). SINGLE_TOP with CLEAR_TOP reuses a running DialogActivity instead of
     * stacking a second one.
     */
    public void showReconnectDialog() {
        Intent dialogIntent = new Intent(this, DialogActivity.class);
        dialogIntent.putExtra("Dialog", 1);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(dialogIntent, 1);
    }

    /**
     * With RESULT_OK the manager is asked to enable Bluetooth; any other result is only logged.
     */
    public void showBluetoothOnDialog() {

        Intent dialogIntent = new Intent(this, DialogActivity.class);
        dialogIntent.putExtra("Dialog", 8);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(dialogIntent, 8);
    }

    /**
     * Only logs the devices the system reports as GATT-connected; no state changes.
     */
    public void checkConnectedDevices() {
        BluetoothManager mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        SLog.p(TAG, "Temp connected device size =  " + connectedDevices.size());
        if (connectedDevices.size() > 0) {
            for (BluetoothDevice mBluetoothDevice : connectedDevices) {
                SLog.p(TAG, "Temp connected device =  " + mBluetoothDevice.getName() + "  " + mBluetoothDevice.getAddress());
            }
        }
    }

    /**
     * Sends each dialog result on by its request code, which equals the dialog number put in the
     * extra. Codes without a branch, such as 19, reach only the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.p(TAG, "onActivityResult  requestCode = " + requestCode + "  resultCode = " + resultCode);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                ReconnectDevice(true);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // An activity that finishes without setting a result reports RESULT_CANCELED, so
                // that outcome also disconnects; other codes do nothing.
                mSCharmManager.disconnectDevice(false);
            }
        } else if (requestCode == 8) {
            // Any result other than RESULT_OK leaves Bluetooth as it is.
            SLog.p(TAG, "DIALOG_DEVICE_BLUETOOTH_ON  requestCode = " + requestCode);
            if (resultCode == Activity.RESULT_OK) {
                SLog.p(TAG, "bt on ok");
                mSCharmManager.bluetootEnable(true);
            } else {
                SLog.p(TAG, "bt on cancel");
            }
        } else if (requestCode == 16) {
            // result of the permission dialog, handled by the current fragment
            if (mFragment != null) {
                mFragment.onActivityResult(requestCode, resultCode, data);
            } else {
                SLog.c(TAG, "mFragment is null");
            }
        } else if (requestCode == 255) {
            // Code 255 also goes to the current fragment, with no log when none is set.
            if (mFragment != null) {
                mFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Accessibility settings can change while the activity is paused, so the flag is read again on
     * each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SLog.p(TAG, "onResume()");
        checkIsVoiceAssistantMode();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the notification action rebuilds HOME, which also clears the back stack; other
        // actions are only logged.
        String keyAction = intent.getAction();
        SLog.p(TAG, "onResume() " + keyAction);
        if ("com.samsung.android.app.scharm.ACTION_START_CHARMY_FROM_NOTI".equalsIgnoreCase(keyAction)) {
            callFragment(SCharmMain.FRAGMENT_HOME);
        }
    }

    /**
     * A GATT link is closed only when the status is 1. Pending handler messages are dropped so the
     * timeout cannot fire after destruction, and sSelf is cleared so Instance() returns null.
     */
    @Override
    protected void onDestroy() {
        if (mSCharmManager.getConnectionStatus() == 1) {
            mSCharmManager.closeBleGATT();
        }
        mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);
        fragmentManager.removeOnBackStackChangedListener(mOnBackStackChangedListener);
        mMainHandler.removeCallbacksAndMessages(null);
        sSelf = null;
        super.onDestroy();
    }

    public int getDevelopermode() {
        return developermode;
    }

    public void setDevelopermode(int developermode) {
        SCharmMain.developermode = developermode;
    }

    /**
     * The flag is checked only on the setup and About screens; on other screens back ignores it.
     */
    public void setBackKeyBlock(boolean lock) {
        isLockBackKeyPress = lock;
    }

    /**
     * Only logs; the shown screen and its state stay as they are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SLog.p(TAG, "onConfigurationChanged");
    }

    /**
     * True when any accessibility service is enabled, not only touch exploration; the value comes
     * from the last onCreate or onResume.
     */
    public boolean isVoiceAssistantMode() {
        return isVoiceAssistantMode;
    }

    private void checkIsVoiceAssistantMode() {
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        SLog.p(TAG, "VoiceAssistantMode : " + am.isEnabled() + " , " + am.isTouchExplorationEnabled());
        isVoiceAssistantMode = am.isEnabled();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys fragment_id and fragment are read back in onCreate when savedInstanceState is
        // non-null.
        outState.putInt("fragment_id", mCurrentFragmentID);
        fragmentManager.putFragment(outState, "fragment", mFragment);
        super.onSaveInstanceState(outState);
    }

    /**
     * Removes READ_PHONE_STATE from the caller's map in place and returns that same map; a map
     * without it comes back unchanged.
     */
    public HashMap<String, Boolean> getPermissionMapsForConnections(HashMap<String, Boolean> permissionAndResultMap) {
        if (permissionAndResultMap.containsKey("android.permission.READ_PHONE_STATE")) {
            permissionAndResultMap.remove("android.permission.READ_PHONE_STATE");
        }
        return permissionAndResultMap;
    }

    // Forwards the result to the current fragment.
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results of requests made with REQUEST_PERMISSION land here; whichever fragment is
        // current at that moment receives them.
        SLog.d(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mFragment != null) {
            mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Returns true as soon as one permission is not granted; an empty array returns false.
     */
    public boolean isPermissionDenied(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        }
        return false;
    }

    /**
     * onFirstTimeKey names a preference flag, so each caller's permission set tracks its own first
     * request.
     */
    public void requestPermissions(String[] permissions, String onFirstTimeKey) {
        SLog.d(TAG, "requestPermissions");

        boolean firstTime = SharedPreferencesUtil.loadFirstTimeOfCheckRuntimePermission(this, onFirstTimeKey);

        // The first call clears the flag and prompts for the whole set without checking rationale.
        if (firstTime) {
            SLog.d(TAG, "requestPermissions: FirstTimeOfCheckRuntimePermission");
            SharedPreferencesUtil.saveFirstTimeOfCheckRuntimePermission(this, onFirstTimeKey, false);

            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);

        } else {
            SLog.d(TAG, "requestPermissions: CheckRuntimePermission");

            List<String> neverAskDeniedPermissions = new ArrayList<String>();

            for (String aPermission : permissions) {
                // Android reports no rationale both before any denial and after the user chose not
                // to be asked again, so this collects denied permissions in either state.
                if (ContextCompat.checkSelfPermission(this, aPermission) != PackageManager.PERMISSION_GRANTED &&
                        !ActivityCompat.shouldShowRequestPermissionRationale(this, aPermission)) {
                    SLog.d(TAG, "requestPermissions shouldShowRequestPermissionRationale: " + aPermission);
                    neverAskDeniedPermissions.add(aPermission);
                }
            }

            String neverAskPermissions[] = new String[neverAskDeniedPermissions.size()];
            for (int i = 0; i < neverAskPermissions.length; i++) {
                neverAskPermissions[i] = neverAskDeniedPermissions.get(i);
            }
            SLog.d(TAG, "requestPermissions :neverAskDeniedPermissions.size: " + neverAskDeniedPermissions.size());
            // If any were collected, dialog 16 lists them and its result goes to the current
            // fragment; otherwise the system prompt is shown again for the full set.
            if (neverAskDeniedPermissions.size() > 0) {
                showPermissionDialogForNeverAskAgainChecked(neverAskPermissions);
            } else
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);

        }
    }

    /**
     * Sends the list as the permissions extra with dialog 16; request code 16 makes
     * onActivityResult pass the result to the current fragment.
     */
    public void showPermissionDialogForNeverAskAgainChecked(String[] permissions) {
        SLog.p(TAG, "showPermissionDialogForNeverAskAgainChecked : " + permissions.length);
        Intent dialogIntent = new Intent(this, DialogActivity.class);
        dialogIntent.putExtra("Dialog", 16);
        dialogIntent.putExtra("permissions", permissions);
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(dialogIntent, 16);
    }

}
