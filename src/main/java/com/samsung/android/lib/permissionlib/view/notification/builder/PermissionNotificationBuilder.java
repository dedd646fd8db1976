/*
 * Builds a notification that asks the user to grant permissions, on top of the inherited
 * Notification.Builder. The title comes from a string resource formatted with the requesting app's
 * name, and the content text comes from a pattern supplied by the caller. The big-text body is
 * another caller pattern followed by a line of localized permission-group labels separated by
 * commas. Each setter writes straight into the builder's own state, so callers can set them in any
 * order before building.
 */
package com.samsung.android.lib.permissionlib.view.notification.builder;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import com.samsung.android.lib.permissionlib.R;

/**
 *
 * Notification builder to display permission request .
 *
 */
public class PermissionNotificationBuilder extends Notification.Builder {

    public static final int NOTICICATION_TYPE_FUNCTION = 0;
    public static final int NOTIFICATION_TYPE_APPLICATION = 1;
    private final Context mContext;

    public PermissionNotificationBuilder(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Notification.Builder setSmallIcon(int iconId) {
        return super.setSmallIcon(iconId);
    }

    public void setTitle(String requestApplication) {
        String titleText = this.mContext.getString(R.string.request_permissions_notification_title);
        // The resource string is used as a format pattern, and the application name fills its
        // first specifier.
        String title = String.format(titleText, requestApplication);
        super.setContentTitle(title);
    }

    public void setContentText(String requestFunction, String requestApplication) {
        // requestFunction is the format pattern here, not a value, and requestApplication is
        // substituted into it.
        String text = String.format(requestFunction, requestApplication);
        super.setContentText(text);
    }

    public void setBigTextStyle(String messageStyle, String requestFunction, String[] permissions) {

        String style = String.format(messageStyle, requestFunction);
        StringBuilder message = new StringBuilder(style);

        int permissionAmount = permissions.length;
        PackageManager pm = this.mContext.getPackageManager();
        String[] permissionGroupNames = new String[permissionAmount];

        // If any lookup throws NameNotFoundException, the loop stops there and the remaining slots
        // stay null; StringBuilder.append then writes each of them as the text null.
        try {
            for (int i = 0; i < permissionAmount; i++) {
                PermissionInfo permissionInfo = pm.getPermissionInfo(permissions[i],
                        PackageManager.GET_PERMISSIONS);
                PermissionGroupInfo permissionGroupInfo = pm
                        .getPermissionGroupInfo(permissionInfo.group,
                                PackageManager.GET_PERMISSIONS);

                // Reads the group's label from this app's Resources using the group's labelRes ID.
                permissionGroupNames[i] = this.mContext.getResources()
                        .getString(permissionGroupInfo.labelRes);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        message.append("\n");

        for (String permissionGroupName: permissionGroupNames) {
            message.append(permissionGroupName);
            message.append(",");
        }

        // Removes the trailing comma, so labels such as Camera and Location become
        // "Camera,Location". With an empty permissions array, this removes the newline appended
        // above instead.
        message.deleteCharAt(message.length() - 1);
        super.setStyle(new Notification.BigTextStyle().bigText(message.toString()));
    }
}
