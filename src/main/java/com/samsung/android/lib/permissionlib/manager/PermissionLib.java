/*
 * Wraps Android runtime-permission checks and requests for either an Activity host or a Service
 * host. It reports each outcome to a PermissionCallback as arrays of granted and denied permission
 * names, together with the caller's extras Bundle. With an Activity, a request checks every
 * permission and sends the ones the system can still ask for to the system prompt. Permissions the
 * system will no longer prompt for get a custom dialog that opens a settings screen. The host must
 * forward onRequestPermissionsResult and onActivityResult to this class. With a Service, a
 * high-priority notification leads to settings through DummyActivity, and a registered receiver
 * reports results when that notification is deleted. Each request rebuilds the shared
 * RequestedPermissionStatus, and every result path reads it.
 */
package com.samsung.android.lib.permissionlib.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.samsung.android.lib.permissionlib.R;
import com.samsung.android.lib.permissionlib.log.Log;
import com.samsung.android.lib.permissionlib.view.activity.DummyActivity;
import com.samsung.android.lib.permissionlib.view.attachsheet.AttachSheet;
import com.samsung.android.lib.permissionlib.view.dialog.PermissionDialogBuilder;
import com.samsung.android.lib.permissionlib.view.notification.builder.PermissionNotificationBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Each instance serves one host: the constructor makes exactly one of mActivity and mService
 * non-null, and getContext picks whichever one is set.
 */
public class PermissionLib implements IPermissionLib {
	private final String TAG = "";
	/**
	 * Name of the private SharedPreferences file that records, per permission name, whether that
	 * permission has been checked before.
	 */
	private final String PERMISSION_CHECK_FILE_NAME = "perm";
	/**
	 * Request code for startActivityForResult to the settings screen and for both notification
	 * PendingIntents; onActivityResult here does not compare against it.
	 */
	public static final int REQUEST_CODE_PERMISSIONS = 255;
	/**
	 * Type values choose the dialog and notification wording in getDialogTitleString; any value
	 * other than PERMISSION_TYPE_APPLICATION gets the function wording.
	 */
	public static final int PERMISSION_TYPE_FUNCTION = 0;
	public static final int PERMISSION_TYPE_APPLICATION = 1;

	/**
	 * Request codes handed to Activity.requestPermissions. onRequestPermissionsResult reports
	 * directly for any code except REQUEST_PERMISSIONS_WITH_CUSTOM_POPUP, which instead leads on
	 * to the custom dialog.
	 */
	private final int REQUEST_PERMISSIONS_SYSTEM_POPUP_ONLY = 0;
	private final int REQUEST_PERMISSIONS_WITH_CUSTOM_POPUP = 1;

	/**
	 * Fixed id for the posted notification. The notificationId parameters of
	 * showPermissionNotification serve as icon resources, so closeNotification always cancels this
	 * constant.
	 */
	private final int NOTIFICATION_ID = 240;

	/**
	 * Rebuilt by every request, by getAttachView and by every posted notification; it stays null
	 * until the first of these, and the result paths read it.
	 */
	private RequestedPermissionStatus mRequestedPermissionStatus;

	private final Activity mActivity;

	private final PermissionCallback mCallback;
	private Log log = new Log();
	private boolean mIsPlatformSignature;

	/**
	 * Extras returned with the next callback; overloads without extras reset it to null so an
	 * earlier request's Bundle is not reported.
	 */
	private Bundle mBundle;

	private final Service mService;

	/**
	 * Non-null only while the custom dialog exists; the dismiss listener clears it, and
	 * privateShowPermissionDialog refuses to build a second dialog while it is set.
	 */
	private AlertDialog mPermissionDialog = null;

