/*
 * Shows the app version, the connected device's firmware version and the newest firmware file's
 * version, and runs a firmware update check from an update button. onCreateView builds the screen
 * and registers a receive-data listener and a connection listener with SCharmManager; both only
 * post message codes to mHandler, whose handleMessage does the UI work. A tap on update calls
 * startChecking, which asks for battery info; the reply reaches the battery test only while
 * isFotaOnGoing is true. That test opens DialogActivity, and if dialog 2 returns OK, FotaActivity
 * is started and its result is handled in onActivityResult. onDestroyView clears the handler and
 * unregisters both listeners.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.eventhandler.ReceiveDataEventHandler;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.view.CustomMenu;
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.FotaActivity;
import com.samsung.android.app.scharm.view.activity.SCharmMain;

public class AboutSChamrFragment extends Fragment implements View.OnClickListener {
	// Log
	private final String TAG = "AboutSamsungCharmFragment";

	private Context mContext;

	/**
	 * These codes sit above the connection statuses 0 and 2, which the connection listener posts
	 * unchanged as msg.what, so both kinds of message share one switch in mHandler without
	 * clashing.
	 */
	private final int HANDDLE_UPDATE_DEVICE_VERSION_INFO = 0x91;
	private final int HANDDLE_UPDATE_DEVICE_BATTERY_INFO = 0x92;
	private final int HANDDLE_RECONNECT = 0x93;

	private SCharmManager mSCharmManager = null;
	private ReceiveDataEventHandler mReceiveDataEventHandler;
	private ConnectionEventHandler mConnectionEventHandler;

	private LinearLayout btn_update;
	private TextView tv_device_version, tv_lastversion, tv_update;
	private ProgressBar pb_update;

	/**
	 * Six-character upper-case tag cut from the firmware file name, or null when there is no file;
	 * setDeviceVersionInfo compares it with the device version.
	 */
	private String latestVersionName = null;
	/**
	 * Set by startChecking and cleared by stopChecking, by a disconnect and after FotaActivity
	 * returns; battery replies (cmd 134) reach the battery test only while it is true.
	 */
	private boolean isFotaOnGoing = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SLog.p(TAG, "onCreate");

		// create SCharm object
		mContext = getActivity();
		mSCharmManager = SCharmManager.getInstance(mContext);

		// Create view for this fragment
		View rootView = inflater.inflate(R.layout.fragment_aboutsamsungcharm, null);

		// Set action bar
		String title = String.format(getResources().getString(R.string.home_list_item_about_samsung_charm), getResources().getString(R.string.samsung_charm));
		View viewActionBar = ((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_home_as_up, 0, title);
		// The action bar's home view builds a CustomMenu and passes it to onOptionsItemSelected,
		// so what happens depends on the item id that CustomMenu reports.
		viewActionBar.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomMenu item = new CustomMenu();
				onOptionsItemSelected(item);
			}
		});

		// Get package info
		PackageInfo pi = null;
		try {
			// If the package is not found, pi stays null and the version text keeps whatever the
			// layout holds.
			pi = mContext.getPackageManager().getPackageInfo("com.samsung.android.app.scharm", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Get version
		if (pi != null) {
			SLog.p(TAG, "Samsung Smart Charm Version  v" + pi.versionName);
			TextView tv_version = (TextView) rootView.findViewById(R.id.app_version_txt);
			tv_version.setText(pi.versionName);
		}

		tv_device_version = (TextView) rootView.findViewById(R.id.device_version_txt);
		pb_update = (ProgressBar) rootView.findViewById(R.id.pb_update);
		tv_update = (TextView) rootView.findViewById(R.id.tv_update);
		tv_lastversion = (TextView) rootView.findViewById(R.id.last_version_txt);

		// Set TextView : Manage Bluetooth Connections
		String text = String.format(mContext.getResources().getString(R.string.aboutsamsungcharm_connections_description), mContext.getResources().getString(R.string.samsung_charm));
		((TextView) rootView.findViewById(R.id.tv_manageConnections)).setText(text);

		// Set TextView : Description
		String desc = String.format(mContext.getResources().getString(R.string.setup_bt_body), mContext.getResources().getString(R.string.samsung_charm));
		((TextView) rootView.findViewById(R.id.tv_description)).setText(desc);

		// Add listener
		LinearLayout btn_connetions = (LinearLayout) rootView.findViewById(R.id.btn_connections);
		btn_update = (LinearLayout) rootView.findViewById(R.id.btn_update);
		btn_connetions.setOnClickListener(this);
		btn_update.setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.tv_url_openSource)).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.tv_url_terms)).setOnClickListener(this);
		((TextView) rootView.findViewById(R.id.tv_url_privacy)).setVisibility(View.GONE);

		// received data listener
		mReceiveDataEventHandler = new ReceiveDataEventHandler("AboutSamsungCharmFragment");
		// The callbacks only post messages to mHandler, so the view updates all run in
		// handleMessage.
		ReceiveDataEventHandler.ReceiveDataEventListener mReceiveDataEventListener = new ReceiveDataEventHandler.ReceiveDataEventListener() {

			@Override
			public void onReceiveData(String data) {
				SLog.p(TAG, "OnReceiveData  data = " + data);
			}

			@Override
			public void onReceiveData(int cmd) {
				SLog.p(TAG, "OnReceiveData  cmd = " + cmd + "  isOnGoingFota = " + isFotaOnGoing);
				switch (cmd) {
				case 134: // battery info received
					if (isFotaOnGoing) {
						mHandler.sendEmptyMessage(HANDDLE_UPDATE_DEVICE_BATTERY_INFO);
					}
					break;
				case 139: // version info received
					mHandler.sendEmptyMessage(HANDDLE_UPDATE_DEVICE_VERSION_INFO);
					break;
				}
			}
		};
		mSCharmManager.addEventHandlerToManager(mReceiveDataEventHandler, mReceiveDataEventListener);

		// connection changed listener
		mConnectionEventHandler = new ConnectionEventHandler("AboutSamsungCharmFragment");
		ConnectionEventHandler.ConnectionEventListener mConnectionListener = new ConnectionEventHandler.ConnectionEventListener() {

			@Override
			public void onConnectionStatusChanged(int statue) {
				SLog.p(TAG, "OnStatusChanged  status = " + statue);
				// The status is posted as msg.what; handleMessage acts on 0 and 2 and ignores any
				// other status.
				mHandler.sendEmptyMessage(statue);
			}
		};
		mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, mConnectionListener);

		// This has to run before setDeviceVersionInfo, because that method compares against
		// latestVersionName, which this call sets.
		latestVersionInfo();

		setDeviceVersionInfo();

		setHasOptionsMenu(true);

		return rootView;
	}

	// get a latest file name from SDK
	private void latestVersionInfo() {
		String fileName = mSCharmManager.getFOTAFileInfo(true);

		if (fileName == null) {
			SLog.p(TAG, "OTA file error !! ");

			setUpdateBtnEnabled(false);
			tv_lastversion.setText("");
		} else {
			// Takes the six characters just before a four-character extension, so the name needs
			// at least ten characters. Example: "fw_abc123.bin" has length 13, so substring(3, 9)
			// gives "abc123", stored as "ABC123".
			latestVersionName = fileName.substring((fileName.length() - 6 - 4), (fileName.length() - 4)).toUpperCase();
			SLog.p(TAG, "latestVersionName = " + latestVersionName);
			tv_lastversion.setText(mContext.getString(R.string.latest_version) + " " + latestVersionName);

			// The button stays disabled on both paths here; setDeviceVersionInfo is the method
			// that may enable it.
			setUpdateBtnEnabled(false);
		}
	}

	private void setDeviceVersionInfo() {
		SLog.p(TAG, "setDeviceVersionInfo ");

		String deviceVersionName = mSCharmManager.getDeviceVersionInfo();

		// With no device version known, the button is disabled. When connected (status 2) a
		// version request is sent, and its reply (cmd 139) calls this method again through the
		// handler; otherwise "-" is shown.
		if (deviceVersionName == null) {
			setUpdateBtnEnabled(false);

			// request device specification
			if (mSCharmManager.getConnectionStatus() == 2) {
				mSCharmManager.requestVersionInfo();
			} else {
				tv_device_version.setText("-");
			}
		} else {

			String fullTxt = "EI-AN920 ver " + deviceVersionName;
			tv_device_version.setText(fullTxt);

			String currentVersionName = mSCharmManager.getDeviceVersionInfo();

			if (mSCharmManager.getConnectionStatus() == 2) {
				// 최신 여부 판단
				if (latestVersionName != null) {
					// String comparison works character by character: latest "B00002" against
					// current "B00001" gives a positive result and enables the update, while an
					// equal or later device version leaves it disabled.
					if (latestVersionName.compareTo(currentVersionName) > 0) {
						SLog.p(TAG, "Update available !! ");
						setUpdateBtnEnabled(true);
						return;
					}
				}
			}
			// Reached when the device is not connected, when there is no firmware file, or when
			// the device is not behind it.
			setUpdateBtnEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_connections:
			SLog.p(TAG, "onClick - ll_connections ");
			((SCharmMain) getActivity()).callFragment(8);
			break;
		case R.id.btn_update:
			SLog.p(TAG, "onClick - btn_update ");
			// The mode is chosen from the button's current label text; a label that matches
			// neither string is logged and ignored.
			if (tv_update.getText().toString().equals(mContext.getString(R.string.fota_noti_body))) {
				// The button stays enabled, so a second tap on "checking" stops the check.
				startChecking();
			} else if (tv_update.getText().toString().equals(mContext.getString(R.string.aboutsamsungcharm_btn_checking))) {
				stopChecking();
			} else {
				SLog.c(TAG, "undefined button");
			}
			break;
		case R.id.tv_url_openSource:
			SLog.p(TAG, "onClieck - tv_url_openSource");
			Intent intentOpenSource = new Intent(getActivity(), DialogActivity.class);
			intentOpenSource.putExtra("Dialog", 13);
			intentOpenSource.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intentOpenSource);
			break;
		case R.id.tv_url_terms:
			SLog.p(TAG, "onClieck - tv_url_terms");
			Intent intentTerms = new Intent(getActivity(), DialogActivity.class);
			intentTerms.putExtra("Dialog", 14);
			intentTerms.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intentTerms);
			break;
		}
	}
	
	/**
	 * The flag is set before the battery request so the reply (cmd 134) is not dropped; the new
	 * label makes the next tap go to stopChecking.
	 */
	private void startChecking(){
		SLog.p(TAG, "startChecking ");
		// 패치 가능한 상태인지 (배터리 등) 확인
		pb_update.setVisibility(View.VISIBLE);
		tv_update.setText(R.string.aboutsamsungcharm_btn_checking);
		((SCharmMain) getActivity()).setBackKeyBlock(true);
		isFotaOnGoing = true;
		mSCharmManager.requestBatteryInfo();
	}
	
	
	/**
	 * Undoes each step of startChecking; any battery reply still pending is then ignored because
	 * the flag is false.
	 */
	private void stopChecking(){
		SLog.p(TAG, "stopChecking ");
		isFotaOnGoing = false;
		pb_update.setVisibility(View.GONE);
		tv_update.setText(R.string.fota_noti_body);
		((SCharmMain) getActivity()).setBackKeyBlock(false);
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			SLog.p(TAG, "mConnectionHandler  msg.what = " + msg.what);

			switch (msg.what) {
			// A disconnect releases the back key, clears the flag so a late battery reply is
			// ignored, and disables the update button.
			case 0: // disconnected
				((SCharmMain) getActivity()).setBackKeyBlock(false);
				isFotaOnGoing = false;
				setUpdateBtnEnabled(false);
				break;
			case 2: // connected
				setDeviceVersionInfo();
				break;
			case HANDDLE_UPDATE_DEVICE_VERSION_INFO:
				setDeviceVersionInfo();
				break;
			case HANDDLE_UPDATE_DEVICE_BATTERY_INFO:
				int deviceBatteryLevel = mSCharmManager.getBatteryStatus();
				// The float percentage is cut down to an int, so 14.9 becomes 14. An unreadable
				// level (-1) counts as below 15.
				int phoneBatteryLevel = (int) getBatteryLevel();

				SLog.p(TAG, "HANDDLE_UPDATE_DEVICE_BATTERY_INFO  charmBatteryLevel = " + deviceBatteryLevel + "  phoneBatteryLevel = " + phoneBatteryLevel);

				// Branch order makes a low phone battery win: phone 10 and device 10 gives dialog
				// 3, phone 50 and device 20 gives dialog 4, and phone 50 and device 80 gives
				// dialog 2, which can lead to the update.
				if (phoneBatteryLevel >= 15 && deviceBatteryLevel >= 30) {
					showDialogActivity(2);
				} else if (phoneBatteryLevel < 15) {
					showDialogActivity(3);
					((SCharmMain) getActivity()).setBackKeyBlock(false);
					// In the low-battery branches the back key is released and the button
					// re-enabled, but the flag and the "checking" label are left as they are.
					btn_update.setEnabled(true);
				} else if (deviceBatteryLevel < 30) {
					showDialogActivity(4);
					((SCharmMain) getActivity()).setBackKeyBlock(false);
					btn_update.setEnabled(true);
				}
				break;
			case HANDDLE_RECONNECT:
				mSCharmManager.connectDevice();
				break;
			}
		}
	};

	// Battery level - remaining
	private float getBatteryLevel() {
		// Returns -1 when the battery broadcast or its extras are missing; otherwise
		// level/scale*100, so level 45 with scale 100 gives 45.0.
		int level = -1;
		int scale = -1;
		float batteryPct = -1;

		SLog.p(TAG, "getBatteryLevel");

		// Registering a null receiver only returns the current sticky battery broadcast; nothing
		// stays registered.
		Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		if (intent != null) {
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			if (level != -1 && scale != -1) {
				batteryPct = ((float) level / (float) scale) * 100.0f;
			}
		}

		return batteryPct;
	}

	private void showDialogActivity(int index) {
		SLog.p(TAG, "showDialogActivity  dialogType = " + index);

		Intent intent = new Intent(mContext, DialogActivity.class);
		intent.putExtra("Dialog", index);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code is the dialog index, so onActivityResult can tell which dialog
		// returned.
		startActivityForResult(intent, index);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		SLog.p(TAG, "onActivityResult  requestCode = " + requestCode + "  resultCode = " + resultCode);

		// Only an OK from dialog 2 starts FotaActivity with the paired device and the upgrade
		// flag; any other result from it does nothing here.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				BluetoothDevice device = mSCharmManager.getMyDevice();
				Intent intent = new Intent(getActivity(), FotaActivity.class);
				intent.putExtra("device", device);
				intent.putExtra("upgrade", true);
				startActivityForResult(intent, 4097);
			}
		} else if (requestCode == 4097) {
			if (resultCode == Activity.RESULT_OK) {
				String str = String.format(getResources().getString(R.string.fota_success_toaset), getResources().getString(R.string.samsung_charm));
				Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// device connect
				mHandler.sendEmptyMessageDelayed(HANDDLE_RECONNECT, 500);
			}

			// back from the FotaActivity : clear state and unblock back key
			isFotaOnGoing = false;
			((SCharmMain) getActivity()).setBackKeyBlock(false);

		} else if (requestCode == 16) {
			// charm is not connected, so reconnect charm
			int status = mSCharmManager.getConnectionStatus();
			// Reconnects only when the status is not already 2 (connected), so an existing link is
			// left alone.
			if (status != 2) {
				mSCharmManager.connectDevice();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// Any check still in progress is cancelled on return to the screen, and the back-key block
		// it set is released with it.
		stopChecking();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Drops queued messages, such as a delayed reconnect or a version update, so none of them
		// runs after the view is gone; then both listeners are unregistered.
		mHandler.removeCallbacksAndMessages(null);

		mSCharmManager.removeEventHandlerToManager(mReceiveDataEventHandler);
		mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);

		mSCharmManager = null;

		super.onDestroyView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setUpdateBtnEnabled(boolean isEnabled) {
		// The button and its label are enabled together, so the label greys out along with the
		// button.
		btn_update.setEnabled(isEnabled);
		tv_update.setEnabled(isEnabled);
	}
}
