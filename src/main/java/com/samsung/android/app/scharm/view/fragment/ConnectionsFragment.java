/*
 * Shows the Bluetooth connection screen: one row for the saved paired device, read from shared
 * preferences, and a list of devices found by a BLE scan. onCreateView wires the views, registers
 * a status listener with SCharmManager and a scan callback with SCharmBleScanner, then scans once
 * location permission is held, asking through SCharmMain above Android P and through PermissionLib
 * at or below it. Status codes from the manager become messages on mConnectionHandler, which
 * refreshes the paired row, issues a delayed connect, or opens DialogActivity, whose outcome
 * onActivityResult handles. Two selection flags keep paired-row taps and list taps from
 * overlapping, and onDestroyView unregisters both listeners and nulls mContext, which late
 * callbacks check.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.manager.ISCharmBleScanner;
import com.samsung.android.app.scharm.manager.SCharmBleScanner;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.CustomMenu;
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.SCharmMain;
import com.samsung.android.lib.permissionlib.manager.IPermissionLib;
import com.samsung.android.lib.permissionlib.manager.PermissionLib;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ConnectionsFragment extends Fragment {

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Set to the activity in onCreateView and nulled in onDestroyView; the handler and scanner
     * callbacks return early while it is null, because they can still fire after the view is gone.
     */
    private Context mContext = null;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Target of the delayed connect in message 103 and source of the address used in the
     * pairing-result toasts; it is reloaded from getMyDevice or replaced by a tapped list item.
     */
    private BluetoothDevice mConnectedDevice = null;

    private SCharmBleScanner mBleScanner = null;
    private ConnectionEventHandler mConnectionEventHandler;
    private ConnectionEventHandler.ConnectionEventListener mConnectionEventListener;

    private LinearLayout ll_pairedLayout;
    private RelativeLayout rl_paired_device_layout;
    private TextView mPairedDeviceName, mPairedDeviceStatus;
    private ListView lv_availableDevices;
    /**
     * Shared by reference with DeviceAdapter, so clearing or adding here and then calling notify
     * changes what the list shows.
     */
    private List<BluetoothDevice> mydeviceList;
    private DeviceAdapter mBaseAdapter;

    private MenuItem mOptionMenu;
    private ProgressBar mProgressBar;
    private TextView tv_noDevices;
    SCharmManager mSCharmManager = null;
    public static final String TAG = "ConnectionsFragment";

    /**
     * Set true only when DialogActivity returns RESULT_OK; after that a status of 2 switches to
     * fragment 2 instead of refreshing this screen.
     */
    private boolean isConnectAnotherDevice = false;

    /**
     * Loaded by showPairedDevices and null until it finds a saved device; scan results with this
     * address are kept out of the list.
     */
    private String mPairedAddress = null;

    /**
     * Each tap handler ignores its taps while the other flag is set; both are cleared by
     * showPairedDevices once the status settles, and by a failed or cancelled pairing.
     */
    private boolean isPairedDeviceSelected = false;
    private boolean isAvailableDeviceSelected = false;

    private String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
    private PermissionLib mPermissionLib;
    private final String VIEW_ID = "view_id";
    /**
     * On Android above P, remembers which control asked for location permission (rl_paired_device
     * or menu_scan); the result handlers read it and reset it to 0, and any value but
     * rl_paired_device leads to a scan.
     */
    private int bundle_view= 0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SLog.p(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.fragment_connections, null);

        mContext = getActivity();
        ((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_home_as_up, R.string.aboutsamsungcharm_connections, null).findViewById(R.id.home).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the action-bar home click through onOptionsItemSelected, so it goes
                // through the same switch as menu items; which branch runs depends on the item id
                // CustomMenu reports.
                CustomMenu custommenu = new CustomMenu();
                onOptionsItemSelected(custommenu);
            }
        });

        mSCharmManager = SCharmManager.getInstance(mContext);

        mConnectedDevice = mSCharmManager.getMyDevice();

        final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
            SLog.p(TAG, " mBluetoothAdapter == null ");

        mydeviceList = new ArrayList<BluetoothDevice>();

        mConnectionEventHandler = new ConnectionEventHandler(TAG);
        // Posts each status as the message code so view updates run on the handler's thread; the
        // codes match the cases in mConnectionHandler.
        mConnectionEventListener = new ConnectionEventHandler.ConnectionEventListener() {

            @Override
            public void onConnectionStatusChanged(int status) {
                SLog.p(TAG, "OnStatusChanged  status = " + status);
                mConnectionHandler.sendEmptyMessage(status);
            }
        };
        // Paired with removeEventHandlerToManager in onDestroyView.
        mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, mConnectionEventListener);


        ll_pairedLayout = (LinearLayout) v.findViewById(R.id.ll_pairedLayout);
        rl_paired_device_layout = (RelativeLayout) v.findViewById(R.id.rl_paired_device);
        rl_paired_device_layout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                SLog.p(TAG, "rl_paired_device_layout onClick");

                // ignored while connecting or while an available device is being paired
                if (mSCharmManager.getConnectionStatus() == 5 || isAvailableDeviceSelected) {
                } else {
                    // Set before stopScan, so scanListUpdate starts dropping results at once.
                    isPairedDeviceSelected = true;
                    isAvailableDeviceSelected = false;

                    stopScan();

                    // Setting status 0 makes getView take its default branch, which hides the
                    // Pairing label on the row that was being paired.
                    if (mBaseAdapter.getSelectedPosition() != -1) {
                        mBaseAdapter.setStatus(mBaseAdapter.getSelectedPosition(), 0);
                        mBaseAdapter.notifyDataSetChanged();
                    }

                    mConnectedDevice = mSCharmManager.getMyDevice();

                    // Status 2 is the state shown as connected, so tapping the row then
                    // disconnects and shows a toast; any other status, such as 0, tries a
                    // reconnect after the permission check.
                    if (mSCharmManager.getConnectionStatus() != 2) {
                        // When permission is missing, the result comes back to
                        // onRequestPermissionsResult or to onActivityResult with code 16, where
                        // bundle_view makes it reconnect rather than scan.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                            if (((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)){
                                bundle_view = R.id.rl_paired_device;
                                ((SCharmMain) getActivity()).requestPermissions(LOCATION_PERMISSIONS,"key_location_permissions");
                            }else{
                                ((SCharmMain) getActivity()).ReconnectDevice(true);
                            }
                        }else{
                            // The view id travels in the bundle to the PermissionLib callback,
                            // which compares it with rl_paired_device to choose between
                            // reconnecting and scanning.
                            if (mPermissionLib != null && mPermissionLib.isPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(VIEW_ID,R.id.rl_paired_device);
                                mPermissionLib.requestPermissions(0, true, getResources().getString(R.string.app_name), Manifest.permission.ACCESS_FINE_LOCATION,bundle);
                            } else {
                                ((SCharmMain) getActivity()).ReconnectDevice(true);
                            }
                        }
                    } else {
                        mSCharmManager.disconnectDevice(true);

                        String disconnect_msg = String.format(getResources().getString(R.string.connections_disconnect_toast_text), getResources().getString(R.string.samsung_charm));
                        Toast.makeText(mContext, disconnect_msg, Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });
        mPairedDeviceName = (TextView) v.findViewById(R.id.tv_paired_deviceName);
        mPairedDeviceStatus = (TextView) v.findViewById(R.id.tv_paired_device_status);

        lv_availableDevices = (ListView) v.findViewById(R.id.lv_availableDevices);
        tv_noDevices = (TextView) v.findViewById(R.id.tv_noDevices);
        String noDeviceText = String.format(getResources().getString(R.string.connections_no_devices), getResources().getString(R.string.samsung_charm));
        tv_noDevices.setText(noDeviceText);
        tv_noDevices.setVisibility(View.GONE);

        mBaseAdapter = new DeviceAdapter(mContext, mydeviceList);
        lv_availableDevices.setAdapter(mBaseAdapter);
        lv_availableDevices.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

                SLog.p(TAG, "lv_availableDevices onItemClick");
                // The tapped device replaces mConnectedDevice only when the tap is acted on, so an
                // ignored tap leaves the target of a pending 103 message and onActivityResult alone.
                BluetoothDevice selectedDevice = mydeviceList.get(position);
                // A tap is ignored while a connection is in progress or while the paired row is
                // being handled.
                if (selectedDevice == null || mSCharmManager.getConnectionStatus() == 5 || isPairedDeviceSelected) {
                } else {
                    mConnectedDevice = selectedDevice;
                    isPairedDeviceSelected = false;
                    isAvailableDeviceSelected = true;
                    SLog.p(TAG, "onItemClick address = " + mConnectedDevice.getAddress() + "   name = " + mConnectedDevice.getName());

                    stopScan();

                    // The current device is disconnected first, and message 103 calls
                    // connectDevice 500 ms later, giving the disconnect that long to act.
                    mSCharmManager.disconnectDevice(true);

                    mConnectionHandler.sendEmptyMessageDelayed(103, 500);

                    // The adapter tracks only one position, so marking this row replaces any
                    // earlier Pairing mark.
                    mBaseAdapter.setStatus(position, 103);
                    mBaseAdapter.notifyDataSetChanged();
                }

            }
        });

        mProgressBar = (ProgressBar) v.findViewById(R.id.progress);
        mProgressBar.setVisibility(View.GONE);

        mBleScanner = SCharmBleScanner.getInstance(mContext);
        // Unregistered in onDestroyView; the scanner is a shared instance, so a callback left
        // registered would keep receiving results.
        mBleScanner.registerCallback(bleScannerCallback);


        isConnectAnotherDevice = false;
        setHasOptionsMenu(true);

        // Runs before any scan so mPairedAddress is set and the paired device is already filtered
        // from scan results.
        showPairedDevices();
        // PermissionLib is only created at or below P; above P mPermissionLib stays null and the
        // null checks elsewhere skip it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (mPermissionLib == null) {
                mPermissionLib = new PermissionLib(getActivity(), new IPermissionLib.PermissionCallback() {
                    @Override
                    public void onRequestPermissionsResult(String[] allowedList, String[] deniedList, Bundle bundle) {
                        // A null bundle comes from the request made in onCreateView, which passes
                        // none, and leads straight to startScan(true); with a bundle, a granted
                        // menu_scan request scans, a granted rl_paired_device request reconnects,
                        // and a denial does nothing.
                        if (bundle != null){
                            if (allowedList.length > 0) {
                                if (bundle.getInt(VIEW_ID) != R.id.rl_paired_device){
                                    startScan(true);
                                } else {
                                    ((SCharmMain) getActivity()).ReconnectDevice(true);
                                }
                            }
                        }else{
                            startScan(true);
                        }
                    }
                });
            }
        }
        // The first scan passes false because the options menu does not exist yet and mOptionMenu
        // is still null; onCreateOptionsMenu sets the title itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            if (!((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)){
                startScan(false);
            }else{
                // The empty-list text stays visible while permission is pending, and startScan
                // hides it again.
                tv_noDevices.setVisibility(View.VISIBLE);
                ((SCharmMain) getActivity()).requestPermissions(LOCATION_PERMISSIONS,"key_location_permissions");
            }
        }else {
            if (mPermissionLib != null && !mPermissionLib.isPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
                startScan(false);
            } else {
                tv_noDevices.setVisibility(View.VISIBLE);
                mPermissionLib.requestPermissions(0, true, getResources().getString(R.string.app_name), Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
        return v;
    }

    @Override
    public void onStart() {
        SLog.p(TAG, "onStart");
        super.onStart();
    }

    /**
     * With update true it retitles the menu item, so it needs onCreateOptionsMenu to have run
     * first. If bluetoothInitialize fails, it asks the activity to show the Bluetooth-on dialog
     * and does not scan; otherwise it empties both the local list and the scanner's list so the
     * new scan starts from nothing.
     */
    private void startScan(boolean update) {
        SLog.p(TAG, "startScan");

        if (!mSCharmManager.bluetoothInitialize()) {
            ((SCharmMain) getActivity()).showBluetoothOnDialog();
            mProgressBar.setVisibility(View.GONE);
        }else{
            if (update)
                mOptionMenu.setTitle(mContext.getText(R.string.btn_stop));
            mydeviceList.clear();
            mBaseAdapter.notifyDataSetInvalidated();
            mBleScanner.clearScanList();
            mBleScanner.startBleScan(true);
            mProgressBar.setVisibility(View.VISIBLE);
            tv_noDevices.setVisibility(View.GONE);
        }
    }

    /**
     * Dereferences mOptionMenu, so it may run only after the menu exists. Found devices stay in
     * the list.
     */
    private void stopScan() {
        SLog.p(TAG, "stopScan");
        mOptionMenu.setTitle(mContext.getText(R.string.btn_scan));
        mBleScanner.stopBleScan();
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SLog.p(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.connection_fragment_menu, menu);

        mOptionMenu = menu.findItem(R.id.menu_scan);

        // The title shows Stop only when both conditions for the scan in onCreateView held, namely
        // permission granted and Bluetooth initialised; otherwise it shows Scan.
        if (!((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)&& mSCharmManager.bluetoothInitialize()) {
            mOptionMenu.setTitle(mContext.getText(R.string.btn_stop));
        }else {
            mOptionMenu.setTitle(mContext.getText(R.string.btn_scan));
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SLog.p(TAG, "onOptionsItemSelected ");
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.menu_scan:
                // The item works as a toggle: its current title, compared without case against the
                // resource strings, decides whether a tap starts or stops a scan.
                if (item.getTitle().toString().equalsIgnoreCase(mContext.getString(R.string.btn_scan))) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                        if (((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)) {
                            bundle_view = R.id.menu_scan;
                            ((SCharmMain) getActivity()).requestPermissions(LOCATION_PERMISSIONS,"key_location_permissions");
                        }else{
                            startScan(true);
                        }
                    }else{
                        if (mPermissionLib != null && mPermissionLib.isPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            Bundle bundle = new Bundle();
                            bundle.putInt(VIEW_ID,R.id.menu_scan);
                            mPermissionLib.requestPermissions(0, true, getResources().getString(R.string.app_name), Manifest.permission.ACCESS_FINE_LOCATION,bundle);
                        } else {
                            startScan(true);
                        }
                    }
                } else if (item.getTitle().toString()
                        .equalsIgnoreCase(mContext.getString(R.string.btn_stop))) {

                    stopScan();

                }
                break;
        }

        // The superclass is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        super.onResume();
        SLog.p(TAG, "onResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        SLog.p(TAG, "onPause");
    }

    @Override
    public void onDestroyView() {
        SLog.p(TAG, "onDestroyView");

        // Nulled first, so any message or scanner callback arriving during or after teardown
        // returns early.
        mContext = null;
        mBleScanner.stopBleScan();
        mBleScanner.clearScanList();
        mBleScanner.unregisterCallback(bleScannerCallback);
        mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);

        mConnectedDevice = null;
        // Drops a pending 103, so no connect is issued after the view is gone.
        mConnectionHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    /**
     * Created in a field initializer with the no-argument constructor, so it is bound to the
     * looper of the thread that builds the fragment. Codes 2 and 5 are the statuses shown as
     * connected and connecting, 0 refreshes the row, 1 opens DialogActivity, 103 is the delayed
     * connect posted by list taps, and 101 is ignored.
     */
    Handler mConnectionHandler = new Handler() {

        public void handleMessage(Message msg) {

            if (mContext == null){
                return;
            }
            SLog.p(TAG, "mConnectionHandler  msg.what = " + msg.what);
            switch (msg.what) {
                case 2:
                    // After a successful pattern dialog, a connection moves on to fragment 2;
                    // otherwise the paired row is refreshed and the list emptied, because the
                    // device now shows as paired.
                    if (isConnectAnotherDevice) {
                        ((SCharmMain) getActivity()).callFragment(2);
                    } else {
                        showPairedDevices();
                        mydeviceList.clear();
                        mBaseAdapter.notifyDataSetInvalidated();
                        if (mConnectedDevice != null){
                            SLog.p(TAG, "Connected Deivce name 1 :" + mConnectedDevice.getName() +
                                                "  Connected Device Addr 1 :" + mConnectedDevice.getAddress());
                        }
                    }

                    break;
                case 5:
                    showPairedDevices();
                    break;
                case 103:
                    SLog.p(TAG, "Connected Deivce name 0 :" + mConnectedDevice.getName() + "  Connected Device Addr 0 :" + mConnectedDevice.getAddress() );
                    // Removes any other queued 103, so several quick taps lead to one
                    // connectDevice call, for whichever device was tapped last, since this reads
                    // the current mConnectedDevice.
                    mConnectionHandler.removeMessages(103);
                    mSCharmManager.connectDevice(mConnectedDevice);
                    break;
                case 0:
                    showPairedDevices();
                    break;

                case 1:
                    // Result returns to onActivityResult with request code 0.
                    showPreConnectionActivity();
                    break;

                case 101:
                    break;
            }
        }
    };

    /**
     * Opens DialogActivity with extra Dialog set to 0; the flags reuse an instance already on top
     * instead of stacking a new one.
     */
    private void showPreConnectionActivity() {
        Intent intent = new Intent(((SCharmMain) getActivity()), DialogActivity.class);
        intent.putExtra("Dialog", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 0);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.p(TAG, "onActivityResult  requestCode = " + requestCode + "  resultCode = " + resultCode);
        String mInfo = null;
        // Code 0 is the DialogActivity result. mInfo takes two character pairs from the end of the
        // address: for AA:BB:CC:DD:EE:FF, length 17, substring(12,14) gives EE and
        // substring(15,17) gives FF, so mInfo is EEFF.
        if (requestCode == 0) {
            String address = mConnectedDevice.getAddress();
            if (address != null) {
                int index = address.length();
                mInfo = address.substring(index - 5, index - 3) + address.substring(index - 2, index);
            }
            if (resultCode == SCharmMain.RESULT_OK) {
                isConnectAnotherDevice = true;
                ((SCharmMain) getActivity()).callFragment(2);
            } else {
                // If no row was selected, getSelectedPosition returns -1 and storing -1 matches no
                // row, so the list is unchanged.
                mBaseAdapter.setStatus(mBaseAdapter.getSelectedPosition(), 0);
                mBaseAdapter.notifyDataSetChanged();

                isConnectAnotherDevice = false;
                isPairedDeviceSelected = false;
                isAvailableDeviceSelected = false;

                // Result 1 closes silently, 30 shows the timeout toast, and any other failed
                // result shows the pattern-mismatch toast.
                if (resultCode != 1 && resultCode != 30) {
                    String patternMissmatch = String.format(mContext.getResources().getString(R.string.setup_widzard_pattern_missmatch_toast), mContext.getResources().getString(R.string.samsung_charm), mInfo);
                    Toast.makeText(mContext, patternMissmatch, Toast.LENGTH_LONG).show();
                } else if (resultCode == 30) {
                    SLog.p(TAG, "time out");
                    String timeOutMsg = String.format(mContext.getResources().getString(R.string.setup_widzard_pattern_timeout_toast), mContext.getResources().getString(R.string.samsung_charm), mInfo);
                    Toast.makeText(mContext, timeOutMsg, Toast.LENGTH_LONG).show();
                }
            }
        }else if (requestCode == 16) {
            // Code 16 repeats the outcome handling of onRequestPermissionsResult, reading
            // bundle_view and then resetting it.
            if (!((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)){
                if (bundle_view == R.id.rl_paired_device){
                    ((SCharmMain) getActivity()).ReconnectDevice(true);
                }else {
                    startScan(true);
                }
            }
            bundle_view = 0;
        }else if(requestCode == 255){
            // Code 255 is passed on to PermissionLib when it exists.
            SLog.d(TAG, "mPermissionLib = " + mPermissionLib);
            if(mPermissionLib !=null){
                mPermissionLib.onActivityResult(requestCode,resultCode,data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }


    /**
     * The saved address and name hold the string NULL when nothing is stored; the row is hidden
     * only when both do. A NULL name becomes the default name, and the default name gets the last
     * two address characters, so an address ending EE:FF shows as Charm by Samsung (FF).
     */
    public void showPairedDevices() {

        SLog.p(TAG, "showPairedDevices()");
        if (SharedPreferencesUtil.loadDeviceAddress(mContext).equalsIgnoreCase("NULL") && SharedPreferencesUtil.loadDeviceName(mContext).equalsIgnoreCase("NULL")) {
            ll_pairedLayout.setVisibility(View.GONE);
        } else {

            ll_pairedLayout.setVisibility(View.VISIBLE);

            mPairedAddress = SharedPreferencesUtil.loadDeviceAddress(mContext);

            String name = SharedPreferencesUtil.loadDeviceName(mContext);
            SLog.p(TAG, "showPairedDevices() -  name : " + name);
            if (name.equalsIgnoreCase("NULL")) {
                SLog.p(TAG, "showPairedDevices() name = null  =>  Charm by Samsung");
                name = "Charm by Samsung";
            }
            if (name.equalsIgnoreCase("Charm by Samsung")) {
                // Assumes the saved address has at least two characters.
                name += " (" + mPairedAddress.substring(mPairedAddress.length() - 2, mPairedAddress.length()) + ")";
                mPairedDeviceName.setText(name);
            } else {
                mPairedDeviceName.setText(name);
            }

            // While a list device is pairing, the row is reset only when the status drops to 0,
            // and the flags stay set for any other status.
            if (isAvailableDeviceSelected) {
                if (mSCharmManager.getConnectionStatus() == 0) {
                    mPairedDeviceName.setGravity(Gravity.CENTER_VERTICAL);
                    mPairedDeviceStatus.setVisibility(View.GONE);

                    isPairedDeviceSelected = false;
                    isAvailableDeviceSelected = false;
                }
            } else {
                // Without a list selection, 2 shows Connected and clears the flags, 5 shows
                // Connecting and keeps them, and any other status hides the label and clears them.
                if (mSCharmManager.getConnectionStatus() == 2) {
                    mPairedDeviceStatus.setVisibility(View.VISIBLE);
                    mPairedDeviceStatus.setText(R.string.connected);

                    isPairedDeviceSelected = false;
                    isAvailableDeviceSelected = false;

                } else if (mSCharmManager.getConnectionStatus() == 5) {
                    mPairedDeviceStatus.setVisibility(View.VISIBLE);
                    mPairedDeviceStatus.setText(R.string.connecting);
                } else {
                    mPairedDeviceName.setGravity(Gravity.CENTER_VERTICAL);
                    mPairedDeviceStatus.setVisibility(View.GONE);

                    isPairedDeviceSelected = false;
                    isAvailableDeviceSelected = false;
                }
            }
        }

    }

    /**
     * The scanner calls these methods; scanListUpdate may run off the main thread, which is why it
     * posts its list change with runOnUiThread.
     */
    ISCharmBleScanner.Callback bleScannerCallback = new ISCharmBleScanner.Callback() {

        @Override
        public void bluetoothOn() {

            SLog.p(TAG, "bluetoothOn");

        }

        @Override
        public void bluetoothOff() {
            SLog.p(TAG, "bluetoothOff");

            if (mContext == null) {
                SLog.p(TAG, "bluetoothOff mContext == null");
                return;
            }

            showPairedDevices();

            mydeviceList.clear();
            mBaseAdapter.notifyDataSetInvalidated();
        }

        @Override
        public void locationOff() {

        }

        @Override
        public List<BluetoothDevice> scanListUpdate(final BluetoothDevice device) {
            SLog.p(TAG, "scanListUpdate  add address = " + device.getName() + device.getAddress());
            // Results are dropped once the view is gone or the paired row has been tapped, so no
            // new rows appear while that device is being handled.
            if (mContext == null || isPairedDeviceSelected) {
                SLog.p(TAG, "scanListUpdate mContext = " + mContext + "  isPairedDeviceSelected = " + isPairedDeviceSelected);
            } else {
                // the paired device is shown separately, so it is left out of the list
                if (mPairedAddress == null || !mPairedAddress.equalsIgnoreCase(device.getAddress())) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mydeviceList.add(device);
                            mBaseAdapter.notifyDataSetChanged();
                            if (tv_noDevices.getVisibility() != View.GONE)
                                tv_noDevices.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // Returns null for every device.
            return null;
        }

        @Override
        public void scanFinished() {
            SLog.p(TAG, "scanFinished");

            if (mContext == null) {
                SLog.p(TAG, "bluetoothOff mContext == null");
                return;
            }
            // Resets the toggle to Scan because the scan has ended, then shows the empty-list text
            // only if nothing was added.
            mOptionMenu.setTitle(mContext.getText(R.string.btn_scan));

            if (mydeviceList.size() == 0) {
                SLog.p(TAG, "mydevice List Size is 0   ");
                tv_noDevices.setVisibility(View.VISIBLE);
            } else {
                tv_noDevices.setVisibility(View.GONE);
            }
            mProgressBar.setVisibility(View.GONE);

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        SLog.p(TAG, "onRequestPermissionsResult bundle_view: " + bundle_view);
        // Above P the outcome is checked again through SCharmMain instead of read from
        // grantResults; at or below P it is left to PermissionLib, which calls the callback set up
        // in onCreateView.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            // bundle_view records which view asked for the permission
            if (!((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)){
                if (bundle_view == R.id.rl_paired_device){
                    ((SCharmMain) getActivity()).ReconnectDevice(true);
                }else {
                    startScan(true);
                }
            }
            bundle_view = 0;
        }else {
            if (mPermissionLib != null) {
                mPermissionLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    /**
     * Reads the fragment's device list directly and remembers one selected position with its
     * status; only status 103 makes that row show the Pairing label.
     */
    public static class DeviceAdapter extends BaseAdapter {
        LayoutInflater mInflater;
        List<BluetoothDevice> devices;
        /**
         * -1 means no row is selected, and it matches no list position.
         */
        int mPos = -1;
        int mStatus;

        public DeviceAdapter(Context context, List<BluetoothDevice> devices) {
            mInflater = LayoutInflater.from(context);
            this.devices = devices;
        }

        /*  this method to change the status to show the text
         *  'Pairing' below the selected item.
         */
        public void setStatus(int pos, int status) {
            this.mStatus = status;
            this.mPos = pos;
        }

        public int getSelectedPosition() {
            return mPos;
        }

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int pos) {
            return devices.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            ViewHolder viewholder;
            // Rows are reused, so the holder stored as the view tag saves looking up the two text
            // views again.
            if (view == null) {
                view = mInflater.inflate(R.layout.listitem_connections_available, null);
                viewholder = new ViewHolder();
                viewholder.tvname = (TextView) view.findViewById(R.id.tv_deviceName);
                viewholder.mAvailableDeviceStatus = (TextView) view.findViewById(R.id.tv_available_device_status);
                view.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) view.getTag();
            }

            String name = devices.get(pos).getName();
            // A device with no name or with the default name is shown as Charm by Samsung.
            if (name == null || name.equalsIgnoreCase("Charm by Samsung")) {
                viewholder.tvname.setText("Charm by Samsung");
            } else {
                viewholder.tvname.setText(devices.get(pos).getName());
            }
            // Each row is reset first because a reused view may still carry the Pairing label from
            // another position.
            viewholder.mAvailableDeviceStatus.setVisibility(View.GONE);
            viewholder.tvname.setGravity(Gravity.CENTER_VERTICAL);
            if (pos == mPos) {
                switch (mStatus) {
                    case 103:
                        SLog.p(TAG, "STATUS Defines.CONNECT_DEVICE");
                        viewholder.mAvailableDeviceStatus.setVisibility(View.VISIBLE);
                        viewholder.mAvailableDeviceStatus.setText(R.string.pairing);
                        break;

                    default:
                        SLog.p(TAG, "STATUS default");
                        viewholder.mAvailableDeviceStatus.setVisibility(View.GONE);
                        viewholder.tvname.setGravity(Gravity.CENTER_VERTICAL);
                        break;
                }
            }
            return view;
        }
    }

    /**
     * Holds the two text views of one list row, stored as that row's tag.
     */
    public static class ViewHolder {
        public TextView tvname;
        public TextView mAvailableDeviceStatus;
    }
}
