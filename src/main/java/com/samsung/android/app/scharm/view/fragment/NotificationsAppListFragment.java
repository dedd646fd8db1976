/*
 * Keeps two stores in step on every change: SharedPreferencesUtil holds the saved colour of each
 * package and NotificationUtil holds the selected list. saveSelectedApp writes both, and
 * removeCallEntries clears the call entries from both. Permission handling splits by platform
 * level. Above Android P, the hosting SCharmMain makes the request and is asked again for the
 * state when a result arrives. From M to P, a PermissionLib built in onCreateView asks and reports
 * denial through its callback. Below M nothing is asked. The package event handler registered in
 * onCreateView is unregistered in onDestroyView.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.PackageManagerEventHandler;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.notification.AppInfo;
import com.samsung.android.app.scharm.util.Defines;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.CustomMenu;
import com.samsung.android.app.scharm.view.activity.SCharmMain;
import com.samsung.android.app.scharm.view.adapter.AppListAdapter;
import com.samsung.android.lib.permissionlib.manager.IPermissionLib;
import com.samsung.android.lib.permissionlib.manager.PermissionLib;

/**
 * Screen 5, opened from the LED notifications screen with the bundle key "key" (1 = blue). It
 * lists the installed apps and the incoming and missed call entries, blue ones first, each with a
 * check box. Every tap saves the row at once: checked rows are stored as apps whose notifications
 * light the band, unchecked rows are removed. Checking a call entry asks for the phone and call
 * log permissions as NotificationsFragment does; on denial both call entries are unchecked again.
 */
public class NotificationsAppListFragment extends Fragment {
    private final String TAG = "NotificationsAppListFragment";

    /**
     * Package names that mark the two call rows. Checking either row starts the permission
     * request.
     */
    private static final String PKG_INCOMING_CALL = "com.android.incoming";
    private static final String PKG_MISSED_CALL = "com.android.charm.missedcall";

    private Context mContext;
    private SCharmManager mSCharmManager;
    private NotificationUtil mNotificationUtil;
    private PermissionLib mPermissionLib;

    private ListView lv_appList;
    private AppListAdapter mAppListAdapter;
    /**
     * Colour key under which rows are saved and removed. This class only ever assigns "BLUE", so
     * every key value leads to the same colour.
     */
    private String mColor = "BLUE";

    private PackageManagerEventHandler mPackageManagerEventHandler;

