/*
 * Drives the home screen: it shows the device's connection state and battery level, builds the
 * menu list, and routes menu taps, the connect/cancel button and hidden tap sequences to the
 * manager singleton or to other screens. onCreateView registers three listeners with
 * SCharmManager. Their callbacks post codes to mHandler, whose handleMessage redraws through
 * setViewToConnectionStatus and updateBatteryIcon. setViewToConnectionStatus calls setList, which
 * rebuilds the whole menu and adapter, so each status change redraws the list. Developer-only
 * flows use the flags resetProfile and isCheckedByUser to link a tap with the later device reply
 * that completes it, and onDestroyView unregisters the listeners and nulls the manager.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.BatteryLevelEventHandler;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.eventhandler.ReceiveDataEventHandler;
import com.samsung.android.app.scharm.eventhandler.ReceivePedoStreamDataEventHandler;
import com.samsung.android.app.scharm.health.manager.HealthConnectivityManager;
import com.samsung.android.app.scharm.health.manager.SHealthSyncManager;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.Defines;
import com.samsung.android.app.scharm.util.HomeMenuInfo;
import com.samsung.android.app.scharm.util.NotificationUtil;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.activity.DialogActivity;
import com.samsung.android.app.scharm.view.activity.FotaActivity;
import com.samsung.android.app.scharm.view.activity.SCharmMain;
import com.samsung.android.app.scharm.view.adapter.HomeListAdapter;
import com.samsung.android.lib.permissionlib.manager.IPermissionLib;
import com.samsung.android.lib.permissionlib.manager.PermissionLib;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements View.OnClickListener only for the connect/cancel button; the other tappable views get
 * their own anonymous listeners in onResume.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
	private final String TAG = "HomeFragment";

	/**
	 * Obtained in onCreateView and set to null in onDestroyView; mHandler checks it for null, so
	 * messages that arrive after the view is gone do nothing.
	 */
	SCharmManager mSCharmManager = null;
	private Context mContext = null;

	private ConnectionEventHandler mConnectionEventHandler = null;
	private ConnectionEventHandler.ConnectionEventListener mConnectionEventListener = null;
	private BatteryLevelEventHandler mBatteryLevelEventHandler = null;
	private BatteryLevelEventHandler.BatteryLevelEventListener mBatteryLevelEventListener = null;
	private ReceiveDataEventHandler mReceiveDataEventHandler;
	private ReceiveDataEventHandler.ReceiveDataEventListener mReceiveDataEventListener;
	private ReceivePedoStreamDataEventHandler mPedoStreamEventHandler = null;
	private ReceivePedoStreamDataEventHandler.ReceivePedoStreamDataEventListener mPedoStreamEventListener = null;

	private TextView tv_connectionStatus, tv_btn_connect;
	private ImageView iv_battery, iv_home;
	private ProgressBar pb_connect = null;
	private LinearLayout ll_home;
	private ListView lv_menu = null;
	/**
	 * Refilled from scratch by setList and handed to each new HomeListAdapter as its backing list.
	 */
	ArrayList<HomeMenuInfo> mHomeMenuInfoList = new ArrayList<>();
	private HomeListAdapter mAdapter;
	private ScrollView sv_home;
	/**
	 * Non-null while a 5-second battery-tap window is pending; the delayed runnable sets it back
	 * to null, so the next tap opens a new window.
	 */
	private Handler resetBatteryCntHandler = null;
	/**
	 * Set when ten battery taps request battery info, so that only this user-triggered 134 reply
	 * shows a toast; cleared once the toast is shown.
	 */
	private boolean isCheckedByUser = false;
	/**
	 * Set by the reset-pedometer and get-all-steps menu items. While it is true, a 132 reply
	 * requests the total step count, and the 143/4 answer refreshes tv_allstep and then clears it.
	 */
	private boolean resetProfile = false;

	private TextView tv_allstep;

	private PermissionLib mPermissionLib;

	/**
	 * Checked and requested through the activity on API levels above 28; lower levels go through
	 * mPermissionLib instead.
	 */
	private String[] LOCATION_PERMISSIONS = new String[]{
			Manifest.permission.ACCESS_FINE_LOCATION,
	};

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment; listener callbacks post here instead of touching views directly.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			SLog.p(TAG, "mMainHandler  msg.what = " + msg.what);
			if (mSCharmManager == null) {
				SLog.p(TAG, "mSCharmManager == null ");
				return;
			}

			switch (msg.what) {
				case BluetoothGatt.STATE_DISCONNECTED:
					setViewToConnectionStatus(BluetoothGatt.STATE_DISCONNECTED);
					break;
				case BluetoothGatt.STATE_CONNECTED:
					setViewToConnectionStatus(BluetoothGatt.STATE_CONNECTED);
					break;
				// Code 4 is drawn the same as a disconnect.
				case 4:
					setViewToConnectionStatus(BluetoothGatt.STATE_DISCONNECTED);
					break;
				// Code 5 shares the connecting view in setViewToConnectionStatus.
				case 5:
					setViewToConnectionStatus(5);
					break;
				case 107:
					// battery level changed
					updateBatteryIcon(mSCharmManager.getBatteryStatus());
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Battery-icon taps in the current window; reset in onResume, by the 5-second timer, and after
	 * reaching ten.
	 */
	private int batteyrClickCount = 0;
	/**
	 * Counts home-image taps and is never reset, so once it passes 10 every later tap reapplies
	 * developer mode.
	 */
	private int developer_mode_count = 0;
	/**
	 * Counts status-text taps made while connected; no timer resets it.
	 */
	private int debugInfoClickCount = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SLog.p(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.fragment_home, container, false);

		mContext = getActivity();
		mSCharmManager = SCharmManager.getInstance(mContext);

		// With both test flags on, the action bar layout carries the total-steps label that the
		// step-count reply later updates; otherwise tv_allstep stays null.
		if(Defines.DEVELOPER_MODE&&Defines.STEP_ALL_TEST) {
			tv_allstep = ((TextView) ((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_home_title, R.string.samsung_charm, null).findViewById(R.id.allstep));
			tv_allstep.setText("Steps : " + mSCharmManager.getAllStep());
			resetProfile = false;
		}
		else
			((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_title, R.string.samsung_charm, null);

		//-- Update Locale if needed
		String locale = Locale.getDefault().getLanguage();
		// The installed-app list is refreshed only when the current language differs from the
		// value the manager returns; a match skips the refresh.
		String savedLocale = mSCharmManager.getLocale(locale);
		if(!locale.equals(savedLocale)) {
			SLog.d(TAG , "Locale is not matched :: to "+locale + " from " + savedLocale);
			mSCharmManager.updateInstalledAppList();
		}

		sv_home = (ScrollView)rootView.findViewById(R.id.sv_home);		
		sv_home.smoothScrollTo(0, sv_home.getTop());
		tv_connectionStatus = (TextView) rootView.findViewById(R.id.tv_connectionStatus);
		ll_home = (LinearLayout)rootView.findViewById(R.id.ll_home);
		tv_btn_connect = (TextView) rootView.findViewById(R.id.btn_connect);
		tv_btn_connect.setOnClickListener(HomeFragment.this);

		lv_menu = (ListView) rootView.findViewById(R.id.lv_menu);
		iv_home = (ImageView) rootView.findViewById(R.id.iv_home);
		iv_battery = (ImageView) rootView.findViewById(R.id.iv_battery);
		// The icon and status are drawn from the manager's current values before any listener is
		// registered, so the screen is filled in even if no event arrives.
		updateBatteryIcon(mSCharmManager.getBatteryStatus());

		pb_connect = (ProgressBar) rootView.findViewById(R.id.pb_connect);
		setViewToConnectionStatus(mSCharmManager.getConnectionStatus());


		//-- ConnectionEventHandler
		mConnectionEventHandler = new ConnectionEventHandler(TAG);
		mConnectionEventListener = new ConnectionEventHandler.ConnectionEventListener() {

			@Override
			public void onConnectionStatusChanged(int status) {
				SLog.p(TAG, "OnStatusChanged  status = " + status);

				// The status code itself becomes the message's what, so handleMessage's cases are
				// connection codes; battery changes use 107 instead.
				mHandler.sendEmptyMessage(status);
			}
		};

		mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, mConnectionEventListener);

		//-- BatteryLevelEventHandler
		mBatteryLevelEventHandler = new BatteryLevelEventHandler(TAG);
		mBatteryLevelEventListener = new BatteryLevelEventHandler.BatteryLevelEventListener() {
			@Override
			public void onBatteryLevelChanged(int level) {
				SLog.p(TAG, "onBatteryLevelChanged - level : " + level);

				// The level argument is only logged; handleMessage rereads the level from the
				// manager.
				mHandler.sendEmptyMessage(107);
			}
		};
		mSCharmManager.addEventHandlerToManager(mBatteryLevelEventHandler, mBatteryLevelEventListener);


		//-- ReceiveDataEventHandler
		mReceiveDataEventHandler = new ReceiveDataEventHandler(TAG);
		mReceiveDataEventListener = new ReceiveDataEventHandler.ReceiveDataEventListener() {

			@Override
			public void onReceiveData(String rxReceiveData) {
				if(Defines.STEP_ALL_TEST) {
					// Hex characters 2-3 give the command and 4-5 the id. For example, a string
					// with "8F" and "04" at those places yields rCMD 143 and rID 4. A string
					// shorter than six characters makes substring throw.
					int rCMD = Integer.parseInt(rxReceiveData.substring(2, 4), 16);
					int rID = Integer.parseInt(rxReceiveData.substring(4, 6), 16);
					SLog.p(TAG, "onReceiveData " + rxReceiveData + "  rCMD = " + rCMD + "   rID = " + rID);
					// total step count answer
					if(((rCMD == 143)&&(rID == 4))){
						// Only a step request started from the menu updates the label; answers
						// that arrive while the flag is false are ignored.
						if(resetProfile){
							tv_allstep.setText("Steps : " + mSCharmManager.getAllStep());
							Toast.makeText(mContext, "Total Step Updated!!", Toast.LENGTH_LONG).show();
							resetProfile = false;
						}
					}
				}
			}

			@Override
			public void onReceiveData(int rID) {
				if(mSCharmManager == null)
					return;

				switch (rID) {
					case 134:
						// battery level
						if(mSCharmManager.getConnectionStatus() == BluetoothGatt.STATE_CONNECTED){
							String batteryInfo = "Current Battery Level : " + mSCharmManager.getBatteryStatus();
							if(Defines.DEVELOPER_MODE)
								batteryInfo += "\nADC : " + mSCharmManager.getBatteryADCStatus() ;

							SLog.p(TAG, batteryInfo);

							if(isCheckedByUser){
								SLog.p(TAG, "isCheckedByUser " + isCheckedByUser);
								Toast.makeText(mContext, batteryInfo, Toast.LENGTH_LONG).show();
								isCheckedByUser = false;
							}
						}
						break;
					case 140:
						// debug info
						if(mSCharmManager.getConnectionStatus() == BluetoothGatt.STATE_CONNECTED){
							// Only logged; no toast or view change follows.
							String charmDebugInfo = "Requset Charm Debug Info !!!" +
									"\nCurrent Battey Level : " + mSCharmManager.getBatteryStatus() +
									"\nADC : " + mSCharmManager.getBatteryADCStatus() +
									"\nBD Address : " + mSCharmManager.getMyDevice().getAddress();

							SLog.p(TAG, charmDebugInfo);
						}

						break;
					case 132:
						// pedometer reset
						if(Defines.STEP_ALL_TEST) {
							// Once a pedometer reset has re-sent the profile, asks the device for
							// the total step count; the string callback handles the answer.
							if (resetProfile)
								mSCharmManager.requestGeneralCMD(4, 0);
						}
						break;
					default:
						break;
				}
			}
		};

		mSCharmManager.addEventHandlerToManager(mReceiveDataEventHandler, mReceiveDataEventListener);

		// Indicate this fragment needs menu event callback
		setHasOptionsMenu(true);

		// PermissionLib is used only up to API 28 and is created once per fragment; a result with
		// any granted permission starts a reconnect.
		if (Build.VERSION.SDK_INT <= 28 && mPermissionLib == null) {
			mPermissionLib = new PermissionLib(getActivity(), new IPermissionLib.PermissionCallback() {
				@Override
				public void onRequestPermissionsResult(String[] permissionGranted, String[] permissionDenied, Bundle deniedPermissionWithNeverAskAgainChecked) {
					if (permissionGranted.length > 0) {
						connectDevice(true);
					}
				}
			});
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		SLog.p(TAG, "onResume");

		// Each resume starts a fresh battery-tap count.
		batteyrClickCount = 0;
		// In voice assistant mode the three hidden tap targets are disabled entirely.
		if((((SCharmMain) getActivity()).isVoiceAssistantMode() == true)) {
			tv_connectionStatus.setOnClickListener(null);
			tv_connectionStatus.setClickable(false);
			iv_battery.setOnClickListener(null);
			iv_battery.setClickable(false);
			iv_home.setOnClickListener(null);
			iv_home.setClickable(false);
		} else {
			if(Defines.DEVELOPER_MODE) {
				tv_connectionStatus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Taps count only while connected; the tenth requests debug info, and its
						// 140 reply is only logged.
						if(mSCharmManager.getConnectionStatus() == BluetoothGatt.STATE_CONNECTED) {
							debugInfoClickCount++;
							SLog.p(TAG, "tv_connectionStatus click - " + debugInfoClickCount);

							if (debugInfoClickCount > 9) {
								mSCharmManager.requestCharmDebugInfo();
								debugInfoClickCount = 0;
							}
						}
					}
				});
			}

			iv_battery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SLog.p(TAG, "iv_battery - setOnClickListener");
					batteyrClickCount++;

					// On the tenth tap the count is reset whether or not the device is connected;
					// only a connected device gets the request.
					if(batteyrClickCount > 9) {
						if(mSCharmManager.getConnectionStatus() == BluetoothGatt.STATE_CONNECTED) {
							mSCharmManager.requestBatteryInfo();
							isCheckedByUser = true;
						}
						batteyrClickCount = 0;
					}

					// The timer starts with the first tap of a window and later taps do not
					// restart it, so ten taps must fall within 5 seconds of that first tap.
					if(resetBatteryCntHandler == null) {
						resetBatteryCntHandler = new Handler();
						resetBatteryCntHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// This method will be executed once the 5 second timer is over
								batteyrClickCount = 0;
								SLog.p(TAG, "onCreateOptionsMenu - batteyrClickCount reset!!");

								resetBatteryCntHandler = null;
							}
						}, 5000);
					}
				}
			});

			if(Defines.DEVELOPER_MODE) {
				iv_home.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The post-increment compares the old value, so the action first fires on
						// the twelfth tap, when the old value is 11.
						if (developer_mode_count++ > 10) {
							if (Defines.DEVELOPER_MODE)
								((SCharmMain) getActivity()).setDevelopermode(2);
							else
								((SCharmMain) getActivity()).setDevelopermode(1);

							// Rebuilds the menu so the developer rows for the new mode appear.
							setList(mSCharmManager.getConnectionStatus() == BluetoothGatt.STATE_CONNECTED ? true : false);
						}
					}
				});

			}

			iv_home.setSoundEffectsEnabled(false);
		}

		iv_battery.setSoundEffectsEnabled(false);		
		iv_battery.setLongClickable(false);

		// If accessibility is off but the saved notification setting is still on, the setting is
		// switched off and the menu is rebuilt with the current connection state.
		if( (NotificationUtil.isAccessibilityON(mContext) == false)&&
				(SharedPreferencesUtil.loadNotificationSetting(mContext) == true)) {
			SharedPreferencesUtil.saveNotificationSetting(mContext, false);

			setList(mSCharmManager.getConnectionStatus() == BluetoothGatt.STATE_CONNECTED ? true : false);
		}
	}

    /**
     * Maps the level to one of seven icons by descending thresholds. For example, 65 fails the 100
     * and 80 checks, passes 55 and shows battery_3. 100 or more shows battery_5, 0-9 shows the
     * low-battery icon and any negative value the faded icon. Returns early if the view is not
     * bound yet.
     */
    private void updateBatteryIcon(int level){
    	SLog.p(TAG, "updateBatteryIcon  mBatteryImg = " + iv_battery + "   level = " + level);
    	
    	if(iv_battery == null)
    		return;
    	
		if(level >= 100) {
			iv_battery.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sc_img_battery_5));
		} else if(level >= 80) {
			iv_battery.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sc_img_battery_4));
		} else if(level >= 55) {
			iv_battery.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sc_img_battery_3));
		} else if(level >= 30) {
			iv_battery.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sc_img_battery_2));
		}   else if(level >= 10) {
			iv_battery.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sc_img_battery_1));
		}  else if(level >= 0) {
			iv_battery.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sc_img_battery_low_battery));
		}   else {
			iv_battery.setImageDrawable(mContext.getResources().getDrawable(R.drawable.sc_img_battery_opacity_35));
		} 
	}

    /**
     * Applies one of three view states, and each of them rebuilds the menu through setList with
     * its connected flag. Any other code only refreshes the battery icon and leaves the rest of
     * the screen as it was.
     */
    private void setViewToConnectionStatus(int status) {
    	SLog.p(TAG, "setViewToConnectionStatus - " + status);
        
        switch (status) {
			case BluetoothGatt.STATE_CONNECTED:

				ll_home.setContentDescription(getString(R.string.connected));
				tv_connectionStatus.setTextColor(getResources().getColor(R.color.home_connection_status_connected_text_color));
				tv_connectionStatus.setText(R.string.connected);
				pb_connect.setVisibility(View.GONE);
				tv_btn_connect.setVisibility(View.GONE);
				iv_home.setEnabled(true);
				iv_battery.setVisibility(View.VISIBLE);
				setList(true);
				updateBatteryIcon(mSCharmManager.getBatteryStatus());

				break;

			case BluetoothGatt.STATE_CONNECTING:
			// Status 5 is shown exactly like connecting, with the button labelled cancel; onClick
			// disconnects when the button is pressed in status 5.
			case 5:

				ll_home.setContentDescription(getString(R.string.connecting));
				tv_connectionStatus.setTextColor(getResources().getColor(R.color.home_connection_status_connecting_text_color));
				tv_connectionStatus.setText(R.string.connecting);
				pb_connect.setVisibility(View.VISIBLE);
				tv_btn_connect.setVisibility(View.VISIBLE);
				tv_btn_connect.setText((getString(R.string.btn_cancel)).toUpperCase());
				iv_home.setEnabled(false);
				iv_battery.setVisibility(View.GONE);
				setList(false);
				updateBatteryIcon(mSCharmManager.getBatteryStatus());

				break;

			// The button offers connect and the battery icon is hidden; onClick starts a
			// connection only from this status.
			case BluetoothGatt.STATE_DISCONNECTED:
				ll_home.setContentDescription(getString(R.string.not_connected));
				tv_connectionStatus.setTextColor(getResources().getColor(R.color.home_connection_status_disconnected_text_color));
				tv_connectionStatus.setText(R.string.not_connected);
				pb_connect.setVisibility(View.GONE);
				tv_btn_connect.setVisibility(View.VISIBLE);
				tv_btn_connect.setText((getString(R.string.btn_connect)).toUpperCase());
				iv_home.setEnabled(false);
				iv_battery.setVisibility(View.GONE);
				setList(false);
				updateBatteryIcon(mSCharmManager.getBatteryStatus());
				
				break;

			default:
				updateBatteryIcon(mSCharmManager.getBatteryStatus());

				break;
		}
	}

	/**
	 * Clears and refills mHomeMenuInfoList, then installs a new adapter and click listener,
	 * replacing the previous ones. The four standard rows always come first with codes 0, 1, 3 and
	 * 4. Developer rows follow only when DEVELOPER_MODE is set, and which rows appear depends on
	 * the activity's developer mode: mode 2 adds RESET ALL, mode 1 does not.
	 */
	private void setList(boolean isConnected) {
		// Only logged here.
		boolean bSamsung = mSCharmManager.isSamsungDevice();

		mHomeMenuInfoList.clear();

		SLog.p(TAG, "setList() : " + isConnected + " , " + bSamsung);

		mHomeMenuInfoList.add(new HomeMenuInfo(0,
				mSCharmManager.getSHealthAppLabel(),
				mContext.getResources().getDrawable(R.drawable.layerlist_icon_s_health)));

		mHomeMenuInfoList.add(new HomeMenuInfo(1,
				getString(R.string.home_list_item_led_notifications),
				mContext.getResources().getDrawable(R.drawable.layerlist_icon_notification_enable)));

		// The about title is a format string filled with the app name string.
		String menuTitle = String.format(getResources().getString(R.string.home_list_item_about_samsung_charm),
				getResources().getString(R.string.samsung_charm));
		mHomeMenuInfoList.add(new HomeMenuInfo(3,
				menuTitle,
				mContext.getResources().getDrawable(R.drawable.layerlist_icon_aboutsamsungcharm)));

		mHomeMenuInfoList.add(new HomeMenuInfo(4,
				getString(R.string.home_list_item_user_manual),
				mContext.getResources().getDrawable(R.drawable.layerlist_icon_help)));

		if(Defines.DEVELOPER_MODE) {
			if (Defines.SECURITY_OPTION_ENABLE) {
				mHomeMenuInfoList.add(new HomeMenuInfo(2,
						"SMART LOCK",
						mContext.getResources().getDrawable(R.drawable.layerlist_icon_aboutsamsungcharm)));
			}

			if (((SCharmMain) getActivity()).getDevelopermode() == 2) {

                if (Defines.STEP_ALL_TEST) {
                    mHomeMenuInfoList.add(new HomeMenuInfo(9,
                            "Reset Pedometer",
                            mContext.getResources().getDrawable(R.drawable.layerlist_icon_help)));
                    mHomeMenuInfoList.add(new HomeMenuInfo(10,
                            "Get All Steps",
                            mContext.getResources().getDrawable(R.drawable.layerlist_icon_help)));
                }

				mHomeMenuInfoList.add(new HomeMenuInfo(6,
						"Operation Test",
						mContext.getResources().getDrawable(R.drawable.icon_bg_help)));

				mHomeMenuInfoList.add(new HomeMenuInfo(7,
						"FOTA down-grade",
						mContext.getResources().getDrawable(R.drawable.icon_bg_about_samsung_charm)));
				mHomeMenuInfoList.add(new HomeMenuInfo(11,
						"FOTA Select",
						mContext.getResources().getDrawable(R.drawable.icon_bg_help)));

				// The debug row is offered only when the health app is installed.
				if (mSCharmManager.isSHealthInstalled()) {
					mHomeMenuInfoList.add(new HomeMenuInfo(8,
							"S Health Debug",
							getResources().getDrawable(R.drawable.icon_bg_s_health)));
				}

				mHomeMenuInfoList.add(new HomeMenuInfo(5,
						"RESET ALL",
						mContext.getResources().getDrawable(R.drawable.icon_bg_about_samsung_charm)));

			} else if (((SCharmMain) getActivity()).getDevelopermode() == 1) {
                if (Defines.STEP_ALL_TEST) {
                    mHomeMenuInfoList.add(new HomeMenuInfo(9,
                            "Reset Pedometer",
                            mContext.getResources().getDrawable(R.drawable.layerlist_icon_help)));
                    mHomeMenuInfoList.add(new HomeMenuInfo(10,
                            "Get All Steps",
                            mContext.getResources().getDrawable(R.drawable.layerlist_icon_help)));
                }

				mHomeMenuInfoList.add(new HomeMenuInfo(6,
						"Operation Test",
						mContext.getResources().getDrawable(R.drawable.icon_bg_about_samsung_charm)));

				mHomeMenuInfoList.add(new HomeMenuInfo(7,
						"FOTA down-grade",
						mContext.getResources().getDrawable(R.drawable.icon_bg_help)));
				mHomeMenuInfoList.add(new HomeMenuInfo(11,
						"FOTA Select",
						mContext.getResources().getDrawable(R.drawable.icon_bg_about_samsung_charm)));

				if (mSCharmManager.isSHealthInstalled()) {
					mHomeMenuInfoList.add(new HomeMenuInfo(8,
							"S Health Debug",
							getResources().getDrawable(R.drawable.icon_bg_s_health)));
				}
			}
		}

		mAdapter = new HomeListAdapter(getActivity(), isConnected, mHomeMenuInfoList);
		lv_menu.setAdapter(mAdapter);
		lv_menu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv_menu.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				SLog.p(TAG, "setOnItemClickListener - position = " + position + "   id = " + id);
				// Dispatches on the row id reported by HomeListAdapter, not on the row position.
				selectHomeMenu((int) id);
			}
		});

		mAdapter.notifyDataSetChanged();
		NotificationUtil.setListViewHeightBasedOnItems(lv_menu);
	}

	/**
	 * Performs the action for a menu code. Codes 2 and 5 to 11 do nothing unless DEVELOPER_MODE is
	 * set, and unknown codes are only logged.
	 */
	public void selectHomeMenu(int id) {
		SLog.d(TAG, "selectHomeMenu  " + id);
		
		Intent intent = new Intent();

		switch ( id ) {
		case 0: // S Health
			// Check install/enable S Health
			mSCharmManager.updateInstalledAppList();
			if(mSCharmManager.isSHealthInstalled()) {
				SLog.d(TAG , "Click [S Health] Button >> S Health is installed");
				try {
					if(mSCharmManager.isSHealthSupportedVersion()) {
						SLog.d(TAG , "Supported version");
						if(mSCharmManager.isNeedUpdateSHealth()) {
							SLog.d(TAG , "Need Update SHealth");
							intent = new Intent(getActivity(), DialogActivity.class);
							intent.putExtra("Dialog", 10);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						} else {
							// Before launching the health app, initializes one of two sync
							// singletons by its version code: 6000000 or higher uses
							// HealthConnectivityManager, anything lower uses SHealthSyncManager.
							if(mSCharmManager.getSHealthVeresionCode() >= 6000000) {
								HealthConnectivityManager.getInstance(mContext);
							} else {
								SHealthSyncManager.getInstance(mContext);
							}

							// Launch S Health
							ComponentName sHealthComponent = mSCharmManager.getSHealthComponent();
							SLog.d(TAG, "component name - " + sHealthComponent);

							// Falls back to a fixed component when the manager supplies none.
							if(sHealthComponent == null) {
								sHealthComponent = new ComponentName("com.sec.android.app.shealth"
										, "com.samsung.android.app.shealth.home.HomeMainActivity");
							}

							intent.setAction(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setComponent(sHealthComponent);
							startActivity(intent);
						} // end of else
					} else {
						SLog.d(TAG , "No supported version");
						intent = new Intent(getActivity(), DialogActivity.class);
						intent.putExtra("Dialog", 10);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
				} catch (ActivityNotFoundException e) {
					SLog.d(TAG , "S Health is disabled");
					intent = new Intent(getActivity(), DialogActivity.class);
					intent.putExtra("Dialog", 11);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			} else {
				SLog.d(TAG , "Click [S Health] Button >> S Health is not installed");
				// When the app is not installed, dialog 9 is shown; unsupported or outdated
				// versions get dialog 10 above.
				intent = new Intent(getActivity(), DialogActivity.class);
				intent.putExtra("Dialog", 9);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			break;
		case 1: // LED notifications
			SLog.p(TAG, "Click [LED Notifications] Button");
			((SCharmMain) getActivity()).callFragment(4);

			break;

		case 3: // About
			SLog.p(TAG, "Click [About Samsung Smart Charm] Button");
			((SCharmMain) getActivity()).callFragment(7);

			break;

		case 4: // User manual
			// Opens the manual address in the app that handles ACTION_VIEW for it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samsung.com/m-manual/mod/EI-AN920")));

			break;

		case 2: // Smart lock
			if(Defines.DEVELOPER_MODE) {
				SLog.p(TAG, "Click [HOME_MENU_SMART_LOCK] Button");
				((SCharmMain) getActivity()).callFragment(6);
			}
			
			break;
			
		case 5: // Reset all
			if(Defines.DEVELOPER_MODE) {
				// Asks for confirmation before wiping every preference file; only Yes calls
				// clearSharedPreferences.
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage("Clear All Data ?")
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								clearSharedPreferences(mContext);
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				AlertDialog dialog = builder.create();
				dialog.show();
			}

			break;

		case 6: // Operation test
			if(Defines.DEVELOPER_MODE) {
				SLog.p(TAG, "Click [HOME_MENU_OPERATION] Button");
				((SCharmMain) getActivity()).callFragment(9);
			}

			break;

		case 7: // FOTA down-grade
			if(Defines.DEVELOPER_MODE) {
				SLog.p(TAG, "Click [HOME_MENU_FOTA_DOWN] Button");
				// Without a connection the item does nothing.
				if(mSCharmManager.getConnectionStatus() != BluetoothGatt.STATE_CONNECTED)
					break;

				BluetoothDevice device = mSCharmManager.getMyDevice();
				Intent i = new Intent(getActivity(), FotaActivity.class);
				// Passes the current device with upgrade false and no image path, unlike the FOTA
				// select flow, which adds one.
				i.putExtra("device", device);
				i.putExtra("upgrade", false);
				startActivity(i);
			}
			break;

		case 8: // S Health debug
			if(Defines.DEVELOPER_MODE) {
				((SCharmMain) getActivity()).callFragment(10);
			}
			
			break;
			
		case 9: // Reset pedometer
			if(Defines.DEVELOPER_MODE && Defines.STEP_ALL_TEST) {
				// Stops the pedometer, then after 3 seconds re-sends the saved profile, each value
				// defaulting to 0. Setting resetProfile lets the later 132 and 143/4 replies
				// finish the reset and refresh the total.
				mSCharmManager.stopPedometer();
				resetProfile = false;
				Toast.makeText(mContext, "3\ucd08 \ud6c4\uc5d0 pedo \uc2dc\uc791 \ud569\ub2c8\ub2e4.", Toast.LENGTH_LONG).show();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						int height = SharedPreferencesUtil.loadProfileHeight(mContext, 0);
						int weight = SharedPreferencesUtil.loadProfileWeight(mContext, 0);
						int gender = SharedPreferencesUtil.loadProfileGender(mContext, 0);

						SCharmManager.getInstance(mContext).setUserProfile(height, weight, gender);
						resetProfile = true;
					}
				}, 3000);
			}

			break;

		case 10: // Get all steps
			if(Defines.DEVELOPER_MODE&&Defines.STEP_ALL_TEST) {
				Toast.makeText(mContext, "Wait for updating total step!!", Toast.LENGTH_LONG).show();
				// Requests the total step count right away; resetProfile makes the answer update
				// the label and show a toast.
				mSCharmManager.requestGeneralCMD(4, 0);
				resetProfile = true;
			}

			break;

		case 11: // FOTA select
			if(Defines.DEVELOPER_MODE) {
				selectDBDialog();
			}

			break;

		default:
			SLog.c(TAG, "Click [Unknown] button");

			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_connect:
			// Only the disconnected state starts a connection, and only after the location
			// permission is confirmed; status 5 cancels, and any other status is only logged.
			if(mSCharmManager.getConnectionStatus() == BluetoothGatt.STATE_DISCONNECTED) {
				SLog.p(TAG, "onClick - connect");
				// Above API 28 the activity makes the request, and the result returns through
				// onRequestPermissionsResult or onActivityResult. At 28 and below PermissionLib
				// makes it and its callback calls connectDevice.
				if (Build.VERSION.SDK_INT > 28) {
					if (((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)) {
						((SCharmMain) getActivity()).requestPermissions(LOCATION_PERMISSIONS, "key_location_permissions");
					} else {
						connectDevice(true);
					}
				} else {
					if (mPermissionLib != null && mPermissionLib.isPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)) {
						mPermissionLib.requestPermissions(
								0,
								true,
								getResources().getString(R.string.app_name), Manifest.permission.ACCESS_FINE_LOCATION);
					} else {
						connectDevice(true);
					}
				}
			} else if(mSCharmManager.getConnectionStatus() == 5){
				SLog.p(TAG, "onClick - cancel");
				mSCharmManager.disconnectDevice(true);
			} else {
				SLog.c(TAG, "Undefined button error");
			}
			break;
		}

	}

	/**
	 * Each caller passes true; the activity carries out the reconnect.
	 */
	private void connectDevice(boolean isReconnect) {
		((SCharmMain) getActivity()).ReconnectDevice(isReconnect);
	}

	@Override
	public void onDestroyView() {
		SLog.p(TAG, "onDestroyView");
		// Pending messages are removed and the listeners unregistered before the manager is
		// nulled; the pedometer stream handler is removed only when it exists.
		mHandler.removeCallbacksAndMessages(null);
		mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);
		mSCharmManager.removeEventHandlerToManager(mBatteryLevelEventHandler);
		mSCharmManager.removeEventHandlerToManager(mReceiveDataEventHandler);
		if(mPedoStreamEventHandler != null)
			mSCharmManager.removeEventHandlerToManager(mPedoStreamEventHandler);

		mSCharmManager = null;

		super.onDestroyView();
	}
	
	@Override
	public void onPause() {
		SLog.p(TAG, "onPause");
		super.onPause();
	}

	/**
	 * Clears and then deletes every file in the app's shared_prefs directory, found next to the
	 * files directory, and does nothing unless DEVELOPER_MODE is set. A missing or unreadable
	 * directory logs and returns; an empty one returns silently.
	 */
	public void clearSharedPreferences(Context context) {
		if(Defines.DEVELOPER_MODE) {
			File dir = new File(context.getFilesDir().getParent() + "/shared_prefs/");
			String[] children = dir.list();
			if (children == null) {
				SLog.c(TAG, "File is null");
				return;
			}
			if ((children != null) && (children.length <= 0)) {
				return;
			}
			if ((children != null) && (children.length > 0)) {
				// clear each of the prefrances
				for (int i = 0; i < children.length; i++) {
					// Turns a file name into a preference name, so settings.xml becomes settings.
					String preferanceToClean = children[i].replace(".xml", "");
					// Clearing through the API also empties the in-memory copy the process holds,
					// which deleting the file alone would leave in place.
					context.getSharedPreferences(preferanceToClean, Context.MODE_PRIVATE).edit().clear().commit();
				}

				try {
					// Waits 1.5 seconds on the calling thread before the files are deleted.
					Thread.sleep(1500);
				} catch (InterruptedException e1) {
				}

				// delete the files
				for (int i = 0; i < children.length; i++) {
					new File(dir, children[i]).delete();
				}


				// With a manager present, the device is disconnected and the activity finishes
				// after a 1-second pause; without one the activity stays open.
				if (mSCharmManager != null) {
					mSCharmManager.disconnectDevice(false);

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					((SCharmMain) getActivity()).finish();
				}
			} else {
				SLog.c(TAG, "SharedPreferences files are null");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Below API 23, or when the request was cancelled and the arrays are empty, nothing is
		// done.
		if (Build.VERSION.SDK_INT < 23 || permissions.length <= 0) {
			return;
		}

		SLog.p(TAG, "onRequestPermissionsResult - " + requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Above API 28 the grant is re-read from the activity rather than from grantResults; lower
		// levels forward to PermissionLib, whose callback connects.
		if (Build.VERSION.SDK_INT > 28) {
			if (!((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)) {
				SLog.p(TAG, "onRequestPermissionsResult - granted");
				connectDevice(true);
			}
		} else {
			if (mPermissionLib != null) {
				mPermissionLib.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 16 re-checks the location permission on return and connects if it is
		// granted; code 255 is forwarded to PermissionLib.
		if (requestCode == 16) {
			if (!((SCharmMain) getActivity()).isPermissionDenied(LOCATION_PERMISSIONS)) {
				SLog.p(TAG, "onActivityResult - granted");
				connectDevice(true);
			}
		} else if (requestCode == 255) {
			if (mPermissionLib != null) {
				mPermissionLib.onActivityResult(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Lists readable, non-hidden files ending in .img in the Download folder of external storage
	 * and offers them in a dialog; picking one launches FotaActivity with that file's path.
	 */
	private void selectDBDialog() {
		String path = Environment.getExternalStorageDirectory().toString() + "/Download/";
		ArrayList<String> items = new ArrayList<String>();
		ArrayList<String> paths = new ArrayList<String>();
		File f = new File(path);
		File[] files = f.listFiles();
		// listFiles returns null when the folder is missing or cannot be read; this case and an
		// empty match list show the same toast.
		if(files == null) {
			Toast.makeText(mContext, "Please add FW image into Download folder on Device", Toast.LENGTH_LONG).show();
			return;
		}

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			if (!file.isHidden() && file.canRead()) {

				if(file.getName().endsWith(".img")) {
					// paths and items are filled together, so the index of a dialog choice picks
					// the matching file in paths.
					paths.add(file.getPath());
					items.add(file.getName());
				}

			}
		}

		if(items.size() == 0) {
			Toast.makeText(mContext, "Please add FW image into Download folder on Device", Toast.LENGTH_LONG).show();
			return;
		}

		final ArrayAdapter<String> itemList = new ArrayAdapter<String>(getActivity(), R.layout.fota_select_layout, R.id.text_view, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text_view = (TextView) view.findViewById(R.id.text_view);
				// Sets each row's text size to 19 in dip units.
				text_view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
				return view;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Select FW Imange");
		builder.setAdapter(itemList, null);

		builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				final File file = new File(paths.get(i));
				try {
					final Handler handler = new Handler();
					// The launch is posted to run after the click handler returns, and it
					// re-checks the connection then; if the device is disconnected, nothing is
					// launched and no message is shown.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(mSCharmManager.getConnectionStatus() != BluetoothGatt.STATE_CONNECTED)
								return;

							BluetoothDevice device = mSCharmManager.getMyDevice();
							Intent i = new Intent(getActivity(), FotaActivity.class);
							i.putExtra("device", device);
							i.putExtra("upgrade", false);
							i.putExtra("select", file.getAbsolutePath()); // FOTA image file path
							startActivity(i);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}

				dialogInterface.dismiss();

			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
}
