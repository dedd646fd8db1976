/*
 * Shows the list of apps whose notifications drive the blue LED, plus a master switch that turns
 * the feature on or off. onCreateView builds the views, seeds default apps on the first visit,
 * loads the selected list, registers a package add/remove handler and wires the switch. Switching
 * on saves the setting, may request call permissions when call entries are selected, and may open
 * the notification listener settings. Permission and settings results come back through
 * onRequestPermissionsResult, the PermissionLib callback or onActivityResult. These paths all end
 * by checking NotificationUtil.isAccessibilityON and setting the switch again, and onResume
 * resyncs the switch with the stored setting.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.PackageManagerEventHandler;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.CustomMenu;
import com.samsung.android.app.scharm.view.activity.SCharmMain;
import com.samsung.android.app.scharm.view.adapter.AppGridAdapter;
import com.samsung.android.app.scharm.view.adapter.CustomGridView;
import com.samsung.android.lib.permissionlib.manager.IPermissionLib;
import com.samsung.android.lib.permissionlib.manager.PermissionLib;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Also serves as the click listener for the add and edit buttons. Throughout, getActivity() is
 * cast to SCharmMain, so the fragment must be hosted by that activity or a ClassCastException
 * follows.
 */
public class NotificationsFragment extends Fragment implements View.OnClickListener {
    private final String TAG = "NotificationsFragment";

    private Context mContext;
    private CustomGridView ll_blueAppList;
    private Button btn_addBlueNoti;
    private Button btn_blueEdit;

    private SCharmManager mSCharmManager;
    private NotificationUtil mNotificationUtil;

    private Switch switch_noti;
    /**
     * Holds the master state loaded in onCreateView and recomputed in onResume below API M. Inside
     * the checked-change listener, the parameter of the same name shadows this field.
     */
    private boolean isChecked;
    private RelativeLayout switch_layout;

    private TextView tv_NotiOnOff;
    private TextView tv_list_section_divider;
    private TextView tv_notifications_description;
    private PermissionLib mPermissionLib;

    private ArrayList<AppInfo> mBlueSelectedAppInfoList;
    private AppGridAdapter mBlueSelectedAppListAdapter;

    private PackageManagerEventHandler mPackageManagerEventHandler;
    private PackageManagerEventHandler.PackageManagerEventListener mPackageManagerEventListener;