    /**
     * Asked for together and checked together: isPermissionDenied is given the whole array.
     */
    private String[] CALL_PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications_app_list, null);
        mContext = getActivity();

        View customActionbar = ((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_home_as_up, R.string.home_list_item_led_notifications, null);
        (customActionbar.findViewById(R.id.home)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new item per tap is enough, because CustomMenu keeps no state and its fixed
                // home id picks the branch that calls onBackPressed.
                CustomMenu customMenu = new CustomMenu();
                onOptionsItemSelected(customMenu);
            }
        });

        mSCharmManager = SCharmManager.getInstance(mContext);
        mNotificationUtil = NotificationUtil.getInstance(mContext);
        // Runs before the adapter is built, so the list it reads reflects the apps installed at
        // this moment.
        mNotificationUtil.updateAllAppList();

        // Missing arguments or a missing "key" both fall back to BLUE_NOTI_NUM. Opening the screen
        // with no bundle behaves like key 1.
        int key = (getArguments() != null) ? getArguments().getInt("key", Defines.BLUE_NOTI_NUM) : Defines.BLUE_NOTI_NUM;
        SLog.p(TAG, "onCreateView key = " + key);
        // Any other key leaves mColor at its initial "BLUE", so the outcome is the same either
        // way.
        if (key == Defines.BLUE_NOTI_NUM) {
            mColor = "BLUE";
        }

        mAppListAdapter = new AppListAdapter(mContext, mNotificationUtil.getBlueIncludedAppList(), mSCharmManager.isSamsungDevice());
        lv_appList = (ListView) rootView.findViewById(R.id.lv_appList);
        lv_appList.setAdapter(mAppListAdapter);
        lv_appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The new state is the opposite of the adapter's current one. Example: a checked
                // row tapped gives checked = false, so it is unchecked and removed from both
                // stores.
                boolean checked = !mAppListAdapter.getItemChecked(position);
                mAppListAdapter.setItemChecked(position, checked);
                mAppListAdapter.notifyDataSetChanged();
                AppInfo appInfo = mAppListAdapter.getItem(position);
                // Saved before any permission prompt. A call row is stored as checked first and
                // taken out again only if the permission is later denied.
                saveSelectedApp(appInfo, checked);

                String packageName = appInfo.getPackageName();
                // Only checking a call row asks for permissions; unchecking one never does.
                if (checked && (PKG_INCOMING_CALL.equals(packageName) || PKG_MISSED_CALL.equals(packageName))) {
                    requestCallPermissions();
                }
            }
        });

        // Apps installed or removed while the list is open are merged in, keeping the checks.
        mPackageManagerEventHandler = new PackageManagerEventHandler(TAG);
        mSCharmManager.addEventHandlerToManager(mPackageManagerEventHandler, new PackageManagerEventHandler.PackageManagerEventListener() {
            @Override
            public void onPackageAdded(String pkgName) {
                refreshList();
            }

            @Override
            public void onPackageRemoved(String pkgName) {
                refreshList();
            }
        });

        // PermissionLib is only needed from M to P. The null test keeps a second onCreateView on
        // the same instance from replacing the existing one.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && mPermissionLib == null) {
            mPermissionLib = new PermissionLib(getActivity(), new IPermissionLib.PermissionCallback() {
                @Override
                public void onRequestPermissionsResult(String[] allowedPermissions, String[] deniedPermissions, Bundle extraBundle) {
                    // Any denial, even of just one of the two permissions, removes both call
                    // entries.
                    if (deniedPermissions.length > 0) {
                        removeCallEntries();
                    }
                }
            });
        }

        // Without this the framework does not deliver action bar selections to
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        return rootView;
    }

    private void saveSelectedApp(AppInfo appInfo, boolean checked) {
        SLog.d(TAG, "saveSelectedApp " + appInfo.getPackageName() + " " + checked);
        if (checked) {
            // The app name is stored alongside the package, then the in-memory list is updated
            // with the same colour so both stores agree.
            SharedPreferencesUtil.saveNotificationColor(mContext, mColor, appInfo.getPackageName(), appInfo.getAppName());
            mNotificationUtil.setSelectedAppList(appInfo.getPackageName(), mColor);
        } else {
            SharedPreferencesUtil.removeNotificationColor(mContext, mColor, appInfo.getPackageName());
            // "NONE" marks the package as deselected in NotificationUtil while its preference
            // entry is removed.
            mNotificationUtil.setSelectedAppList(appInfo.getPackageName(), "NONE");
        }
    }

    private void refreshList() {
        // Called for both added and removed packages; the whole blue-included list is passed each
        // time rather than the single package name.
        mAppListAdapter.addListItem(mNotificationUtil.getBlueIncludedAppList());
        mAppListAdapter.notifyDataSetChanged();
    }

    private void requestCallPermissions() {
        // Above P the activity performs the request with KEY_CALL_PERMISSIONS as its request code.
        // The answer comes back through onRequestPermissionsResult or onActivityResult here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (((SCharmMain) getActivity()).isPermissionDenied(CALL_PERMISSIONS)) {
                ((SCharmMain) getActivity()).requestPermissions(CALL_PERMISSIONS, SharedPreferencesUtil.KEY_CALL_PERMISSIONS);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mPermissionLib != null && mPermissionLib.isPermissionDenied(CALL_PERMISSIONS)) {
                // Request code 1 and the app name go to PermissionLib. Denial then arrives in the
                // callback built in onCreateView.
                mPermissionLib.requestPermissions(1, true, getResources().getString(R.string.app_name), CALL_PERMISSIONS);
            }
        }
    }

    /**
     * Without the call permissions neither call entry can light the band, so both are unchecked
     * and removed from the stored list.
     */
    private void removeCallEntries() {
        SLog.d(TAG, "removeCallEntries");
        mNotificationUtil.removeIncommingCall();
        mNotificationUtil.removeMissedCall();
        // Runs after both removals, so it sees neither call entry.
        mNotificationUtil.updateCheckedAppList();
        mAppListAdapter.uncheckIncommingCall();
        mAppListAdapter.uncheckMissedCall();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        // The result of super is returned even after the home case, so the caller gets the default
        // answer rather than true.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SLog.p(TAG, "onRequestPermissionsResult " + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Above P, grantResults are not read. The activity is asked for the current state, so any
        // still-denied permission removes the call entries.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (((SCharmMain) getActivity()).isPermissionDenied(CALL_PERMISSIONS)) {
                removeCallEntries();
            }
        } else if (mPermissionLib != null) {
            // From M to P the raw result is handed to PermissionLib, which then calls the callback
            // with the allowed and denied lists.
            mPermissionLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.p(TAG, "onActivityResult " + requestCode + " " + resultCode);
        switch (requestCode) {
            // the permission settings dialog that SCharmMain shows for never-ask permissions
            case 16:
                if (((SCharmMain) getActivity()).isPermissionDenied(CALL_PERMISSIONS)) {
                    removeCallEntries();
                }
                break;
            case 255:
                // mPermissionLib exists only on P and below, so on later versions this code is
                // ignored.
                if (mPermissionLib != null) {
                    mPermissionLib.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        SLog.d(TAG, "onDestroyView");
        if (mSCharmManager != null) {
            // Unregistering here stops the manager from calling refreshList on an adapter whose
            // list view is gone.
            mSCharmManager.removeEventHandlerToManager(mPackageManagerEventHandler);
        }
        super.onDestroyView();
    }
}
