/*
 * Shows one modal dialog chosen by the integer "Dialog" extra of the launching intent, and reports
 * the user's answer through setResult before finishing. onCreate builds that dialog and then
 * registers a ConnectionEventHandler whose listener forwards each connection status to
 * mConnectionHandler as a message. As a result, status changes and the pattern dialog's own
 * buttons all end in one handleMessage switch. For the pattern dialog, a random index picks one of
 * three LED patterns sent through SCharmManager, and the user must tap the matching button; the
 * index, the three buttons and the dialog are fields shared by the sender, the click handlers and
 * the handler. The location and permission dialogs re-check system state when the user comes back
 * and finish once nothing is left to ask for, and onDestroy dismisses dialogs, unregisters the
 * handler and drops pending pattern messages.
 */
package com.samsung.android.app.scharm.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.manager.SCharmBleScanner;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.LedData;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Implements View.OnClickListener only for the three colour buttons of the pattern dialog. Every
 * other button in this activity gets its own anonymous listener.
 */
public class DialogActivity extends Activity implements View.OnClickListener{

	/**
	 * Used as the log tag and also as the name passed to the ConnectionEventHandler created in
	 * onCreate.
	 */
	static final String TAG = "DialogActivity";

	/**
	 * Holds -1 only until onCreate reads the intent. The intent default there is 0, so an intent
	 * without the "Dialog" extra shows the pattern dialog.
	 */
	private int mDialogType = -1;

	/**
	 * The single AlertDialog shown for every type except 0 and 12. Each builder method overwrites
	 * it, and onDestroy dismisses whatever it still holds.
	 */
	private AlertDialog alert = null;

	/**
	 * Kept apart from alert so the pattern flow can reuse its views. showConnectionPatternDialog
	 * builds it only while it is null, and each outcome message 104 to 107 sets it back to null.
	 */
	private AlertDialog mPreConnectionPatternDialog;

	/**
	 * Index 0, 1 or 2 of the LED pattern last sent, or -1 before sendConnectionPattern has run.
	 * With -1 the Connect listener's switch matches no case, so any selection counts as a
	 * mismatch.
	 */
	private int mRandomColor=-1;

	/**
	 * Spinner used only by connecting (type 12). It is created once and reused if connecting runs
	 * again.
	 */
	private ProgressDialog mProgressDialog = null;

	private TextView dialog_body;

	private SCharmManager mSCharmManager;

	private ConnectionEventHandler mConnectionEventHandler;

	private ConnectionEventHandler.ConnectionEventListener mConnectionEventListener;

	/**
	 * Formatted once in onCreate and shared as the title of dialog types 2, 5, 6 and 7.
	 */
	private String updateTitleTxt;

	/**
	 * Set by requestLocationDialog so that onResume, after the user returns from location
	 * settings, can start scanning and finish once location is on.
	 */
	private boolean  mIsRequestLocation = false;

	/**
	 * Set only when showPermissionsSettingDialog actually shows its dialog. It gates the
	 * permission re-check in onResume, which would otherwise iterate a null mPermissions.
	 */
	private boolean mIsShowRequestPermissionDialog = false;

	private PermissionsListAdapter mAdapter;

	/**
	 * Permission names from the "permissions" extra. After each re-check it is narrowed to the
	 * ones still not granted.
	 */
	private String[] mPermissions;

	/**
	 * Colour choices for indices 0, 1 and 2, in the same order as the values stored in
	 * mRandomColor.
	 */
	private ImageButton mPattern_First_btn;
	private ImageButton mPattern_Second_btn;
	private ImageButton mPattern_Third_btn;

	private TextView mPattern_Connect_btn;
	private TextView mPattern_Title_txt;

	/**
	 * Message code that only finishes the activity. Its value is distinct from the status and
	 * pattern-outcome codes handled below.
	 */
	static final int HANDLE_FINISH_DIALOG = 153;