    /**
     * Set true just before a call-permission request is launched and cleared by every result path.
     * While it is true, onResume forces the switch on, so returning from the permission dialog
     * does not turn the feature off.
     */
    private boolean isPermissionChecking = false;
    /**
     * The pair of permissions that is checked and requested only when the incoming-call or
     * missed-call entry is registered.
     */
    private String[] CALL_PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, null);
        mContext = getActivity();
        // The home button passes a CustomMenu item to onOptionsItemSelected. Back navigation only
        // happens if that item's id equals android.R.id.home.
        View customActionbar =  ((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_home_as_up, R.string.home_list_item_led_notifications, null);
        (customActionbar.findViewById(R.id.home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomMenu customMenu = new CustomMenu();
                onOptionsItemSelected(customMenu);
            }
        });

        mSCharmManager = SCharmManager.getInstance(mContext);
        mNotificationUtil = NotificationUtil.getInstance(mContext);

        btn_addBlueNoti = rootView.findViewById(R.id.btn_addBlueNoti);
        btn_blueEdit = rootView.findViewById(R.id.btn_blueEdit);
        ll_blueAppList = rootView.findViewById(R.id.ll_blueAppList);

        tv_list_section_divider = rootView.findViewById(R.id.ll_blueNoti);
        tv_notifications_description = rootView.findViewById(R.id.tv_notifications_description);

        // The description string is a format string, and the app name resource is substituted into
        // it.
        String noti_description = String.format(mContext.getResources().getString(R.string.led_notifications_description), mContext.getResources().getString(R.string.samsung_charm));
        tv_notifications_description.setText(noti_description);

        btn_addBlueNoti.setOnClickListener(this);
        btn_blueEdit.setOnClickListener(this);
        ll_blueAppList.setExpanded(true);
        ll_blueAppList.setEnabled(false);

        switch_noti = (Switch)rootView.findViewById(R.id.switch_marster);
        tv_NotiOnOff = rootView.findViewById(R.id.tv_master);
        switch_layout = rootView.findViewById(R.id.switch_layout);

        // Refresh the app list when the system language has changed
        String lastKnownLocale = Locale.getDefault().getLanguage();
        // Compares the current default language with the value from SCharmManager.getLocale. On a
        // mismatch the full app list is rebuilt before the selected list is read below.
        String locale = mSCharmManager.getLocale(lastKnownLocale);

        if(!lastKnownLocale.equals(locale)) {
            SLog.d(TAG , "Locale is not matched :: to " + lastKnownLocale + " from " + locale);
            mNotificationUtil.updateAllAppList();
        }

        // Select the default apps on first access
        setDefaultMessagesApp();

        //set led notification list
        getBlueSelectedAppList();

        // Order matters here. setNotiOnOff uses mBlueSelectedAppListAdapter, which
        // getBlueSelectedAppList creates just above. The checked-change listener is attached only
        // at the end of this method, so this setChecked call does not run the save and permission
        // flow.
        isChecked = SharedPreferencesUtil.loadNotificationSetting(mContext);
        switch_noti.setChecked(isChecked);
        setNotiOnOff(isChecked);

        SLog.p(TAG, "switch isChecked : " + isChecked);

        setHasOptionsMenu(true);

        //watch appList(add or delete)...
        if (mPackageManagerEventHandler != null) {
            // onCreateView can run again on the same fragment instance when its view is recreated.
            // The earlier handler is removed first so package events are not delivered twice.
            mSCharmManager.removeEventHandlerToManager(mPackageManagerEventHandler);
        }
        mPackageManagerEventHandler = new PackageManagerEventHandler(TAG);
        mPackageManagerEventListener = new PackageManagerEventHandler.PackageManagerEventListener() {
            @Override
            public void onPackageAdded(String pkgName) {
                SLog.d(TAG, "onPackageAdded");
                // A newly installed package only refreshes the full app list; the selected blue
                // list is left as is.
                mNotificationUtil.updateAllAppList();
            }

            @Override
            public void onPackageRemoved(String pkgName) {
                SLog.d(TAG, "onPackageRemoved");
                // A removed package refreshes the full list and is also dropped from the blue
                // selection and its stored color.
                mNotificationUtil.updateAllAppList();

                //remove appInfo lists
                receiveRemovePackageEvent(pkgName);
            }
        };
        mSCharmManager.addEventHandlerToManager(mPackageManagerEventHandler, mPackageManagerEventListener);

        // Tapping the row flips the switch. Because the state actually changes,
        // mOnCheckedChangeListener runs and does the saving and permission work.
        switch_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SLog.p(TAG, "switch layout onclick");
                boolean value = !switch_noti.isChecked();
                switch_noti.setChecked(value);
                SLog.d(TAG, "switch setValue : " + value);
            }
        });

        // PermissionLib is built only on API P and below, and only once. Above P, requests go
        // through SCharmMain and answers arrive in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && mPermissionLib == null) {
            mPermissionLib = new PermissionLib(getActivity(), new IPermissionLib.PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(String[] allowedPermissions, String[] deniedPermissions, Bundle extraBundle) {
                    // If any permission is denied, the incoming-call and missed-call entries are
                    // removed from the stored selection, the checked list and the adapter. The
                    // switch is then set on, after prompting for notification access if it is
                    // missing. If everything is granted, the switch is set on only when access is
                    // already on; otherwise the settings screen decides it through request code
                    // 17.
                    isPermissionChecking = false;
                    if (deniedPermissions.length > 0) {
                        mNotificationUtil.removeIncommingCall();
                        mNotificationUtil.removeMissedCall();

                        mNotificationUtil.updateCheckedAppList();

                        // Adapter items are removed by package key, matching the keys seeded in
                        // setDefaultMessagesApp.
                        mBlueSelectedAppListAdapter.removeItem("com.android.incoming");
                        mBlueSelectedAppListAdapter.removeItem("com.android.charm.missedcall");

                        mBlueSelectedAppListAdapter.notifyDataSetChanged();

                        if (!NotificationUtil.isAccessibilityON(mContext)) {
                            setNotificationAccess();
                        }
                        switch_noti.setChecked(true);
                    }else {
                        if (!NotificationUtil.isAccessibilityON(mContext)) {
                            setNotificationAccess();
                        } else {
                            switch_noti.setChecked(true);
                        }
                    }
                }
            });
        }

        // Attached last, so the setChecked calls made during setup do not trigger saving or
        // permission requests.
        switch_noti.setOnCheckedChangeListener(mOnCheckedChangeListener);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        SLog.d(TAG, "onPause()");
    }

    /**
     * Scans the adapter's list for the removed package. On the first match it removes the item
     * from the adapter and the stored BLUE color entry, then stops. The loop caches size, so
     * continuing after removing an item could index past the end. If the list becomes empty, the
     * add button replaces the edit button and the grid.
     */
    private void receiveRemovePackageEvent(String packageName) {
        SLog.d(TAG, "receiveRemovePackageEvent - " + packageName);

        //Check item on blue list and unchecked of item
        //if remove removed items on bluelist, notifyDataSetChanged.
        boolean isInColors = false;
        ArrayList<AppInfo> blueAppInfoList = mBlueSelectedAppListAdapter.getAppList();
        for(int i = 0, size = blueAppInfoList.size();  i< size; i++ ){
            AppInfo aAppInfo = blueAppInfoList.get(i);
            if(aAppInfo.getPackageName().equals(packageName)) {
                SLog.p(TAG, "remove item on blue color");
                isInColors = true;

                mBlueSelectedAppListAdapter.removeItem(packageName);
                mBlueSelectedAppListAdapter.notifyDataSetChanged();

                SharedPreferencesUtil.removeNotificationColor(mContext, "BLUE", packageName);
                break;
            }
        }

        // Checked whether or not a match was found, so the empty-list layout is restored either
        // way.
        if(mBlueSelectedAppListAdapter.getCount() < 1) {
            btn_addBlueNoti.setVisibility(View.VISIBLE);
            btn_blueEdit.setVisibility(View.GONE);
            ll_blueAppList.setVisibility(View.GONE);
        }

        if(!isInColors) {
            SLog.p(TAG, "remove item on unchecked");
        }
    }

    /**
     * Runs only while the first-time flag is set, and clears the flag at once so later visits skip
     * it. Samsung messaging is tried first; com.android.mms is tried only if that fails. A color
     * entry is saved only when setDefaultSelectedAppList returns true.
     */
    private void setDefaultMessagesApp() {
        SLog.p(TAG, "*****setDefaultMessagesApp");
        if (SharedPreferencesUtil.loadFirstTimeAccessNotification(mContext)) {
            SLog.d(TAG, "*****setDefaultMessagesApp   " + SharedPreferencesUtil.loadFirstTimeAccessNotification(mContext));
            SharedPreferencesUtil.saveFirstTimeAccessNotification(mContext, false);

            if (!mNotificationUtil.setDefaultSelectedAppList("com.samsung.android.messaging", "BLUE")){
                if(!mNotificationUtil.setDefaultSelectedAppList("com.android.mms", "BLUE")){
                }else{
                    SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.android.mms", "Messages");
                }
            }else{
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.samsung.android.messaging", "Messages");
            }

            // The remaining packages are tried independently, so a device with both email
            // providers gets both saved under the "email" label.
            if(mNotificationUtil.setDefaultSelectedAppList("com.sec.android.app.clockpackage", "BLUE")) {
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.sec.android.app.clockpackage", "alarm");
            }
            if(mNotificationUtil.setDefaultSelectedAppList("com.android.incoming", "BLUE")) {
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.android.incoming", "incoming");
            }
            if(mNotificationUtil.setDefaultSelectedAppList("com.android.charm.missedcall", "BLUE")) {
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.android.charm.missedcall", "missed");
            }
            if(mNotificationUtil.setDefaultSelectedAppList("com.samsung.android.email.provider", "BLUE")) {
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.samsung.android.email.provider", "email");
            }
            if(mNotificationUtil.setDefaultSelectedAppList("com.samsung.android.email.ui", "BLUE")) {
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.samsung.android.email.ui", "email");
            }
            if(mNotificationUtil.setDefaultSelectedAppList("com.android.email", "BLUE")) {
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.android.email", "email");
            }
            if(mNotificationUtil.setDefaultSelectedAppList("com.android.calendar", "BLUE")) {
                SharedPreferencesUtil.saveNotificationColor(mContext, "BLUE", "com.android.calendar", "planner");
            }

            // Rebuilds the checked list so the seeded entries are present when
            // getBlueSelectedAppList runs next.
            mNotificationUtil.updateCheckedAppList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the home id is handled; every item still reaches the superclass.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Opens the system notification listener settings under request code 17. onActivityResult then
     * sets the switch from NotificationUtil.isAccessibilityON.
     */
    private void setNotificationAccess() {
        SLog.d(TAG, "setNotificationAccess");

        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        startActivityForResult(intent, 17);
    }

    @Override
    public void onResume() {
        super.onResume();
        SLog.d(TAG, "onResume()");

        SLog.p(TAG, "isAccessibilityON : " + SharedPreferencesUtil.loadNotificationSetting(mContext));
        SLog.p(TAG, "Noti Set : " + NotificationUtil.isAccessibilityON(mContext));
        SLog.p(TAG, "isPermissionChecking : " +isPermissionChecking);

        boolean isRunningService =((SCharmMain)getActivity()).isServiceRunning();
        // From API M on, a pending permission request keeps the switch on. Otherwise the switch is
        // on only when both the stored setting and the access check are true. setChecked runs the
        // listener only when the state actually changes, and the listener is what saves the
        // setting.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (isPermissionChecking) {
                switch_noti.setChecked(true);
            }else {
                if (SharedPreferencesUtil.loadNotificationSetting(mContext) && NotificationUtil.isAccessibilityON(mContext)) {
                    switch_noti.setChecked(true);
                } else {
                    switch_noti.setChecked(false);
                }
            }
        }
        else{
            // Below API M the combined value is saved directly, because an unchanged switch would
            // not run the listener to save it.
            isChecked = NotificationUtil.isAccessibilityON(mContext) && SharedPreferencesUtil.loadNotificationSetting(mContext);
            SLog.d(TAG, "onResume iisChecked   " + isChecked);
            SharedPreferencesUtil.saveNotificationSetting(mContext, isChecked);
            switch_noti.setChecked(isChecked);
        }
    }

    @Override
    public void onDestroy() {
        SLog.d(TAG, "onDestroy");

        // Unregisters the handler added in onCreateView so package events stop reaching this
        // fragment after it is destroyed.
        if (mSCharmManager != null) {
            mSCharmManager.removeEventHandlerToManager(mPackageManagerEventHandler);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        SLog.d(TAG, "onDestroyView");

        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // Both buttons open fragment 5 in SCharmMain with the same bundle, which holds "key" = 1.
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.btn_addBlueNoti:
            case R.id.btn_blueEdit:
                bundle.putInt("key", 1);
                ((SCharmMain) getActivity()).callFragment(5, bundle);
                break;
        }
    }

    /**
     * Builds a new adapter from NotificationUtil's blue list on every call. A non-empty list shows
     * the grid and the edit button; an empty list shows only the add button.
     */
    private void getBlueSelectedAppList(){
        mBlueSelectedAppInfoList = mNotificationUtil.getBlueSelectedAppList();
        mBlueSelectedAppListAdapter = new AppGridAdapter(mContext, mBlueSelectedAppInfoList, true);

        ll_blueAppList.setAdapter(mBlueSelectedAppListAdapter);

        if(mBlueSelectedAppInfoList.size() > 0) {
            btn_addBlueNoti.setVisibility(View.GONE);
            btn_blueEdit.setVisibility(View.VISIBLE);
            ll_blueAppList.setVisibility(View.VISIBLE);
        }else{
            if( mBlueSelectedAppInfoList.size() == 0) {
                btn_addBlueNoti.setVisibility(View.VISIBLE);
                btn_blueEdit.setVisibility(View.GONE);
                ll_blueAppList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switching off also sends the LED-off setting to SCharmManager and cancels its alarm;
     * switching on only changes the UI. The buttons, the grid items and the divider follow the
     * flag, so the adapter must already exist.
     */
    private void setNotiOnOff(boolean isEnabled) {
        if (isEnabled) {
            tv_NotiOnOff.setText(getString(R.string.menu_on));
        } else {
            tv_NotiOnOff.setText(getString(R.string.menu_off));
            mSCharmManager.setNotification(mNotificationUtil.setLedColorOff());
            mSCharmManager.cancelAlarmManager();
        }

        btn_addBlueNoti.setEnabled(isEnabled);
        btn_addBlueNoti.setActivated(isEnabled);
        btn_blueEdit.setEnabled(isEnabled);
        btn_blueEdit.setActivated(isEnabled);

        mBlueSelectedAppListAdapter.setListEnabled(isEnabled);

        tv_list_section_divider.setEnabled(isEnabled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SLog.p(TAG, "onRequestPermissionsResult " + requestCode + " " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Above API P the call-permission result is handled here, with the same steps as the
        // PermissionLib callback. At P and below it is forwarded to PermissionLib, which invokes
        // that callback.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            isPermissionChecking = false;
            // The permission state is read from SCharmMain rather than from grantResults.
            if (((SCharmMain) getActivity()).isPermissionDenied(CALL_PERMISSIONS)) {
                mNotificationUtil.removeIncommingCall();
                mNotificationUtil.removeMissedCall();

                mNotificationUtil.updateCheckedAppList();

                mBlueSelectedAppListAdapter.removeItem("com.android.incoming");
                mBlueSelectedAppListAdapter.removeItem("com.android.charm.missedcall");

                mBlueSelectedAppListAdapter.notifyDataSetChanged();

                if (!NotificationUtil.isAccessibilityON(mContext)) {
                    setNotificationAccess();
                }
                switch_noti.setChecked(true);
            }else {
                if (!NotificationUtil.isAccessibilityON(mContext)) {
                    setNotificationAccess();
                } else {
                    switch_noti.setChecked(true);
                }
            }
        }
        else {
            if (mPermissionLib != null) {
                mPermissionLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.p(TAG, "onActivityResult " + requestCode + " " + resultCode);
        // Code 17 returns from the notification listener settings, code 16 from a call-permission
        // flow, and code 255 belongs to PermissionLib.
        switch (requestCode) {
            case 17:
                SLog.p(TAG, "DIALOG_SYS_ACCEESS_NOTIFICATIONS");
                // The switch follows the access check. Turning it off here runs the listener,
                // which saves false and sends the LED off.
                if (NotificationUtil.isAccessibilityON(mContext)) {
                    SLog.d(TAG, "ActivityResult sys on ");
                    switch_noti.setChecked(true);
                }else {
                    SLog.d(TAG, "ActivityResult sys off ");
                    switch_noti.setChecked(false);
                }
                break;

            case 16:
                // Same denied and granted handling as onRequestPermissionsResult above P.
                isPermissionChecking = false;
                if (((SCharmMain) getActivity()).isPermissionDenied(CALL_PERMISSIONS)) {
                    mNotificationUtil.removeIncommingCall();
                    mNotificationUtil.removeMissedCall();

                    mNotificationUtil.updateCheckedAppList();

                    mBlueSelectedAppListAdapter.removeItem("com.android.incoming");
                    mBlueSelectedAppListAdapter.removeItem("com.android.charm.missedcall");

                    mBlueSelectedAppListAdapter.notifyDataSetChanged();

                    if (!NotificationUtil.isAccessibilityON(mContext)) {
                        setNotificationAccess();
                    }
                    switch_noti.setChecked(true);
                }else {
                    if (!NotificationUtil.isAccessibilityON(mContext)) {
                        setNotificationAccess();
                    } else {
                        switch_noti.setChecked(true);
                    }
                }
                break;
            case 255:
                // PermissionLib is created only on API P and below.
                mPermissionLib.onActivityResult(requestCode, resultCode, data);
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reacts only to the master switch. The new state is saved and the UI is updated before any
     * permission or access step, so a true value stays stored until onResume or a result path
     * turns the switch off.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener(){

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if(buttonView.getId() == R.id.switch_marster) {
                SLog.d(TAG, "switch clicked!!!  " + isChecked);
                SharedPreferencesUtil.saveNotificationSetting(mContext, isChecked);

                setNotiOnOff(isChecked);

                // Three branches by API level: above P, permissions are requested through
                // SCharmMain; from M to P, through PermissionLib with request code 1; below M,
                // only notification access is checked. Call permissions are needed only when an
                // incoming-call or missed-call entry is registered.
                if (isChecked) {
                    SLog.d(TAG, "NotificationUtil.isAccessibilityON  " + NotificationUtil.isAccessibilityON(mContext));
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        if (mNotificationUtil.isIncommingCallRegistered() || mNotificationUtil.isMissedCallRegistered()) {

                            if (((SCharmMain) getActivity()).isPermissionDenied(CALL_PERMISSIONS)) {
                                isPermissionChecking = true;
                                SLog.d(TAG, "requestPermissions  ");
                                ((SCharmMain) getActivity()).requestPermissions(CALL_PERMISSIONS, "key_call_permissions");
                            } else {
                                if (!NotificationUtil.isAccessibilityON(mContext)) {
                                    setNotificationAccess();
                                }
                            }
                        } else if (!NotificationUtil.isAccessibilityON(mContext)) {
                            setNotificationAccess();
                        } else {
                            // The switch is already checked here, so this call causes no change
                            // and does not run the listener again.
                            switch_noti.setChecked(true);
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (mNotificationUtil.isIncommingCallRegistered() || mNotificationUtil.isMissedCallRegistered()) {
                            // A null PermissionLib falls through to the access check instead of
                            // requesting permissions.
                            if ((mPermissionLib != null) && mPermissionLib.isPermissionDenied(CALL_PERMISSIONS)) {
                                isPermissionChecking = true;
                                SLog.d(TAG, "requestPermissions  ");
                                mPermissionLib.requestPermissions(1, true, getResources().getString(R.string.app_name), CALL_PERMISSIONS);
                            } else {
                                if (!NotificationUtil.isAccessibilityON(mContext)) {
                                    setNotificationAccess();
                                }
                            }
                        } else if (!NotificationUtil.isAccessibilityON(mContext)) {
                            setNotificationAccess();
                        } else {
                            switch_noti.setChecked(true);
                        }

                    } else {
                        if (!NotificationUtil.isAccessibilityON(mContext)) {
                            setNotificationAccess();
                        } else {
                            switch_noti.setChecked(true);
                        }
                    }
                }
            }
        }
    };
}