	/**
	 * Set together when a notification is posted, and cleared together by closeNotification.
	 */
	private Notification mNotification = null;
	private NotificationManager mNotificationManager = null;
	/**
	 * Registered only by the Service constructor; it fires on the broadcast sent when the posted
	 * notification is deleted, and reports the live state of each requested permission.
	 */
	private BroadcastReceiver mResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			log.d(TAG, "onReceive : " + action);
			if (action.equals("com.samsung.android.lib.permissionlib.result")) {
				if (mCallback != null) {
					List<String> permissionDenied = new ArrayList<String>();
					List<String> permissionGranted = new ArrayList<String>();
					// Only permissions marked requested are reported. On the notification path
					// that is every entry, since the status then holds only permissions that were
					// not granted, each marked requested. Example: a notification for CAMERA and
					// MIC with CAMERA already granted holds only MIC; if MIC is granted in
					// settings, the result is granted=[MIC], denied=[].
					for (Permission permission : mRequestedPermissionStatus.getPermissionStringListType()) {
						if (permission.isRequested()) {
							if (context.checkSelfPermission(permission.getPermission()) == PackageManager.PERMISSION_GRANTED) {
								permissionGranted.add(permission.getPermission());
							} else {
								permissionDenied.add(permission.getPermission());
							}
						}
					}

					// Arrays sized exactly to each list, so toArray fills them in place instead of
					// allocating new ones.
					String[] denied = new String[permissionDenied.size()];
					String[] granted = new String[permissionGranted.size()];
					mCallback.onRequestPermissionsResult(permissionGranted.toArray(granted), permissionDenied.toArray(denied), mBundle);
				}
			}

		}
	};

	/**
	 * The Activity host registers no receiver; results arrive through the host forwarding
	 * onRequestPermissionsResult and onActivityResult here.
	 */
	public PermissionLib(Activity activity, PermissionCallback callback) {
		log.d(TAG, "Constructor : activity, null, callback");
		mActivity = activity;
		mService = null;
		mCallback = callback;

		setSignature();
		checkDevice();
	}

	/**
	 * The Service host registers mResultReceiver, so destroy must be called before the Service
	 * ends to unregister it.
	 */
	public PermissionLib(Service service, PermissionCallback callback) {
		log.d(TAG, "Constructor : null, service, callback");
		mActivity = null;
		mService = service;
		mCallback = callback;

		setSignature();
		setReceiver();
		checkDevice();
	}

	@Override
	public void destroy() {
		log.d(TAG, "destroy()");

		// Only the Service constructor registered a receiver. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, such as on a second
		// destroy call, and that is caught here.
		if (mService != null) {
			try {
				getContext().unregisterReceiver(mResultReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isPermissionDenied(String permission) {
		log.d(TAG, "isPermissionDenied : " + permission);
		// Below Marshmallow there are no runtime permissions, so nothing is reported as denied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return privateIsPermissionDenied(new String[] { permission });
		}

		return false;
	}

	@Override
	public boolean isPermissionDenied(String[] permissions) {
		log.d(TAG, "isPermissionDenied : " + Arrays.toString(permissions));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return privateIsPermissionDenied(permissions);
		}

		return false;
	}

	@Override
	public void requestPermissions(int type, boolean isNecessary, String messageResId, String permission) {
		log.d(TAG, "requestPermissions : " + type + " " + isNecessary + " " + messageResId + " " + permission);
		// Returns early only when both conditions hold: there is no Activity and the platform is
		// below Marshmallow.
		if ((mActivity == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			log.e(TAG, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
			return;
		}

		HashMap<String, String> permissions = new HashMap<String, String>();
		// A null value means the permission has no sub description for the dialog.
		permissions.put(permission, null);

		mBundle = null;
		privateRequestPermissions(type, isNecessary, messageResId, permissions);
	}

	@Override
	public void requestPermissions(int type, boolean isNecessary, String messageResId, String permission, Bundle extras) {
		log.d(TAG, "requestPermissions : " + type + " " + isNecessary + " " + messageResId + " " + permission);
		if ((mActivity == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			log.e(TAG, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
			return;
		}

		HashMap<String, String> permissions = new HashMap<String, String>();
		permissions.put(permission, null);

		mBundle = extras;
		privateRequestPermissions(type, isNecessary, messageResId, permissions);
	}

	@Override
	public void requestPermissions(int type, boolean isNecessary, String messageResId, String[] permissions) {
		log.d(TAG, "requestPermissions : " + type + " " + isNecessary + " " + messageResId + " " + Arrays.toString(permissions));
		if ((mActivity == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			log.e(TAG, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
			return;
		}

		mBundle = null;
		// Each permission name maps to a null sub description; duplicate names collapse into one
		// entry.
		privateRequestPermissions(type, isNecessary, messageResId, getEmptyValueHashMap(permissions));
	}

	@Override
	public void requestPermissions(int type, boolean isNecessary, String messageResId, String[] permissions, Bundle extras) {
		log.d(TAG, "requestPermissions : " + type + " " + isNecessary + " " + messageResId + " " + Arrays.toString(permissions));
		if ((mActivity == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			log.e(TAG, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
			return;
		}

		mBundle = extras;
		privateRequestPermissions(type, isNecessary, messageResId, getEmptyValueHashMap(permissions));
	}

	@Override
	public void requestPermissions(int type, boolean isNecessary, String messageResId, HashMap<String, String> permissions) {
		log.d(TAG, "requestPermissions : " + type + " " + isNecessary + " " + messageResId + " " + permissions.keySet().toString());
		if ((mActivity == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			log.e(TAG, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
			return;
		}

		mBundle = null;
		privateRequestPermissions(type, isNecessary, messageResId, permissions);
	}

	@Override
	public void requestPermissions(int type, boolean isNecessary, String messageResId, HashMap<String, String> permissions, Bundle extras) {
		log.d(TAG, "requestPermissions : " + type + " " + isNecessary + " " + messageResId + " " + permissions.keySet().toString());
		if ((mActivity == null) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			log.e(TAG, "Activity is null or OS verions : " + Build.VERSION.SDK_INT);
			return;
		}

		mBundle = extras;
		privateRequestPermissions(type, isNecessary, messageResId, permissions);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		log.d(TAG, "onRequestPermissionsResult : " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));

		if (mActivity != null) {
			List<String> permissionDenied = new ArrayList<String>();
			List<String> permissionGranted = new ArrayList<String>();

			for (int i = 0, length = permissions.length; i < length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					permissionDenied.add(permissions[i]);
				} else {
					permissionGranted.add(permissions[i]);
				}
			}

			// REQUEST_PERMISSIONS_SYSTEM_POPUP_ONLY and any unrelated request code report the
			// system prompt's answer straight to the callback.
			if (requestCode != REQUEST_PERMISSIONS_WITH_CUSTOM_POPUP) {

				String[] denied = new String[permissionDenied.size()];
				String[] granted = new String[permissionGranted.size()];
				mCallback.onRequestPermissionsResult(permissionGranted.toArray(granted), permissionDenied.toArray(denied), mBundle);
			} else {
				// getDeniedPermissionList returns both the just-prompted DENIED entries and the
				// earlier DENIED_RATIONALE ones. Each that is still not granted and no longer gets
				// a rationale goes to the dialog and becomes DENIED_RATIONALE. Example: MIC was
				// blocked earlier and CAMERA was denied once in the prompt. CAMERA still shows a
				// rationale, so only MIC is listed. This branch calls no callback; the dialog
				// buttons or onActivityResult report later.
				List<String> permissionDeniedFinal = new ArrayList<String>();
				for (String permission : mRequestedPermissionStatus.getDeniedPermissionList()) {
					if (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						if (!mActivity.shouldShowRequestPermissionRationale(permission)) {
							mRequestedPermissionStatus.setPermissionStatus(permission, Permission.DENIED_RATIONALE);
							permissionDeniedFinal.add(permission);
						}
					}
				}
				String[] permissionForShow = new String[permissionDeniedFinal.size()];
				permissionDeniedFinal.toArray(permissionForShow);
				// Marks the listed permissions as requested, so the dialog's negative button
				// reports them as granted if they were turned on in the meantime.
				mRequestedPermissionStatus.setPermissionStatus(permissionForShow, true);
				privateShowPermissionDialog(getVelueHashMap(mRequestedPermissionStatus.getPermissionHashMapType(), permissionForShow));
			}
		} else {
			log.e(TAG, "Activity is null");
		}
	}

	@Override
	public void showPermissionNotification(int notificationId, int type, String messageResId, String permission) {
		log.d(TAG, "showPermissionNotification : " + notificationId + " " + type + " " + messageResId + " " + permission);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBundle = null;
			privateShowPermissionNotification(notificationId, type, messageResId, new String[] { permission });
		} else {
			log.e(TAG, "OS verions : " + Build.VERSION.SDK_INT);
		}
	}

	@Override
	public void showPermissionNotification(int notificationId, int type, String messageResId, String permission, Bundle extras) {
		log.d(TAG, "showPermissionNotification : " + notificationId + " " + type + " " + messageResId + " " + permission);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBundle = extras;
			privateShowPermissionNotification(notificationId, type, messageResId, new String[] { permission });
		} else {
			log.e(TAG, "OS verions : " + Build.VERSION.SDK_INT);
		}
	}

	@Override
	public void showPermissionNotification(int notificationId, int type, String messageResId, String[] permissions) {
		log.d(TAG, "showPermissionNotification : " + notificationId + " " + type + " " + messageResId + " " + Arrays.toString(permissions));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBundle = null;
			privateShowPermissionNotification(notificationId, type, messageResId, permissions);
		} else {
			log.e(TAG, "OS verions : " + Build.VERSION.SDK_INT);
		}
	}

	@Override
	public void showPermissionNotification(int notificationId, int type, String messageResId, String[] permissions, Bundle extras) {
		log.d(TAG, "showPermissionNotification : " + notificationId + " " + type + " " + messageResId + " " + Arrays.toString(permissions));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBundle = extras;
			privateShowPermissionNotification(notificationId, type, messageResId, permissions);
		} else {
			log.e(TAG, "OS verions : " + Build.VERSION.SDK_INT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log.d(TAG, "onActivityResult : " + requestCode + " , " + resultCode + " , " + data);

		List<String> permissionDenied = new ArrayList<String>();
		List<String> permissionGranted = new ArrayList<String>();

		try {
			for (Permission permission : mRequestedPermissionStatus.getPermissionStringListType()) {
				log.d(TAG, "Result :  " + permission.getPermission() + " : " + permission.getState() + " : " + permission.isRequested());
				Context context = getContext();
				if (permission.isRequested()) {
					if (context.checkSelfPermission(permission.getPermission()) == PackageManager.PERMISSION_GRANTED) {
						permissionGranted.add(permission.getPermission());
					} else {
						permissionDenied.add(permission.getPermission());
					}
				} else {
					if (context.checkSelfPermission(permission.getPermission()) != PackageManager.PERMISSION_GRANTED) {
						permissionDenied.add(permission.getPermission());
					}
				}
			}

			String[] denied = new String[permissionDenied.size()];
			String[] granted = new String[permissionGranted.size()];
			mCallback.onRequestPermissionsResult(permissionGranted.toArray(granted), permissionDenied.toArray(denied), mBundle);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void closeNotification() {
		log.d(TAG, "closeNotification()");
		if ((mNotificationManager != null) && (mNotification != null)) {
			mNotificationManager.cancel(NOTIFICATION_ID);

			mNotificationManager = null;
			mNotification = null;
		}
	}

	@Override
	public View getAttachView(int type, String messageResId, String[] permission) {
		log.d(TAG, "getAttachView : " + type + " , " + messageResId + " , " + Arrays.toString(permission));
		HashMap<String, String> permissions = getEmptyValueHashMap(permission);
		mRequestedPermissionStatus = new RequestedPermissionStatus(type, false, null, permissions);

		AttachSheet sheet = new AttachSheet(mActivity);

		// A null or empty title falls back to the library's default attach sheet title.
		if ((messageResId == null) || (messageResId.equals(""))) {
			sheet.setTitle(mActivity.getResources().getString(R.string.request_permissions_attach_sheet_title));
		} else {
			sheet.setTitle(messageResId);
		}

		sheet.setPermission(permissions);

		// The settings screen is started for result with REQUEST_CODE_PERMISSIONS, so its return
		// reaches onActivityResult through the host; any launch exception is caught.
		sheet.getSettingsButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setSettingIntent(intent);
				try {
					mActivity.startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return (View) sheet;
	}

	/**
	 * Returns true at the first permission that is not granted and false for a null or empty
	 * array. The Activity check runs first and the Service check only when there is no Activity.
	 */
	private boolean privateIsPermissionDenied(String[] permissions) {
		if ((permissions == null) || (permissions.length < 1)) {
			return false;
		}

		for (String permission : permissions) {
			if ((mActivity != null) && (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
				log.i(TAG, "Denied permission : " + permission);
				return true;
			} else if ((mService != null) && (mService.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
				log.i(TAG, "Denied permission : " + permission);
				return true;
			}
		}
		return false;
	}

	private void privateRequestPermissions(int type, boolean isNecessary, String messageResId, HashMap<String, String> permissions) {
		// An empty request returns without any callback.
		if ((permissions == null) || (permissions.size() <= 0)) {
			log.e(TAG, "permissions : [ " + permissions + "]");
			return;
		}

		log.d(TAG, "privateRequestPermissions : " + type + " " + isNecessary + " " + messageResId + " " + permissions.keySet().toString());
		// The new status starts with every permission GRANTED and unrequested; the loop below
		// downgrades the ones that are not.
		mRequestedPermissionStatus = new RequestedPermissionStatus(type, isNecessary, messageResId, permissions);

		Set<String> permissionKeys = permissions.keySet();
		List<String> permissionList = new ArrayList<String>();

		// Only the Activity is checked, so a Service host collects nothing here.
		for (String permission : permissionKeys) {
			if ((mActivity != null) && (mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)) {
				mRequestedPermissionStatus.setPermissionStatus(permission, Permission.DENIED);
				permissionList.add(permission);
			}
		}

		String[] requestedPermissions = new String[permissionList.size()];
		permissionList.toArray(requestedPermissions);

		if (requestedPermissions.length > 0) {
			List<String> permissionListForShowRequestDialog = new ArrayList<String>();
			List<String> permissionListForShowCustomDialog = new ArrayList<String>();
			// A permission never checked before goes to the system prompt, since before the first
			// request the system gives no rationale. Later checks send it to the prompt only if a
			// rationale is still offered; otherwise the system will not prompt, so it becomes
			// DENIED_RATIONALE for the custom dialog. Example: CAMERA never asked, LOCATION denied
			// once and MIC blocked split into prompt=[CAMERA, LOCATION] and custom=[MIC].
			for (String permission : requestedPermissions) {
				if (!isFristTimeOfCheckRuntimePermission(permission)) {
					if ((mActivity != null) && (mActivity.shouldShowRequestPermissionRationale(permission))) {
						permissionListForShowRequestDialog.add(permission);
					} else {
						mRequestedPermissionStatus.setPermissionStatus(permission, Permission.DENIED_RATIONALE);
						permissionListForShowCustomDialog.add(permission);
					}
				} else {
					permissionListForShowRequestDialog.add(permission);
				}
				// Recorded after classification, so the next request sees this permission as
				// already checked.
				setFirstTimeOfCheckRuntimePermissionToFalse(permission);
			}

			int lengthForRequestDialog = permissionListForShowRequestDialog.size();
			int lengthForCustomDialog = permissionListForShowCustomDialog.size();

			if (mActivity != null) {
				if (lengthForRequestDialog > 0) { // Exists Permission to request
					String[] permissionListForRequest = new String[lengthForRequestDialog];
					permissionListForShowRequestDialog.toArray(permissionListForRequest);
					// Marked requested before prompting, so every result path includes these
					// permissions.
					mRequestedPermissionStatus.setPermissionStatus(permissionListForRequest, true);

					if (lengthForCustomDialog > 0) {
						// Show system permission dialog with custom dialog
						// when request permission call first
						// and has deny permanently permission.
						mActivity.requestPermissions(permissionListForRequest, REQUEST_PERMISSIONS_WITH_CUSTOM_POPUP);
					} else {
						// Show system permission dialog only
						// when request permission call first
						// and don't have deny permanently permission.
						mActivity.requestPermissions(permissionListForRequest, REQUEST_PERMISSIONS_SYSTEM_POPUP_ONLY);
					}
				} else {
					// With nothing left to prompt for, every missing permission goes straight to
					// the custom dialog; getVelueHashMap keeps the caller's sub descriptions.
					mRequestedPermissionStatus.setPermissionStatus(requestedPermissions, true);
					privateShowPermissionDialog(getVelueHashMap(permissions, requestedPermissions));
				}
			}
		} else {
			// With every permission granted the callback is not invoked.
			log.v(TAG, "All permissions are granted");
		}
	}

	/**
	 * Builds the settings dialog from PermissionDialogBuilder with the necessity flag and the
	 * name-to-description map. The title comes from getDialogTitleString plus the request's name.
	 * It is shown only when no dialog exists and there is an Activity.
	 */
	private void privateShowPermissionDialog(HashMap<String, String> permissions) {
		log.d(TAG, "privateShowPermissionDialog : keySet : " + permissions.keySet());
		log.d(TAG, "privateShowPermissionDialog : values : " + permissions.values());

		if (mPermissionDialog == null && mActivity != null) {
			PermissionDialogBuilder builder = new PermissionDialogBuilder(mActivity);
			builder.setContentView(mRequestedPermissionStatus.isNecessary, permissions);
			builder.setTitle(getDialogTitleString(), mRequestedPermissionStatus.name);

			// Dismisses the dialog, then opens the settings screen for result; the host's
			// onActivityResult later produces the callback. A SecurityException from the launch is
			// caught and shown as a toast.
			builder.setPositiveButton(getContext().getString(R.string.button_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.d(TAG, "onPositiveButtonClicked()");
					mPermissionDialog.dismiss();

					Intent intent = new Intent();
					setSettingIntent(intent);

					try {
						mActivity.startActivityForResult(intent, REQUEST_CODE_PERMISSIONS);
					} catch (SecurityException e) {
						e.printStackTrace();
						Toast.makeText(mActivity, "Check Signature error", Toast.LENGTH_SHORT).show();
					}
				}
			});

			// Necessary requests label the negative button Cancel; optional ones label it Later.
			builder.setNegativeButton(mRequestedPermissionStatus.isNecessary ? mActivity.getResources().getString(R.string.button_cancel)
					: mActivity.getResources().getString(R.string.button_later), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					log.d(TAG, "onNegativeButtonClickded()");
					mPermissionDialog.dismiss();
					List<String> permissionDenied = new ArrayList<String>();
					List<String> permissionGranted = new ArrayList<String>();

					// On cancel, every permission that is neither recorded nor currently GRANTED
					// counts as denied, requested or not. A granted one is reported only if it was
					// requested, so permissions already granted before the request stay out of
					// both lists.
					for (Permission permission : mRequestedPermissionStatus.getPermissionStringListType()) {
						if ((permission.getState() == Permission.GRANTED)
								|| (getContext().checkSelfPermission(permission.getPermission()) == PackageManager.PERMISSION_GRANTED)) {
							if (permission.isRequested()) {
								permissionGranted.add(permission.getPermission());
							}
						} else {
							permissionDenied.add(permission.getPermission());
						}
					}

					String[] granted = new String[permissionGranted.size()];
					String[] denied = new String[permissionDenied.size()];
					mCallback.onRequestPermissionsResult(permissionGranted.toArray(granted), permissionDenied.toArray(denied), mBundle);
				}
			});

			// Clearing the field on dismiss lets a later request show a new dialog; both buttons
			// dismiss, so both reach this listener.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mPermissionDialog = null;
				}
			});

			mPermissionDialog = builder.create();
			// Back press and outside touches cannot close the dialog, so it ends only through one
			// of its two buttons.
			mPermissionDialog.setCancelable(false);
			mPermissionDialog.setCanceledOnTouchOutside(false);

			mPermissionDialog.show();
		} else {
			log.e(TAG, "mDialog is already showing");
		}
	}

	/**
	 * Needs the Service host. Permissions that are already granted are dropped, and the rebuilt
	 * status holds only the missing ones, each DENIED and later marked requested.
	 */
	private void privateShowPermissionNotification(int notificationId, int type, String messageResId, String[] permissions) {
		log.d(TAG, "privateShowPermissionNotification()");
		if ((mService == null) || (permissions == null) || (permissions.length <= 0)) {
			log.e(TAG, "permissions is empty");
			return;
		}

		List<String> permissionList = new ArrayList<String>();
		for (String permission : permissions) {
			if (mService.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				permissionList.add(permission);
			}
		}

		String[] requestedPermissions = new String[permissionList.size()];
		permissionList.toArray(requestedPermissions);

		if (requestedPermissions.length > 0) {
			mRequestedPermissionStatus = new RequestedPermissionStatus(type, false, messageResId, getEmptyValueHashMap(requestedPermissions));

			for (String permission : requestedPermissions) {
				mRequestedPermissionStatus.setPermissionStatus(permission, Permission.DENIED);
			}

			// DummyActivity is started from a Service context, which requires
			// FLAG_ACTIVITY_NEW_TASK, and it carries the settings intent as its "intent" extra.
			Intent dummyActivity = new Intent();
			dummyActivity.setClass(mService, DummyActivity.class);
			dummyActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Intent intent = new Intent();
			setSettingIntent(intent);

			dummyActivity.putExtra("intent", intent);

			// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
			// request code instead of keeping stale ones.
			PendingIntent fullScreenIntent = PendingIntent.getActivity(mService, REQUEST_CODE_PERMISSIONS, dummyActivity, PendingIntent.FLAG_UPDATE_CURRENT);

			// Limited to this app's package, and matched by the action mResultReceiver listens
			// for.
			Intent receiverIntent = new Intent("com.samsung.android.lib.permissionlib.result");
			receiverIntent.setPackage(mService.getPackageName());
			PendingIntent deleteIntent = PendingIntent.getBroadcast(mService, REQUEST_CODE_PERMISSIONS, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			PermissionNotificationBuilder notificationBuilder = new PermissionNotificationBuilder(mService);

			notificationBuilder.setSmallIcon(notificationId);
			notificationBuilder.setTitle(messageResId);

			notificationBuilder.setContentText(getNotificationContentString(), messageResId);
			notificationBuilder.setAutoCancel(true);
			// The big text receives the full argument array, while the status holds only the
			// filtered permissions.
			notificationBuilder.setBigTextStyle(getNotificationContentString(), messageResId, permissions);

			notificationBuilder.setFullScreenIntent(fullScreenIntent, true);
			notificationBuilder.setPriority(Notification.PRIORITY_HIGH);

			// Icon-based Action building needs API 23, so older levels use the int-icon addAction.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				notificationBuilder.addAction(notificationId, mService.getResources().getString(R.string.button_settings), fullScreenIntent);
			} else {
				notificationBuilder.addAction(new Notification.Action.Builder(Icon.createWithResource("", notificationId), mService.getResources().getString(R.string.button_settings), fullScreenIntent).build());
			}

			mNotification = notificationBuilder.build();
			// Set on the built Notification: a tap opens DummyActivity, and deletion broadcasts to
			// mResultReceiver.
			mNotification.contentIntent = fullScreenIntent;
			mNotification.deleteIntent = deleteIntent;

			mRequestedPermissionStatus.setPermissionStatus(requestedPermissions, true);

			mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under the fixed id replaces any earlier notification from this class.
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		} else {
			log.e(TAG, "All permission are granted");
		}
	}

	private void setSignature() {
		log.d(TAG, "setSignature()");
		// True when this package is signed with the same certificate as the "android" package.
		// This flag chooses both the dialog wording and which settings screen opens.
		mIsPlatformSignature = getContext().getPackageManager().checkSignatures("android", getContext().getPackageName()) == PackageManager.SIGNATURE_MATCH;
	}

	private void setReceiver() {
		// Called only from the Service constructor.
		log.d(TAG, "setReceiver()");
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.samsung.android.lib.permissionlib.result");

		mService.registerReceiver(mResultReceiver, filter);
	}

	private void checkDevice() {
		// Logs the OS and target SDK versions; it changes no state.
		log.d(TAG, "OS Version is : " + Build.VERSION.SDK_INT);
		// Getting an android application information
		PackageManager pm = getContext().getPackageManager();
		try {
			ApplicationInfo applicationInfo = pm.getApplicationInfo(getContext().getPackageName(), 0);
			if (applicationInfo != null) {
				log.d(TAG, "Target SDK Version is : " + applicationInfo.targetSdkVersion);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Per-request record shared by every result path. It keeps one Permission per requested name,
	 * in the key order of the source HashMap, which is unspecified.
	 */
	private class RequestedPermissionStatus {
		final int type;
		final String name;

		final boolean isNecessary;

		private final ArrayList<Permission> mPermissions = new ArrayList<Permission>();

		/**
		 * Every entry starts GRANTED and unrequested; name holds the caller's messageResId string,
		 * used in the dialog title.
		 */
		RequestedPermissionStatus(int type, boolean isNecessary, String messageResId, HashMap<String, String> permission) {
			this.type = type;
			this.isNecessary = isNecessary;
			this.name = messageResId;

			for (String permissionKey : permission.keySet()) {
				mPermissions.add(new Permission(permissionKey, permission.get(permissionKey), Permission.GRANTED, false));
			}
		}

		/**
		 * Linear search by name; an unknown name is only logged and is never added.
		 */
		void setPermissionStatus(String permission, int state) {
			int index = -1;
			for (Permission permissionItem : mPermissions) {
				if (permissionItem.getPermission().equals(permission)) {
					index = mPermissions.indexOf(permissionItem);
					break;
				}
			}

			if (index > -1) {
				mPermissions.get(index).setState(state);
			} else {
				log.e(TAG, "No permission");
			}
		}

		/**
		 * Same lookup as above, setting the requested flag for each name in turn.
		 */
		void setPermissionStatus(String[] permissions, boolean isRequested) {
			for (String permission : permissions) {
				int index = -1;
				for (Permission permissionItem : mPermissions) {
					if (permissionItem.getPermission().equals(permission)) {
						index = mPermissions.indexOf(permissionItem);
						break;
					}
				}

				if (index > -1) {
					mPermissions.get(index).setRequested(isRequested);
				} else {
					log.e(TAG, "No permission");
				}
			}
		}

		/**
		 * Anything not GRANTED counts, so both DENIED and DENIED_RATIONALE entries are returned.
		 */
		String[] getDeniedPermissionList() {
			ArrayList<String> deniedPermissionList = new ArrayList<String>();
			for (int i = 0, length = mPermissions.size(); i < length; i++) {
				if (mPermissions.get(i).getState() != Permission.GRANTED) {
					deniedPermissionList.add(mPermissions.get(i).getPermission());
				}
			}
			String[] result = new String[deniedPermissionList.size()];
			deniedPermissionList.toArray(result);
			return result;
		}

		/**
		 * Builds a name-to-description map over all entries, the form the dialog builder takes.
		 */
		HashMap<String, String> getPermissionHashMapType() {
			HashMap<String, String> permissionList = new HashMap<String, String>();
			for (int i = 0, length = mPermissions.size(); i < length; i++) {
				permissionList.put(mPermissions.get(i).getPermission(), mPermissions.get(i).getSubDesc());
			}
			return permissionList;
		}

		/**
		 * Returns a new array each call, but the Permission objects in it are the same ones the
		 * record holds.
		 */
		Permission[] getPermissionStringListType() {
			Permission[] permissionList = new Permission[mPermissions.size()];
			mPermissions.toArray(permissionList);
			return permissionList;
		}
	}

	private class Permission {
		/**
		 * GRANTED is the initial state; DENIED means the live check failed; DENIED_RATIONALE means
		 * the system no longer offers a rationale, so only settings can grant it.
		 */
		static final int GRANTED = 0;
		static final int DENIED = 1;
		static final int DENIED_RATIONALE = 2;

		private String mPermission;
		private String mSubDesc;

		private int mState;
		private boolean mRequested;

		Permission() {
		}

		Permission(String permission, String subDesc, int state, boolean requested) {
			mPermission = permission;
			mSubDesc = subDesc;
			mState = state;
			mRequested = requested;

			log.d(TAG, "Permission : " + permission + " , " + subDesc + " , " + state + " , " + requested);
		}

		String getPermission() {
			return mPermission;
		}

		public void setPermission(String permission) {
			mPermission = permission;
		}

		String getSubDesc() {
			return mSubDesc;
		}

		public void setSubDesc(String subDesc) {
			mSubDesc = subDesc;
		}

		int getState() {
			return mState;
		}

		void setState(int state) {
			mState = state;
		}

		boolean isRequested() {
			return mRequested;
		}

		void setRequested(boolean requested) {
			mRequested = requested;
		}
	}

	/**
	 * The permission name is the preference key, and a missing key reads as true.
	 */
	private boolean isFristTimeOfCheckRuntimePermission(String permission) {
		SharedPreferences preference = mActivity.getSharedPreferences(PERMISSION_CHECK_FILE_NAME, Context.MODE_PRIVATE);
		// True until this permission has been checked once.
		boolean isFist = preference.getBoolean(permission, true);
		log.v(TAG, "isFristTimeOfCheckRuntimePermission : " + permission + " > " + isFist);
		return isFist;
	}

	/**
	 * apply writes to disk in the background, but the new value is visible at once to later reads
	 * of the same preferences.
	 */
	private void setFirstTimeOfCheckRuntimePermissionToFalse(String permission) {
		SharedPreferences preference = mActivity.getSharedPreferences(PERMISSION_CHECK_FILE_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(permission, false);
		editor.apply();
	}

	/**
	 * Copies only the requested names that exist in the source map, keeping their values. Example:
	 * source {CAMERA: "desc", MIC: null} with requested [MIC] gives {MIC: null}.
	 */
	private HashMap<String, String> getVelueHashMap(HashMap<String, String> permissions, String[] requestedPermissions) {
		HashMap<String, String> temp = new HashMap<String, String>();
		for (String requestedPermission : requestedPermissions) {
			if (permissions.containsKey(requestedPermission)) {
				temp.put(requestedPermission, permissions.get(requestedPermission));
			}
		}

		return temp;
	}

	/**
	 * Duplicate names collapse into one key, each mapped to null.
	 */
	private HashMap<String, String> getEmptyValueHashMap(String[] permission) {
		HashMap<String, String> temp = new HashMap<String, String>();
		for (String permissionItem : permission) {
			temp.put(permissionItem, null);
		}
		return temp;
	}

	/**
	 * Chooses among four strings by request type and by whether this package shares the platform
	 * signature.
	 */
	private String getDialogTitleString() {
		if (mRequestedPermissionStatus.type != PERMISSION_TYPE_APPLICATION) {
			return mIsPlatformSignature ? getContext().getString(R.string.request_permissions_function_with_platform_signature) : getContext()
					.getString(R.string.request_permissions_function);
		} else {
			return mIsPlatformSignature ? getContext().getString(R.string.request_permissions_application_with_platform_signature) : getContext()
					.getString(R.string.request_permissions_application);
		}
	}

	private String getNotificationContentString() {
		return getDialogTitleString();
	}

	/**
	 * Platform-signed packages open the app permissions screen with the package name as an extra;
	 * others open the app details screen through a package: URI.
	 */
	private void setSettingIntent(Intent intent) {
		if (mIsPlatformSignature) {
			intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
			intent.putExtra("android.intent.extra.PACKAGE_NAME", getContext().getPackageName());
		} else {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
		}
		intent.addFlags(8192);
	}

	private Context getContext() {
		// The Activity is preferred, and the Service is used only when there is no Activity.
		return mActivity == null ? mService : mActivity;
	}
}