	/**
	 * Most recently created instance, returned by Instance(). onDestroy does not reset it.
	 */
	private static DialogActivity sSelf;

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the activity, the
	 * main thread, so handleMessage runs there. Its codes mix connection statuses forwarded by the
	 * listener (0, 2, 5), pattern outcomes 104 to 107 and HANDLE_FINISH_DIALOG.
	 */
	Handler mConnectionHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			SLog.p(TAG, "mConnectionHandler  msg.what = " + msg.what);
            switch (msg.what) {
            case 2:
            	// Status 2 closes only the reconnect dialog (type 1), with RESULT_FIRST_USER, the
            	// same result reconnectDialog presets. The isShowing check keeps a second delivery
            	// from finishing again.
            	if(mDialogType == 1){
                    if (alert != null && alert.isShowing()) {
                        alert.dismiss();
                        setResult(RESULT_FIRST_USER);
                        finish();
                    }
            	}
                break;
            // Only the pattern (0), update (2) and try-later (5) dialogs react to a disconnect;
            // the others, such as the reconnect and Bluetooth-on dialogs, stay open with their
            // own result. RESULT_CANCELED is set first and may then be overwritten. When
            // bluetoothInitialize fails, type 0 reports RESULT_FIRST_USER and type 5 returns
            // early, keeping its dialog open. Type 2 finishes in every case, so it can reach finish
            // twice.
            case 0:
    			if (mDialogType != 0 && mDialogType != 2 && mDialogType != 5) {
    				break;
    			}
    			setResult(RESULT_CANCELED);

    			if (!mSCharmManager.bluetoothInitialize()) {
    				if(mDialogType == 0){
    					setResult(RESULT_FIRST_USER);
    				}
    				if (mDialogType == 5) {
    					return;
    				}
    				finish();
    			}

    			if(mDialogType == 2){
    				setResult(RESULT_FIRST_USER);
    				finish();
    			}
                break;
            case HANDLE_FINISH_DIALOG:
                finish();
                break;
			case 104: // selected color matches the pattern
				// Removing a pending 106 first keeps a queued cancel from overwriting RESULT_OK.
				// The later removal of 107 keeps the timeout from firing after the match.
				mConnectionHandler.removeMessages(106);
				if (mPreConnectionPatternDialog != null && mPreConnectionPatternDialog.isShowing()) {
					mPreConnectionPatternDialog.dismiss();
				}
				mConnectionHandler.removeMessages(107);
				mPreConnectionPatternDialog = null;
				setResult(RESULT_OK);
				// Turns the LED off and also removes a still-pending mSendConnectionPattern, so no
				// pattern is sent after a result has been chosen.
				sendOFFPattern();
				finish();
				break;
			case 105: // selected color does not match the pattern
				if (mPreConnectionPatternDialog != null && mPreConnectionPatternDialog.isShowing()) {
					mPreConnectionPatternDialog.dismiss();
				}
				mConnectionHandler.removeMessages(107);
				mPreConnectionPatternDialog = null;
				// A wrong pick disconnects the device before RESULT_CANCELED is reported, whereas
				// a match keeps the connection.
				mSCharmManager.disconnectDevice(false);
				setResult(RESULT_CANCELED);
				sendOFFPattern();
				finish();
				break;
			case 106: // pattern dialog cancelled
				if (mPreConnectionPatternDialog != null && mPreConnectionPatternDialog.isShowing()) {
					mPreConnectionPatternDialog.dismiss();
				}
				mConnectionHandler.removeMessages(107);
				mPreConnectionPatternDialog = null;
				mSCharmManager.disconnectDevice(false);
				// RESULT_FIRST_USER lets the caller tell a user cancel apart from a wrong colour,
				// which reports RESULT_CANCELED.
				setResult(RESULT_FIRST_USER);
				sendOFFPattern();
				finish();
				break;
			case 107: // pattern dialog timed out
				if (mPreConnectionPatternDialog != null && mPreConnectionPatternDialog.isShowing()) {
					mPreConnectionPatternDialog.dismiss();
				}
				// No removeMessages(107) is needed here because this message is the timeout
				// itself.
				mPreConnectionPatternDialog = null;
				mSCharmManager.disconnectDevice(false);
				// Result code 30 marks a timeout. It is distinct from RESULT_OK (match),
				// RESULT_CANCELED (mismatch) and RESULT_FIRST_USER (cancel), so the caller can
				// tell all four outcomes apart.
				setResult(30);
				sendOFFPattern();
				finish();
				break;
			case 5:
				// Handled the same way as status 2: only a showing reconnect dialog closes, with
				// RESULT_FIRST_USER.
				if (mDialogType == 1) {
					if(alert != null && alert.isShowing()){
						alert.dismiss();
						setResult(RESULT_FIRST_USER);
						finish();
					}
				}
				break;
            default:
            	break;
            }
		}
	};

	/**
	 * Returns the last created activity, so other code can reach it, for example to call
	 * getDialogType or dismissDialog. It returns null before any onCreate has run.
	 */
	public static DialogActivity Instance() {
		return sSelf;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before any dialog is built, so Instance() already points at this activity while
		// the dialog is showing.
		sSelf = this;

		// requestWindowFeature must run before setContentView, otherwise the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		mSCharmManager = SCharmManager.getInstance(this);
		setContentView(R.layout.dialog_activity_main);

		// The firmware-update title takes the app name as its only format argument.
		updateTitleTxt = String.format(getResources().getString(R.string.fota_noti_title), 
				getResources().getString(R.string.samsung_charm));

		Intent intent = getIntent();
		// A missing extra yields 0, which selects the connection-pattern dialog.
		this.mDialogType = intent.getIntExtra("Dialog", 0);
    	SLog.p(TAG, "onCreate  mDialogType = " + mDialogType);


		if(alert!=null){
			SLog.p(TAG, "onCreate  alert != null");
			alert.dismiss();
			alert = null;
		}

    	if(mProgressDialog != null){
    		SLog.p(TAG, "onCreate  mProgressDialog != null");
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}

		// Type 17 and any value not listed match no case, so no dialog is shown, yet the activity
		// still registers for connection events below.
		switch (this.mDialogType) {
		case 0:
			this.showConnectionPattern();
			break;
		case 1:
			reconnectDialog();
			break;
		case 2:
			okButtonDialog(updateTitleTxt, String.format(
					getResources().getString(R.string.dialog_updateFW_body), 
					getResources().getString(R.string.samsung_charm)));
			break;
		case 3: 
			okButtonDialog(getString(R.string.dialog_updateFW_error_battery_title), 
					String.format(getResources().getString(R.string.dialog_updateFW_error_phone_battery_body), 
							getResources().getString(R.string.samsung_charm), 15));
			break;
		case 4:
			okButtonDialog(getString(R.string.dialog_updateFW_error_battery_title), 
					String.format(getResources().getString(R.string.dialog_updateFW_error_charm_battery_body), 
							getResources().getString(R.string.samsung_charm), getResources().getString(R.string.samsung_charm)));
			break;
		case 5:
			okButtonDialog(updateTitleTxt, String.format(getResources().getString(R.string.dialog_updateFW_error_charm_try_later_body), 
					getResources().getString(R.string.samsung_charm)));
			break;
		case 6:
			okcancelButtonDialog(updateTitleTxt, String.format(getResources().getString(R.string.dialog_updateFW_error_charm_try_again_body), 
					getResources().getString(R.string.samsung_charm)));
			break;
		case 7:
			okButtonDialog(updateTitleTxt, String.format(getResources().getString(R.string.dialog_updateFW_error_charm_fail_body),
					getResources().getString(R.string.samsung_charm)));
			break;
        case 8://BT off
        	// OK returns RESULT_OK and Cancel returns RESULT_CANCELED. The caller decides what to
        	// do with the Bluetooth state.
        	okcancelButtonDialog(getString(R.string.bt_on_dialog_header), getString(R.string.bt_on_dialog_body));
            break;
        case 9:
        	String appNameSHealth = String.format(getResources().getString(
        			R.string.home_dialog_message),
        			getResources().getString(R.string.home_list_item_s_health));
        	downloadDialog(getString(R.string.home_dialog_title), appNameSHealth);
			break;
        case 10:
        	updateDialog(getString(R.string.home_dialog_update_title), getString(R.string.home_dialog_update_message));
			break;
        case 11:
        	noAvailableDialog();
			break;
        case 12:
        	connecting();
			break;
        case 13:
        	showOpenSourceDialog();
        	break;
        case 14:
        	showTermsAndConditions();
        	break;
        case 15:
        	okButtonDialog("Pedo Error !!", "Please get a log & send log\nto dev.user *^^* ");
        	break;
        case 16:
        	// getStringArrayExtra returns null when the extra is absent. In that case
        	// showPermissionsSettingDialog only logs and no dialog appears.
        	mPermissions = intent.getStringArrayExtra("permissions");
        	showPermissionsSettingDialog();
        	break;
        case 18:
        	requestLocationDialog();
        	break;
        case 19:
        	String appName = getResources().getString(R.string.samsung_charm);
			// The same resource is formatted twice: once with the markers "_1_" and "_2_" to
			// locate the link text, and once with empty strings to get the text actually shown.
			String dialogTitle = String.format(
					getResources().getString(R.string.dialog_show_notification_EOS),
					appName, appName, "_1_", "_2_");

			// Worked example: a marked text "ab_1_cd_2_" gives startIndex 2 and endIndex 7. The
			// shown text is "abcd", so the span runs from 2 to 7 - 3 = 4 and covers "cd".
			int startIndex = dialogTitle.indexOf("_1_");
			int endIndex = dialogTitle.indexOf("_2_");

			String originalDialogTitle = String.format(
					getResources().getString(R.string.dialog_show_notification_EOS),
					appName, appName, "", "");

			// If the resource lacks a marker, indexOf returns -1 and setSpan throws for the bad
			// range. The catch then shows the same text without a link.
			try {
				SpannableString ss = new SpannableString(originalDialogTitle);
				ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View textView) {
						String url = "http://help.vendor.example";
						Uri webpage = Uri.parse(url);
						// Opens the help page in whichever app handles ACTION_VIEW for a web
						// address.
						Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
						startActivity(intent);
					}
				};

				// the end index is shifted back by the length of the removed "_1_" marker
				ss.setSpan(clickableSpan, startIndex, (endIndex - 3), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				showSpannableDialog(ss);
			} catch(Exception e) {
				showSpannableExceptionDialog(originalDialogTitle);
			}

			break;
        default:
        	break;
        }
    	
		// Registration comes after the dialog is shown, so status changes reach mConnectionHandler
		// only from this point on. onDestroy removes the handler again.
		mConnectionEventHandler = new ConnectionEventHandler(TAG);
        mConnectionEventListener = new ConnectionEventHandler.ConnectionEventListener() {

            @Override
            public void onConnectionStatusChanged(int status) {
            	 SLog.p(TAG, "OnStatusChanged  status = " + status);
                    // Statuses are posted instead of handled inline, so all dialog and result work
                    // runs in order on the main thread's queue.
                    mConnectionHandler.sendEmptyMessage(status);
            }
        };
        
		mSCharmManager.addEventHandlerToManager(
				mConnectionEventHandler, mConnectionEventListener);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume also runs right after onCreate. If location is already on at that moment, the
		// activity starts a BLE scan and finishes at once, without waiting for the user.
		if(mIsRequestLocation){
			if(isLocationServiceEnabled()){
				SCharmBleScanner.getInstance(this).startBleScan(false);
				finish();
			}
		}

		if(mIsShowRequestPermissionDialog){
			// Below API 23 there is no runtime check, so the dialog stays until the user taps a
			// button. On API 23 and above the list shrinks to the permissions still denied, and
			// the activity finishes when none are left.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				List<String> temp = new ArrayList<>();

				// onActivityResult runs the same re-check for request 16, so returning from
				// settings can run it twice. The second pass only finds the already-narrowed list
				// again.
				for(String permission : mPermissions){
					if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
						temp.add(permission);
					}
				}

				if(temp.size() > 0){
					String[] permissions = new String[temp.size()];
					temp.toArray(permissions);
					// The narrowed array replaces mPermissions, so the next re-check only examines
					// what was still missing.
					mPermissions = permissions.clone();
					mAdapter.setPermissions(permissions);
					mAdapter.notifyDataSetChanged();
				}else{
					finish();
				}
			}
		}
	}

	/**
	 * Only the GPS provider is consulted, so location available through the network provider alone
	 * counts as off here. Any exception from the lookup leaves the result false.
	 */
	public boolean isLocationServiceEnabled(){
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);


		boolean gpsEnabled = false;

		try {
			gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		} catch (Exception ex) {
			// treated as disabled
		}

		return gpsEnabled;
	}

	/**
	 * The button opens the system location settings without closing the dialog. The flag set first
	 * lets onResume finish the activity when the user returns with location on.
	 */
	private void requestLocationDialog(){
		mIsRequestLocation = true;

		String title = getResources().getString(R.string.turn_on_location_title);
		String body = getResources().getString(R.string.turn_on_location_body);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_ok_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);

		title_text.setText(title);
		body_text.setText(body);
		ok_button.setText(getString(R.string.m_permit_settings));

		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SLog.p(TAG, "Click UPDATE Button");
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
    	// Whatever dismisses the dialog, including onDestroy, the scanner is told its dialog is
    	// gone and the activity finishes.
    	alert.setOnDismissListener( new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
        		SCharmBleScanner.getInstance(getApplicationContext()).dismissDialog();
                finish();
            }
        });
    	alert.show();
	}
	
	public int getDialogType(){
		SLog.p(TAG, "getDialogType = " + mDialogType);
		return mDialogType;
	}


	/**
	 * Sets RESULT_OK at once because the spinner has no buttons and cannot be cancelled. It stays
	 * up until something else finishes the activity, such as dismissDialog called through
	 * Instance().
	 */
	public void connecting(){
		setResult(RESULT_OK);
		if (mProgressDialog == null){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.btn_connecting));
			mProgressDialog.setCancelable(false);
			mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		mProgressDialog.show();
	}

	/**
	 * Used only by type 19. LinkMovementMethod is what makes the ClickableSpan react to taps;
	 * without it the link would be drawn but inert.
	 */
	public void showSpannableDialog(SpannableString mspannable){
		String title = getResources().getString(R.string.title_body_notice);
		String posButton = getResources().getString(R.string.dialog_postivie_button_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_ok_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);

		title_text.setText(title);
		body_text.setText(mspannable);
		ok_button.setText(posButton);
		body_text.setMovementMethod(LinkMovementMethod.getInstance());

		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});	

		alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Fallback for type 19 when the span cannot be applied: the same notice text with no link.
	 */
	public void showSpannableExceptionDialog(String message){
		String title = getResources().getString(R.string.title_body_notice);
		String posButton = getResources().getString(R.string.dialog_postivie_button_text);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_ok_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);

		title_text.setText(title);
		body_text.setText(message);
		ok_button.setText(posButton);

		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});	

		alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	public void okButtonDialog(String title, String body) {
		// RESULT_OK is preset, so it stands even if the activity ends without a button press. The
		// connection handler may still overwrite it for types 2 and 5.
		setResult(RESULT_OK);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_ok_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);

		title_text.setText(title);
		body_text.setText(body);

		// The OK label comes from the layout, since this variant never sets the button text.
		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});	

		alert = builder.create();
		// Not cancelable, so the back key cannot close the dialog. Only the button, or the
		// activity finishing, ends it.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();  
	}

	public void okcancelButtonDialog(String title, String body) {
		// No result is preset, so until a button is pressed the activity keeps its default result,
		// RESULT_CANCELED.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_ok_cancel_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);
		TextView cancel_button = (TextView) view.findViewById(R.id.dialog_cancel_button);

		title_text.setText(title);		
		body_text.setText(body);	

		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});


		alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	/**
	 * Shows no buttons and stays cancelable, so the back key closes it. The dismiss listener then
	 * clears alert and finishes.
	 */
	private void noAvailableDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_no_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);

		title_text.setText(R.string.home_dialog_no_application_available_title);
		body_text.setText(R.string.home_dialog_no_application_available_message);
		alert = builder.create();
    	alert.setOnDismissListener( new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                alert = null;
                finish();
            }
        });
		alert.show();
	}

	/**
	 * Both buttons only dismiss the dialog, and the dismiss listener does the finishing. A button
	 * or the back key therefore ends the activity the same way, and no result is ever set.
	 */
	private void updateDialog(String title, String body) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_ok_cancel_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);
		TextView cancel_button = (TextView) view.findViewById(R.id.dialog_cancel_button);

		title_text.setText(title);
		body_text.setText(body);

		cancel_button.setText(getString(R.string.dialog_negative_button_text));
		ok_button.setText(getString(R.string.home_dialog_update_positive_button_text));

		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SLog.p(TAG, "Click UPDATE Button");
				// alert is read when the click happens, after create below has assigned it.
				// Dismissing first makes the activity finish while the store opens in its own
				// task.
				alert.dismiss();
				connectToAppStore();
			}
		});
		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SLog.p(TAG, "Click CANCEL Button");
				alert.dismiss();
			}
		});
		alert = builder.create();
    	alert.setOnDismissListener( new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
		alert.show();
	}

	private void downloadDialog(String title, String body) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_ok_cancel_button, null);
		builder.setView(view);

		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);
		TextView cancel_button = (TextView) view.findViewById(R.id.dialog_cancel_button);

		title_text.setText(title);
		body_text.setText(body);

		cancel_button.setText(getString(R.string.dialog_negative_button_text));
		ok_button.setText(getString(R.string.home_dialog_positive_button_text));

		ok_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SLog.p(TAG, "Click DOWNLOAD Button");
				alert.dismiss();
				connectToAppStore();
			}
		});
		cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SLog.p(TAG, "Click CANCEL Button");
				alert.dismiss();
			}
		});
		alert = builder.create();
    	alert.setOnDismissListener( new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
		alert.show();
	}

	/**
	 * Asks SCharmManager for the installed store package and opens the details page of the same
	 * target app in that store. A null name only logs, and nothing is opened.
	 */
	private void connectToAppStore() {
		String name = mSCharmManager.getAppStorePackageName();
		if (name == null) {
			SLog.c(TAG, "Available app store is not installed");
		} else {
			try {
				if (name.equals("com.sec.android.app.samsungapps")) {
					//   Galaxy Apps
					SLog.p(TAG, "Available app store is Galaxy App Store");
					Intent intent = new Intent();
					intent.setClassName("com.sec.android.app.samsungapps",
							"com.sec.android.app.samsungapps.Main");
					intent.putExtra("directcall", true);
					intent.putExtra("CallerType", 1);
					intent.putExtra("GUID", "com.sec.android.app.shealth");
					intent.putExtra("type", "cover");
					// FLAG_ACTIVITY_NEW_TASK starts the store in its own task, so it survives this
					// activity finishing right after.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					startActivity(intent);
				} else if (name.equals("com.android.vending")) {
					//   Google Play store
					SLog.p(TAG, "Available app store is Google play store");
					Intent intent = new Intent();
					intent.setData(Uri.parse("market://details?id=com.sec.android.app.shealth"));
					intent.setPackage("com.android.vending");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					startActivity(intent);
				} else if (name.equals("com.qihoo.appstore")) {
					//   360 Market
					SLog.p(TAG, "Available app store is 360 store");
					Intent intent = new Intent();
					intent.setData(Uri.parse("market://details?id=com.sec.android.app.shealth"));
					intent.setPackage("com.qihoo.appstore");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					startActivity(intent);
				} else if (name.equals("com.baidu.appsearch")) {
					//   Baidu app search
					SLog.p(TAG, "Available app store is baidu");
					Intent intent = new Intent();
					intent.setData(Uri.parse("market://details?id=com.sec.android.app.shealth"));
					intent.setPackage("com.baidu.appsearch");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					startActivity(intent);
				} else if (name.equals("com.tencent.android.qqdownloader")) {
					//   Tencent App search
					SLog.p(TAG, "Available app store is QQ");
					Intent intent = new Intent();
					intent.setData(Uri.parse("market://details?id=com.sec.android.app.shealth"));
					intent.setPackage("com.tencent.android.qqdownloader");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					startActivity(intent);
				} else {
					SLog.c(TAG, "Undefines package");
				}
			} catch (ActivityNotFoundException err) {
				err.printStackTrace();
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.sec.android.app.shealth"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
	}

	public void reconnectDialog() {
		// RESULT_FIRST_USER is preset and is also what statuses 2 and 5 set when they close this
		// dialog, so an external close reads the same as no answer. OK and Cancel replace it.
		setResult(RESULT_FIRST_USER);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_reconnect, null);
		builder.setView(view);

		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);
		TextView cancel_button = (TextView) view.findViewById(R.id.dialog_cancel_button); 

		body_text.setText(R.string.dialog_reconnect_body);
    	ok_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	setResult(RESULT_OK);
            	finish();
            }
        });
    	cancel_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();

			}
		});
    	
    	alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
    }
	
	/**
	 * Shares the dialog_open_source layout with showTermsAndConditions; only the title and body
	 * differ.
	 */
	private void showOpenSourceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_open_source, null);
		builder.setView(view);
		
		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);
		
		title_text.setText(R.string.aboutsamsungcharm_open_source_licenses);
		body_text.setText(R.string.setting_opensoucelicencesdec);
		ok_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}
	
	private void showTermsAndConditions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_open_source, null);
		builder.setView(view);
		
		TextView title_text = (TextView) view.findViewById(R.id.dialog_title);
		TextView body_text = (TextView) view.findViewById(R.id.dialog_body);
		TextView ok_button = (TextView) view.findViewById(R.id.dialog_ok_button);

		title_text.setText(R.string.aboutsamsungcharm_terms_and_conditions);
		// The body is the EULA text supplied by SCharmManager instead of a string resource.
		body_text.setText(mSCharmManager.getEulaMessage());
		ok_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}

	private void showConnectionPattern(){
		SLog.p(TAG, "showConnectionPattern");

		// The dialog is built first so that the three buttons exist before mSendConnectionPattern
		// enables them.
		showConnectionPatternDialog();	

		// The LED is turned off first and the colour pattern follows 500 ms later. The delayed
		// send is removed whenever the LED is turned off again (every outcome) and in onDestroy,
		// so it never runs after the dialog ends.
		sendOFFPattern();
		mConnectionHandler.postDelayed(mSendConnectionPattern, 500);
	}

	/**
	 * Kept as a field so sendOFFPattern and onDestroy can remove this exact callback from the
	 * handler.
	 */
	private final Runnable mSendConnectionPattern = new Runnable() {
		@Override
		public void run() {
			sendConnectionPattern();
		}
	};

	/**
	 * Builds the dialog only on the first call; later calls just clear the three selections.
	 * Either way it updates the title, shows the dialog and queues a 107 timeout.
	 */
	private void showConnectionPatternDialog(){
		SLog.p(TAG, "showConnectionPatternDialog");
		if(mPreConnectionPatternDialog == null){
			LayoutInflater inflater = getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.dialog_preconnection_pattern, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this);
			builder.setView(dialogLayout);

			mPattern_First_btn = (ImageButton) dialogLayout.findViewById(R.id.first_color_btn);
			mPattern_First_btn.setOnClickListener(this);

			mPattern_Second_btn = (ImageButton) dialogLayout.findViewById(R.id.second_color_btn);
			mPattern_Second_btn.setOnClickListener(this);

			mPattern_Third_btn = (ImageButton) dialogLayout.findViewById(R.id.third_color_btn);
			mPattern_Third_btn.setOnClickListener(this);

			mPattern_Title_txt = (TextView) dialogLayout.findViewById(R.id.dialog_title);
			dialog_body = (TextView) dialogLayout.findViewById(R.id.dialog_body);
			String body = String.format(
					getResources().getString(R.string.setup_widzard_pattern_dialog_body),
					getResources().getString(R.string.samsung_charm));
			dialog_body.setText(body);

			mPattern_Connect_btn = (TextView) dialogLayout
					.findViewById(R.id.dialog_ok_button);
			// Connect stays disabled until onClick records a colour choice, so a press always has
			// a selection to compare.
			mPattern_Connect_btn.setEnabled(false);
			mPattern_Connect_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isSelected = false;
					// the button at the index of the sent color must be selected
					switch (mRandomColor) {
					case 0 :
						isSelected = mPattern_First_btn.isSelected();
						break;

					case 1 :
						isSelected = mPattern_Second_btn.isSelected();
						break;	

					case 2 :
						isSelected = mPattern_Third_btn.isSelected();
						break;

					default : 
						break;
					}

					if (isSelected) {
						mConnectionHandler.sendEmptyMessage(104);
					} else {
						mConnectionHandler.sendEmptyMessage(105);
					}
				}
			});

			TextView cancel_button = (TextView) dialogLayout.findViewById(R.id.dialog_cancel_button);
			cancel_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mConnectionHandler.sendEmptyMessage(106);
				}
			});

			mPreConnectionPatternDialog = builder.create();
			// Not cancelable, so the back key cannot close it. It ends only through Connect,
			// Cancel or the 107 timeout.
			mPreConnectionPatternDialog.setCancelable(false);
			mPreConnectionPatternDialog.setCanceledOnTouchOutside(false);
		}else{
			mPattern_First_btn.setSelected(false);
			mPattern_Second_btn.setSelected(false);
			mPattern_Third_btn.setSelected(false);
		}

		String title =  String.format(
				getResources().getString(R.string.setup_widzard_pattern_dialog_title), 
				getResources().getString(R.string.samsung_charm));    
		// The formatted title is upper-cased using the default locale.
		mPattern_Title_txt.setText(title.toUpperCase());

		mPreConnectionPatternDialog.show();
		// time out the pattern dialog after 30 seconds
		mConnectionHandler.sendEmptyMessageDelayed(107, 30000);

	}

	/**
	 * Removes the pending delayed pattern before sending the all-zero pattern {0, 0} with priority
	 * 1. It runs once before the pattern starts and again on every outcome.
	 */
	private void sendOFFPattern(){
		SLog.p(TAG, "sendOFFPattern");
		mConnectionHandler.removeCallbacks(mSendConnectionPattern);
		LedData ledData = new LedData();
		ledData.setPriority(1);
		ledData.setTime(2);
		ledData.setRepeat(1);
		ledData.setPattern(new int[]{0, 0});

		mSCharmManager.setNotification(ledData);
	}

	/**
	 * Draws index 0, 1 or 2, stores it for the Connect check, and sends three equal entries chosen
	 * by that index. Example: randomIdx 2 sends {4, 4, 4} and makes the third button the correct
	 * answer.
	 */
	private void sendConnectionPattern(){
		LedData ledData = new LedData();
		ledData.setPriority(1);
		ledData.setTime(5);
		ledData.setRepeat(15);
		int[] tempPatternList = new int[3];
		Random rand = new Random();

		int randomIdx = rand.nextInt(3);

		SLog.p(TAG, "sendConnectionPattern   rand = " + randomIdx);

		// Stored before the pattern is sent, so by the time the buttons are enabled the Connect
		// listener compares against the current draw.
		mRandomColor = randomIdx;

		switch(randomIdx){
		case 0 :			
			tempPatternList[0] = 1;
			tempPatternList[1] = 1;
			tempPatternList[2] = 1;
			break;
		case 1 :
			tempPatternList[0] = 2;
			tempPatternList[1] = 2;
			tempPatternList[2] = 2;
			break;
		case 2 :
			tempPatternList[0] = 4;
			tempPatternList[1] = 4;
			tempPatternList[2] = 4;
			break;

		}
		// The colour buttons are enabled here, after mRandomColor is set.
		mPattern_First_btn.setEnabled(true);
		mPattern_Second_btn.setEnabled(true);
		mPattern_Third_btn.setEnabled(true);

		ledData.setPattern(tempPatternList);						

		mSCharmManager.setNotification(ledData);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_color_btn :
			mPattern_First_btn.setSelected(true);
			mPattern_Second_btn.setSelected(false);
			mPattern_Third_btn.setSelected(false);
			mPattern_Connect_btn.setEnabled(true);
			break;

		case R.id.second_color_btn :
			mPattern_First_btn.setSelected(false);
			mPattern_Second_btn.setSelected(true);
			mPattern_Third_btn.setSelected(false);
			mPattern_Connect_btn.setEnabled(true);
			break;	

		case R.id.third_color_btn :
			mPattern_First_btn.setSelected(false);
			mPattern_Second_btn.setSelected(false);
			mPattern_Third_btn.setSelected(true);
			mPattern_Connect_btn.setEnabled(true);
			break;   						

		default : 
			break;
		}
	}

	/**
	 * Lets other code close this activity, typically through Instance(), for example to end the
	 * spinner of type 12.
	 */
	public void dismissDialog() {
		SLog.p(TAG, "dismissDialog");
		this.finish();
	}

	@Override
	protected void onDestroy() {
		SLog.p(TAG, "ondestroy");

		if (alert != null) {
			alert.dismiss();
			alert = null;
		}

		if(mProgressDialog != null){
    		mProgressDialog.dismiss();
    		mProgressDialog = null;
    	}


		mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);
		mConnectionHandler.removeMessages(HANDLE_FINISH_DIALOG);
		mConnectionHandler.removeMessages(104);
		mConnectionHandler.removeMessages(105);
		mConnectionHandler.removeMessages(106);
		mConnectionHandler.removeMessages(107);
		mConnectionHandler.removeCallbacks(mSendConnectionPattern);
		super.onDestroy();
	}   

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * With a non-null list, this shows one row per missing permission plus Settings and Cancel. A
	 * null list only logs and shows nothing.
	 */
	private void showPermissionsSettingDialog(){
		if(mPermissions != null) {

			mIsShowRequestPermissionDialog = true;

			SLog.p(TAG, "showPermissionsSettingDialog : " + mPermissions.length);
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);

			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_permission_setting, null);
			TextView tv_body = (TextView)dialogView.findViewById(R.id.tv_body);
			ListView lv_permission = (ListView)dialogView.findViewById(R.id.lv_permissions);
			TextView tv_settings = (TextView)dialogView.findViewById(R.id.tv_settings);
			TextView tv_cancel = (TextView)dialogView.findViewById(R.id.tv_cancel);

			tv_body.setText(String.format(getString(R.string.m_permit_functions), getResources().getString(R.string.samsung_charm)));

			mAdapter = new PermissionsListAdapter(mPermissions);
			lv_permission.setAdapter(mAdapter);
			// The list is disabled so rows only display group labels and icons and cannot be
			// tapped.
			lv_permission.setEnabled(false);
			lv_permission.setDivider(null);


			builder.setView(dialogView);

			View.OnClickListener clickListener =  new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
			};

			if (mPermissions.length == 1	// if only ReadPhoneState is missing, cancelling also turns the notification setting off
					&& mPermissions[0].equals(Manifest.permission.READ_PHONE_STATE)) {
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setResult(Activity.RESULT_CANCELED);
						SharedPreferencesUtil.saveNotificationSetting(DialogActivity.this, false);
						finish();
					}
				};
			}

			tv_settings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// RESULT_OK is set before leaving for the app's settings page. The dialog
					// stays open and is narrowed or closed when the user returns.
					setResult(Activity.RESULT_OK);
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.fromParts("package", getPackageName(), null));
					DialogActivity.this.startActivityForResult(intent, 16);
				}
			});



			tv_cancel.setOnClickListener(clickListener);

			alert = builder.create();

			alert.setCancelable(false);
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		} else {
			SLog.c(TAG, "showPermissionsSettingDialog - Permissions are null");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SLog.p(TAG, "onActivityResult " + requestCode + " , " + resultCode + " , " + data);

		switch (requestCode){
			case 16:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					List<String> temp = new ArrayList<String>();

					for(String permission : mPermissions){
						if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
							temp.add(permission);
						}
					}

					if(temp.size() > 0){
						String[] permissions = new String[temp.size()];
						temp.toArray(permissions);
						mPermissions = permissions.clone();
						mAdapter.setPermissions(permissions);
						mAdapter.notifyDataSetChanged();
					}else{
						finish();
					}
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns raw permission names into rows showing each permission's group label and icon. getItem
	 * returns null and getItemId 0, so rows are identified only by position.
	 */
	private class PermissionsListAdapter extends BaseAdapter{
		private String[] permissions;
		private int[] icons;

		public PermissionsListAdapter(String[] permission){
			setPermissions(permission);
		}

		@Override
		public int getCount() {
			// Equals the number of permissions passed to setPermissions, so the row count shrinks
			// as permissions are granted.
			return permissions.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView = getLayoutInflater().inflate(R.layout.listitem_permission, null);
				holder = new ViewHolder();
				holder.iv_permission = (ImageView)convertView.findViewById(R.id.iv_permission);
				holder.tv_permission = (TextView)convertView.findViewById(R.id.tv_permission);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.iv_permission.setImageResource(icons[position]);
			holder.tv_permission.setText(permissions[position]);

			return convertView;
		}

		private class ViewHolder{
			public ImageView iv_permission;
			public TextView tv_permission;
		}

		@SuppressLint("WrongConstant")
		public void setPermissions(String[] permission){
			permissions = new String[permission.length];
			icons = new int[permission.length];
			permissions = permission.clone();
			PackageManager pm = getPackageManager();
			for(int i = 0; i < permission.length; i++){
				try {
					// Above API 28 the group comes from getPermissionGroup's fixed mapping. On
					// older versions it is read from the permission's own PermissionInfo.
					if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
						PermissionGroupInfo info = pm.getPermissionGroupInfo(
								getPermissionGroup(permission[i]), PackageManager.GET_META_DATA);
						permissions[i] = getResources().getString(info.labelRes);
						icons[i] = info.icon;
					} else {
						PermissionGroupInfo info = pm
								.getPermissionGroupInfo(pm.getPermissionInfo(permission[i],
										PackageManager.GET_PERMISSIONS).group, PackageManager.GET_PERMISSIONS);
						permissions[i] = getResources().getString(info.labelRes);
						icons[i] = info.icon;
					}
					SLog.p(TAG, icons[i] + " "+permission[i]);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps READ_PHONE_STATE to PHONE, READ_CALL_LOG to CALL_LOG and ACCESS_FINE_LOCATION to
	 * LOCATION. Any other permission also falls back to LOCATION; for example, a camera permission
	 * would be shown with the location label.
	 */
	private String getPermissionGroup(String permission){
		String permissionGroup = android.Manifest.permission_group.LOCATION;

		if(permission.equals(android.Manifest.permission.READ_PHONE_STATE)){
			permissionGroup = android.Manifest.permission_group.PHONE;
		}else if(permission.equals(android.Manifest.permission.READ_CALL_LOG)){
			permissionGroup = android.Manifest.permission_group.CALL_LOG;
		}else if(permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION)){
			permissionGroup = android.Manifest.permission_group.LOCATION;
		}
		return permissionGroup;
	}
	
}
