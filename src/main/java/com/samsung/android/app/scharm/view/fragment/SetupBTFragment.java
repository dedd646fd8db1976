/*
 * Runs a setup screen that scans for nearby Bluetooth LE devices, lists what it finds, and
 * connects to one, either picked by the user or chosen automatically. showPage switches the
 * visible views for each state and records CURRENT_STATE. startScan and scanFinished read that
 * state to pick the next page. Scan results fill mydeviceList and the list adapter side by side,
 * and connection status from the manager comes back as messages on mConnectionHandler, where a
 * delayed message 4 serves as a connect timeout. Dialog and permission results return through
 * onActivityResult under request codes 0, 1, 16 and 255, and onDestroyView tears down the
 * callbacks, the pending messages and the manager reference in a set order.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.SCharmMain;
import com.samsung.android.lib.permissionlib.manager.IPermissionLib;
import com.samsung.android.lib.permissionlib.manager.PermissionLib;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SetupBTFragment extends Fragment implements View.OnClickListener {

	private final String TAG = "SetupBTFragment";
	private Context mContext;
	private SCharmManager mSCharmManager;
	private SCharmBleScanner mBleScanner;
	/**
	 * Device most recently passed to connectDevice; it stays null until a connection is first
	 * attempted, and onActivityResult reads it again to build the toast address and to retry after
	 * the reconnect dialog.
	 */
	private BluetoothDevice mSelectBTDevice = null;
	private PermissionLib mPermissionLib;

	private RelativeLayout rl_first;
	private RelativeLayout rl_second;
	private RelativeLayout rv_trackSteps;
	private RelativeLayout rv_lightLed;
	
	private RelativeLayout btn_scan;
	private ProgressBar pb_scanning;
	private TextView tv_btnText;
	private String connectMsg;

	private TextView tv_selectCharm;
	private TextView tv_not_found_description;
	/**
	 * Kept index-aligned with mAdapter: both are appended together in scanListUpdate and cleared
	 * together in startScan, so a list row position is a valid index into this list.
	 */
	private List<BluetoothDevice> mydeviceList;
	private ArrayAdapter<String> mAdapter;
	
	private ListView lv_devices;
	private LinearLayout ll_devices;
	private LinearLayout ll_select;
	private LinearLayout ll_scanning;

	private TextView tv_mainBody;

	private ConnectionEventHandler mConnectionEventHandler;
	private ConnectionEventHandler.ConnectionEventListener mConnectionEventListener;

	/**
	 * Written only at the end of showPage; startScan, scanFinished and bluetoothOff read it to
	 * decide which page follows, using the values 0 to 7 declared below.
	 */
	private int CURRENT_STATE = 0;
	private final int STATE_READY = 0;
	private final int STATE_SCANNING = 1;
	private final int STATE_SCAN_RESULT_ONE_FOUND = 2;
	private final int STATE_SCAN_RESULT_NOT_FOUND = 3;
	private final int STATE_SCAN_RESULT_NOT_FOUND_SCAN = 4;
	private final int STATE_SCAN_RESULT_MORE_FOUND = 5;
	private final int STATE_SCAN_AGAIN = 6;
	private final int STATE_CONNECTING = 7;

	/**
	 * Used only on API levels above 28, where permission checks and requests go through the
	 * hosting activity instead of PermissionLib.
	 */
	private String[] LOCATION_PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SLog.p(TAG, "onCreateView()");
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		// Hide the Action Bar
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_setup_bt, container, false);

		// View initialize.
		rl_first = (RelativeLayout)v.findViewById(R.id.first_description);
		rl_second = (RelativeLayout)v.findViewById(R.id.second_description);
		rv_trackSteps = (RelativeLayout)v.findViewById(R.id.rv_trackSteps);
		rv_lightLed = (RelativeLayout)v.findViewById(R.id.rv_lightLed);		
		btn_scan = (RelativeLayout)v.findViewById(R.id.btn_scan);
		btn_scan.setOnClickListener(this);
		pb_scanning = (ProgressBar)v.findViewById(R.id.pb_scanning);
		tv_btnText = (TextView)v.findViewById(R.id.tv_btnText);
		// The upper-cased form of this string is both the button label on the ready pages and one
		// of the labels onClick compares against to start a scan, so changing how it is built
		// changes click behaviour.
		connectMsg = String.format(getResources().getString(R.string.setup_widzard_pattern_dialog_title), 
				getResources().getString(R.string.samsung_charm));

		ll_scanning = (LinearLayout)v.findViewById(R.id.ll_scanning);
		ll_select = (LinearLayout)v.findViewById(R.id.ll_select);
		ll_devices = (LinearLayout)v.findViewById(R.id.ll_devices);
		lv_devices = (ListView)v.findViewById(R.id.lv_devices);

		tv_selectCharm = (TextView)v.findViewById(R.id.tv_selectCharm);
		String str_tv_selectCharm = 
			String.format(mContext.getResources().getString(R.string.setup_bt_select_samsungcharm),
					mContext.getResources().getString(R.string.samsung_charm));
		tv_selectCharm.setText(str_tv_selectCharm);

		tv_not_found_description = (TextView)v.findViewById(R.id.tv_not_found_description);
		String str_no_devices = 
			String.format(getResources().getString(R.string.connections_no_devices),
					getResources().getString(R.string.samsung_charm));
		String str_sc_not_found_description = 
			String.format(getResources().getString(R.string.setup_bt_sc_not_found_description),
					getResources().getString(R.string.samsung_charm));
		tv_not_found_description.setText(str_no_devices + "\n" + str_sc_not_found_description);

		tv_mainBody = (TextView)v.findViewById(R.id.tv_mainBody);
		String str_bt_body = String.format(mContext.getResources().getString(R.string.setup_bt_body),
				mContext.getResources().getString(R.string.samsung_charm));
		tv_mainBody.setText(str_bt_body);

		mAdapter = new ArrayAdapter<String>(mContext, R.layout.listitem_charm_device);
		lv_devices.setAdapter(mAdapter);
		lv_devices.setOnItemClickListener(mDeviceClickListener);

		mSCharmManager = SCharmManager.getInstance(mContext);
		mydeviceList = new ArrayList<BluetoothDevice>();

		mConnectionEventHandler = new ConnectionEventHandler(TAG);
		// The status int becomes msg.what unchanged, so manager statuses share one code space with
		// the timeout message 4; a status of 4 would take the same path as the timeout.
		mConnectionEventListener = new ConnectionEventHandler.ConnectionEventListener() {
			@Override
			public void onConnectionStatusChanged(int status) {
				SLog.p(TAG, "OnStatusChanged  status = " +status);
				mConnectionHandler.sendEmptyMessage(status);
			}
		};
		mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, mConnectionEventListener);

		initBleScanner();

		showPage(STATE_READY);

		// On API 28 and below, permission results arrive through PermissionLib's callback, which
		// finishes the activity if any permission was denied and otherwise starts the scan.
		if(Build.VERSION.SDK_INT <= 28) {
			if(mPermissionLib == null) {
				mPermissionLib = new PermissionLib(getActivity(), new IPermissionLib.PermissionCallback() {
					@Override
					public void onRequestPermissionsResult(String[] requestedPermissions,
							String[] deniedPermissions, Bundle extras) {
						if(deniedPermissions.length > 0) {
							// Permission denied
							getActivity().finish();
						} else {
							startScan();
						}
					}
				});
			}
		}
		return v;
	}

	/**
	 * Gets the shared scanner and registers this fragment's callback; onDestroyView unregisters
	 * the same callback object.
	 */
	private void initBleScanner() {
		mBleScanner = SCharmBleScanner.getInstance(mContext);
		mBleScanner.registerCallback(bleScannerCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		SLog.p(TAG, "onResume " + CURRENT_STATE);
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SLog.p(TAG, "onRequestPermissionsResult - " + requestCode);

		// Above API 28 the activity decides whether location is still denied; at or below 28 the
		// raw result is forwarded so PermissionLib can invoke its own callback.
		if (Build.VERSION.SDK_INT > 28) {
			if (((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)) {
				getActivity().finish();
			} else {
				startScan();
			}
		} else {
			if(mPermissionLib != null) {
				mPermissionLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	/**
	 * Each case sets all eleven view properties (visibility of ten views plus the button's enabled
	 * flag), so nothing leaks from the previous page; the exception is the scanning and connecting
	 * pages, which leave the enabled flag untouched in voice-assistant mode. An unmatched value
	 * changes no view but is still stored in CURRENT_STATE.
	 */
	private void showPage(int scanState) {
		SLog.p(TAG, "showPage = "+scanState);
		switch (scanState) {
		// (0) : STATE_READY
		case STATE_READY:
			rl_first.setVisibility(View.VISIBLE);
			rv_trackSteps.setVisibility(View.VISIBLE);
			rv_lightLed.setVisibility(View.VISIBLE);
			rl_second.setVisibility(View.GONE);
			btn_scan.setEnabled(true);
			btn_scan.setContentDescription(connectMsg.toUpperCase());
			pb_scanning.setVisibility(View.GONE);
			tv_btnText.setText(connectMsg.toUpperCase());
			ll_scanning.setVisibility(View.GONE);
			ll_select.setVisibility(View.GONE);
			ll_devices.setVisibility(View.GONE);
			break;
			// (1) : STATE_SCANNING		
		case STATE_SCANNING:
			rl_first.setVisibility(View.VISIBLE);
			rv_trackSteps.setVisibility(View.VISIBLE);
			rv_lightLed.setVisibility(View.VISIBLE);
			rl_second.setVisibility(View.GONE);
			if (!((SCharmMain)getActivity()).isVoiceAssistantMode()) {
				btn_scan.setEnabled(false);
			}
			// The button label doubles as state for onClick: a label of btn_scanning matches none
			// of its branches, so clicks only log while scanning.
			btn_scan.setContentDescription(getString(R.string.btn_scanning));
			pb_scanning.setVisibility(View.VISIBLE);
			tv_btnText.setText(getString(R.string.btn_scanning));
			ll_scanning.setVisibility(View.GONE);
			ll_select.setVisibility(View.GONE);
			ll_devices.setVisibility(View.GONE);
			break;
			// (2) : STATE_SCAN_RESULT_ONE_FOUND
		case STATE_SCAN_RESULT_ONE_FOUND:
			rl_first.setVisibility(View.VISIBLE);
			rv_trackSteps.setVisibility(View.VISIBLE);
			rv_lightLed.setVisibility(View.VISIBLE);
			rl_second.setVisibility(View.GONE);
			btn_scan.setEnabled(true);
			btn_scan.setContentDescription(connectMsg.toUpperCase());
			pb_scanning.setVisibility(View.GONE);
			tv_btnText.setText(connectMsg.toUpperCase());
			ll_scanning.setVisibility(View.GONE);
			ll_select.setVisibility(View.GONE);
			ll_devices.setVisibility(View.GONE);
			break;
			// (3) : STATE_SCAN_RESULT_NOT_FOUND
		case STATE_SCAN_RESULT_NOT_FOUND:
			rl_first.setVisibility(View.GONE);
			rv_trackSteps.setVisibility(View.GONE);
			rv_lightLed.setVisibility(View.GONE);
			rl_second.setVisibility(View.VISIBLE);
			btn_scan.setEnabled(true);
			// A btn_scan label means the next click starts a new scan.
			btn_scan.setContentDescription(getString(R.string.btn_scan));
			pb_scanning.setVisibility(View.GONE);
			tv_btnText.setText(getString(R.string.btn_scan));
			ll_scanning.setVisibility(View.GONE);
			ll_select.setVisibility(View.GONE);
			ll_devices.setVisibility(View.GONE);
			break;
			// (4) : STATE_SCAN_RESULT_NOT_FOUND_SCAN
		case STATE_SCAN_RESULT_NOT_FOUND_SCAN:
			rl_first.setVisibility(View.GONE);
			rv_trackSteps.setVisibility(View.GONE);
			rv_lightLed.setVisibility(View.GONE);
			rl_second.setVisibility(View.GONE);
			btn_scan.setEnabled(true);
			// A btn_stop label means the next click stops the running scan rather than starting
			// one.
			btn_scan.setContentDescription(getString(R.string.btn_stop));
			pb_scanning.setVisibility(View.GONE);
			tv_btnText.setText(getString(R.string.btn_stop));
			ll_scanning.setVisibility(View.VISIBLE);
			ll_select.setVisibility(View.GONE);
			ll_devices.setVisibility(View.VISIBLE);
			break;
			// (5) : STATE_SCAN_RESULT_MORE_FOUND
		case STATE_SCAN_RESULT_MORE_FOUND:
			rl_first.setVisibility(View.GONE);
			rv_trackSteps.setVisibility(View.GONE);
			rv_lightLed.setVisibility(View.GONE);
			rl_second.setVisibility(View.GONE);
			btn_scan.setEnabled(true);
			btn_scan.setContentDescription(getString(R.string.btn_scan));
			pb_scanning.setVisibility(View.GONE);
			tv_btnText.setText(getString(R.string.btn_scan));
			ll_scanning.setVisibility(View.GONE);
			ll_select.setVisibility(View.VISIBLE);
			ll_devices.setVisibility(View.VISIBLE);
			break;
			// (6) : STATE_SCAN_AGAIN		
		case STATE_SCAN_AGAIN:
			rl_first.setVisibility(View.GONE);
			rv_trackSteps.setVisibility(View.GONE);
			rv_lightLed.setVisibility(View.GONE);
			rl_second.setVisibility(View.GONE);
			btn_scan.setEnabled(true);
			btn_scan.setContentDescription(getString(R.string.btn_stop));
			pb_scanning.setVisibility(View.GONE);
			tv_btnText.setText(getString(R.string.btn_stop));
			ll_scanning.setVisibility(View.VISIBLE);
			ll_select.setVisibility(View.GONE);
			ll_devices.setVisibility(View.VISIBLE);
			break;
			// (7) : STATE_CONNECTING
		case STATE_CONNECTING:
			rl_first.setVisibility(View.VISIBLE);
			rv_trackSteps.setVisibility(View.VISIBLE);
			rv_lightLed.setVisibility(View.VISIBLE);
			rl_second.setVisibility(View.GONE);
			if (!((SCharmMain)getActivity()).isVoiceAssistantMode()) {
				btn_scan.setEnabled(false);
			}
			btn_scan.setContentDescription(getString(R.string.btn_connecting));
			pb_scanning.setVisibility(View.VISIBLE);
			tv_btnText.setText(getString(R.string.btn_connecting));
			ll_scanning.setVisibility(View.GONE);
			ll_select.setVisibility(View.GONE);
			ll_devices.setVisibility(View.GONE);
			break;
		}
		CURRENT_STATE = scanState;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_scan:
			SLog.p(TAG, "onClick " + CURRENT_STATE);
			// The action comes from the button text, not from CURRENT_STATE: the btn_scan label or
			// the upper-cased connectMsg starts a scan, btn_stop stops it, and any other label,
			// such as scanning or connecting, only logs.
			String buttonText = tv_btnText.getText().toString();
			if(buttonText.equals(getString(R.string.btn_scan)) 
					|| buttonText.equals(connectMsg.toUpperCase())) {

				if (Build.VERSION.SDK_INT > 28) {
					if (((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)) {
						((SCharmMain) getActivity()).requestPermissions(LOCATION_PERMISSIONS, "key_location_permissions");
					} else {
						startScan();
					}
				} else if (Build.VERSION.SDK_INT >= 23) {
					if(mPermissionLib != null) {
						if(mPermissionLib.isPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
							mPermissionLib.requestPermissions(1,
									true, getResources().getString(R.string.app_name), Manifest.permission.ACCESS_FINE_LOCATION);
						} else {
							startScan();
						}
					} else {
						startScan();
					}
				} else {
					startScan();
				}
			} else if(buttonText.equals(getString(R.string.btn_stop))) {
				SLog.p(TAG, "Stop Scan");
				stopScan();
			} else {
				SLog.p(TAG, "Click button - " + buttonText);
			}
			break;
		}

	}

	/**
	 * If Bluetooth cannot be initialised, the activity shows its Bluetooth-on dialog and the
	 * method returns with the page unchanged. Otherwise the scan starts and the page advances:
	 * ready goes to scanning, not-found goes to not-found-scan, the device list goes to
	 * scan-again, and scan-again goes back to the list. Any other state only logs, so that page
	 * stays.
	 */
	private void startScan() {
		SLog.p(TAG, "startScan()");
		mAdapter.clear();
		mAdapter.notifyDataSetInvalidated();

		if (!mSCharmManager.bluetoothInitialize()) {
			((SCharmMain)getActivity()).showBluetoothOnDialog();
			return;
		}

		// Both collections are cleared together to keep row positions aligned with device indices
		// before new results arrive.
		mydeviceList.clear();
		mAdapter.clear();
		mAdapter.notifyDataSetInvalidated();

		if(mBleScanner != null) {
			// The scanner's own result list is cleared first so the new scan reports devices from
			// the start.
			mBleScanner.clearScanList();
			mBleScanner.startBleScan(true);
		}

		switch(CURRENT_STATE) {
		case STATE_READY:
			showPage(STATE_SCANNING);
			break;
		case STATE_SCAN_RESULT_NOT_FOUND:
			showPage(STATE_SCAN_RESULT_NOT_FOUND_SCAN);
			break;
		case STATE_SCAN_RESULT_MORE_FOUND:
			showPage(STATE_SCAN_AGAIN);
			break;
		case STATE_SCAN_AGAIN:
			showPage(STATE_SCAN_RESULT_MORE_FOUND);
			break;
		default:
			SLog.c(TAG, "Undefined Text on Button");
			break;
		}
	}

	private void stopScan() {
		if(mBleScanner != null) {
			mBleScanner.stopBleScan();
		}
	}

	/**
	 * Scanner events for this fragment: each found device is appended on the UI thread, and the
	 * other methods react to scan end and to Bluetooth or location turning off or on.
	 */
	protected ISCharmBleScanner.Callback bleScannerCallback = new ISCharmBleScanner.Callback() {
		@Override
		public List<BluetoothDevice> scanListUpdate(final BluetoothDevice device) {
			SLog.p(TAG, "scanListUpdate     name = "+device.getName()+"   address = "+device.getAddress());
			getActivity().runOnUiThread(new Runnable() {
			@Override
				public void run() {
						// The device and its label are added in the same Runnable so the list and
						// the adapter never differ in length between UI-thread steps.
						mydeviceList.add(device);
						String deviceName = device.getName();
						String deviceAddress = device.getAddress();
						// For that exact name (case-insensitive) the label adds the last two
						// address characters, e.g. address AA:BB:CC:DD:EE:FF gives the name
						// followed by " (FF)", so devices with the same name can be told apart.
						if (deviceName.equalsIgnoreCase("Charm by Samsung")) {
						mAdapter.add(
							deviceName + " (" + deviceAddress.substring(deviceAddress.length() - 2, deviceAddress.length())
								+ ")");
						} else {
							mAdapter.add(deviceName);
						}
						mAdapter.notifyDataSetChanged();
					}
				});
			// The returned list is always null; results reach this fragment only through
			// mydeviceList.
			return null;
		}

		@Override
		public void scanFinished() {
			SLog.p(TAG, "scanFinished");
			// Following make null exception error.
			if (mSCharmManager == null) {
				return;
			}

			int searchedDeviceCount = mydeviceList.size();

			SLog.p(TAG, "Searched Device number is " + searchedDeviceCount + "   CURRENT_STATE = "+CURRENT_STATE);
			switch(CURRENT_STATE) {
			case STATE_READY:
				break;
			// The first scan from the ready page auto-connects when exactly one device is found.
			// Zero devices shows the not-found page and two or more shows the list. The page stays
			// on scanning until connection status 1 arrives, or until the 60 s timeout offers the
			// reconnect dialog.
			case STATE_SCANNING:
				if(searchedDeviceCount < 1) {
					showPage(STATE_SCAN_RESULT_NOT_FOUND);
				} else if(searchedDeviceCount < 2) {
					mSelectBTDevice = mydeviceList.get(0);
					mSCharmManager.connectDevice(mydeviceList.get(0));	// auto connect.
					mConnectionHandler.sendEmptyMessageDelayed(4, 60*1000);	// 60 sec
				} else {
					showPage(STATE_SCAN_RESULT_MORE_FOUND);
				}
				break;
			// Rescans from the not-found or list pages never auto-connect: zero devices shows
			// not-found, and any count of one or more shows the list.
			case STATE_SCAN_RESULT_NOT_FOUND_SCAN:
			case STATE_SCAN_RESULT_MORE_FOUND:
			case STATE_SCAN_AGAIN:
				if(searchedDeviceCount < 1) {
					showPage(STATE_SCAN_RESULT_NOT_FOUND);
				} else {
					showPage(STATE_SCAN_RESULT_MORE_FOUND);
				}
				pb_scanning.setVisibility(View.GONE);
				tv_btnText.setText(getString(R.string.btn_scan));
				break;
			// While a connection is in progress the page is left as it is; only the spinner and
			// label are reset.
			case STATE_CONNECTING:
				pb_scanning.setVisibility(View.GONE);
				tv_btnText.setText(getString(R.string.btn_scan));
				break;
			default:
				pb_scanning.setVisibility(View.GONE);
				tv_btnText.setText(getString(R.string.btn_scan));
				break;
			}

			// Bonded devices are only logged; the loop has no effect on the page or the device
			// list.
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null) {
				Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
				if (pairedDevices == null || pairedDevices.size() <= 0)
					return;
				for (BluetoothDevice device : pairedDevices) {
					SLog.p(TAG, "bonded  "+device.getName()+"  "+device.getAddress());
				}
			}

		}

		@Override
		public void bluetoothOff() {
			SLog.p(TAG, "bluetoothOff");
			// Only the list and connecting pages fall back to ready; other pages stay. The pending
			// timeout is removed in every case, so no reconnect dialog appears after Bluetooth
			// goes off.
			if(CURRENT_STATE == STATE_SCAN_RESULT_MORE_FOUND
					|| CURRENT_STATE == STATE_CONNECTING) {
				showPage(STATE_READY);
			}
			mConnectionHandler.removeMessages(4);
		}

		@Override
		public void bluetoothOn() {
			SLog.p(TAG, "bluetoothOn");
			// The scanning page is set first, so startScan then sees STATE_SCANNING, hits its
			// default branch and leaves that page in place.
			showPage(STATE_SCANNING);
			startScan();
		}

		@Override
		public void locationOff() {
			showPage(STATE_READY);
		}
	};

	/**
	 * position indexes mydeviceList because rows and devices are appended in step. The scan is
	 * stopped, the back key is blocked until a timeout or dialog result clears it, and a 60 second
	 * timeout is armed before the connecting page shows.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
			stopScan();
			SLog.p(TAG, "<mDeviceClickListener> [deviceList_address = " + mydeviceList.get(position).getAddress());
			((SCharmMain)getActivity()).setBackKeyBlock(true);	
			mSelectBTDevice = mydeviceList.get(position);
			mSCharmManager.connectDevice(mydeviceList.get(position));
			mConnectionHandler.sendEmptyMessageDelayed(4, 60*1000);	// 60 sec
			showPage(STATE_CONNECTING);
		}
	};

	/**
	 * Message codes: 4 is the connect timeout, which unblocks back, closes GATT and offers the
	 * reconnect dialog; 1 means connected, which clears the timeout and opens the pre-connection
	 * dialog; 2 only clears the timeout. Any other code is ignored.
	 */
	Handler mConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			SLog.p(TAG, "mConnectionHandler  msg.what = " + msg.what);
			// Following make null exception error.
			if (mSCharmManager == null) {
				return;
			}			

			switch (msg.what) {
			case 4:
				((SCharmMain)getActivity()).setBackKeyBlock(false);
				mSCharmManager.closeBleGATT();
				showReconnectDialog();
				break;
			case 1:
				showPage(STATE_CONNECTING);
				mConnectionHandler.removeMessages(4);
				showPreConnectionActivity();
				break;
			case 2:
				mConnectionHandler.removeMessages(4);
				break;
			}
		}
	};

	/**
	 * Dialog type 0 launched with request code 0, whose result is handled in the first branch of
	 * onActivityResult.
	 */
	private void showPreConnectionActivity() {
		if (mSCharmManager != null) {
			Intent i = new Intent((SCharmMain)getActivity(), DialogActivity.class);
			i.putExtra("Dialog", 0);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivityForResult(i, 0);	
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SLog.p(TAG, "onActivityResult  requestCode = "+requestCode + "  resultCode = "+resultCode);
		if(requestCode == 0) {
			// PreConnectionActivity
			String address = mSelectBTDevice.getAddress();
			String displayAddress = null;
			if(address != null) {
				int addLen = address.length();
				displayAddress = address.substring(addLen-5, addLen-3) + address.substring(addLen-2, addLen);
			}
			((SCharmMain)getActivity()).setBackKeyBlock(false);
			// -1 is Activity.RESULT_OK and moves on to fragment 2; 1 returns to ready; 30 shows
			// the timeout toast; any other code shows the mismatch toast and returns to ready.
			if(resultCode == -1) {
				((SCharmMain)getActivity()).callFragment(2);
			} else if(resultCode == 1) {
				showPage(STATE_READY);
			} else if(resultCode == 30) {
				String message = String.format(mContext.getResources().getString(R.string.setup_widzard_pattern_timeout_toast), 
						mContext.getResources().getString(R.string.samsung_charm), displayAddress);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				int searchedDeviceCount = mydeviceList.size();
				SLog.p(TAG, "onActivityResult  searchedDeviceCount = "+searchedDeviceCount);
				// With zero or one device there is no list to return to, so the ready page is
				// shown; two or more go back to the device list.
				if(searchedDeviceCount < 2) {
					showPage(STATE_READY);
				} else {
					showPage(STATE_SCAN_RESULT_MORE_FOUND);
				}
			} else {
				String message = String.format(mContext.getResources().getString(R.string.setup_widzard_pattern_missmatch_toast), 
						mContext.getResources().getString(R.string.samsung_charm), displayAddress);
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				showPage(STATE_READY);
			}
		} else if(requestCode == 1) {
			// Reconnect dialog
			if(resultCode == -1) {
				stopScan();
				mSCharmManager.connectDevice(mSelectBTDevice);
				mConnectionHandler.sendEmptyMessageDelayed(4, 60*1000); // 60 sec
				showPage(STATE_CONNECTING);
			} else {
				showPage(STATE_READY);
			}
		} else if(requestCode == 16) {
			// Request code 16 is handled like the API-above-28 permission result: finish the
			// activity if location is still denied, otherwise scan.
			if(((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)) {
				getActivity().finish();
			} else {
				startScan();
			}
		} else if (requestCode == 255) {
			// Request code 255 is passed to PermissionLib unchanged so it can complete its own
			// request flow.
			if(mPermissionLib != null) {
				mPermissionLib.onActivityResult(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Launches dialog type 1 with request code 1, so the reply lands in the reconnect branch of
	 * onActivityResult.
	 */
	private void showReconnectDialog() {
		Intent i = new Intent(getActivity(), DialogActivity.class);
		i.putExtra("Dialog", 1);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, 1);	
	}

	@Override
	public void onDestroyView() {
		SLog.p(TAG, "onDestroyView ");
		// The callback is removed first so no further scan events arrive while the fields below
		// are being torn down.
		mBleScanner.unregisterCallback(bleScannerCallback);
		if(DialogActivity.Instance() != null 
				&& DialogActivity.Instance().getDialogType() == 0) {
			DialogActivity.Instance().dismissDialog();
		}
		// GATT is kept open only when the connection status is 1, the same value that
		// mConnectionHandler treats as connected.
		if(mSCharmManager.getConnectionStatus() != 1) {
			mSCharmManager.closeBleGATT();
		}
		mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);
		// Nulling the manager makes the guards in scanFinished and mConnectionHandler return
		// early, and the handler's queue is cleared next so a pending timeout cannot open the
		// reconnect dialog.
		mSCharmManager = null;
		mConnectionHandler.removeCallbacksAndMessages(null);
		// stopScan uses mBleScanner rather than the manager, so it still works after
		// mSCharmManager has been set to null.
		stopScan();
		super.onDestroyView();
	}

}
