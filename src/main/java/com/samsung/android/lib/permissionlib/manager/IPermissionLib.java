package com.samsung.android.lib.permissionlib.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

/**
 * <p/>
 * "A bridge between client and Permission Library.
 * <p/>
 * Define all the method which ease the permission checking using Permission library."
 */
public interface IPermissionLib {

    /**
     * Closes the permission notification.
     */
    public void closeNotification();

    /**
     * Releases the resources used by the library.
     */
    void destroy();

    /**
     * Returns an attach view containing the list of requested permissions
     * and a button to grant them.
     *
     * @param iconId     icon id for the attach view.
     * @param appName    caller application name.
     * @param permission set of permission requested.
     * @return attached view which contains permission list.
     */
    public View getAttachView(int iconId, String appName, String[] permission);

    /**
     * Check whether Permission is denied or not.
     *
     * @param permission is single permission data.
     * @return whether the permission is denied.
     */
    public boolean isPermissionDenied(String permission);

    /**
     * Check whether any of the permissions is denied.
     *
     * @param permissions the set of permissions to check.
     * @return whether a permission is denied.
     */
    public boolean isPermissionDenied(String[] permissions);

    /**
     * Forwards an activity result to the library.
     *
     * @param requestCode identifier for the request.
     * @param resultCode  type of result from the request.
     * @param data        result data.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Forwards a permission request result to the library.
     *
     * @param requestCode  identifier for the permission request.
     * @param permissions  the requested permissions.
     * @param grantResults grant results for the requested permissions.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Requests a permission with the provided request code.
     *
     * @param requestCode      Call back acknowledgement code.
     * @param showNotification whether a notification is shown.
     * @param title            title for the request.
     * @param permission       the requested permission.
     */
    public void requestPermissions(int requestCode, boolean showNotification, String title, String permission);

    /**
     * Requests a permission with the provided request code.
     *
     * @param requestCode      Call back acknowledgement code.
     * @param showNotification whether a notification is shown.
     * @param title            title for the request.
     * @param permission       the requested permission.
     * @param notificationExt  bundle for showing additional fields.
     */
    public void requestPermissions(int requestCode, boolean showNotification, String title, String permission, Bundle notificationExt);

    /**
     * Requests permissions with the provided request code.
     *
     * @param requestCode      Call back acknowledgement code.
     * @param showNotification whether a notification is shown.
     * @param title            title for the request.
     * @param map              key value pair for the permission name and its description.
     */
    public void requestPermissions(int requestCode, boolean showNotification, String title, HashMap<String, String> map);

    /**
     * Requests permissions with the provided request code.
     *
     * @param requestCode      Call back acknowledgement code.
     * @param showNotification whether a notification is shown.
     * @param title            title for the request.
     * @param map              key value pair for the permission name and its description.
     * @param notificationExt  bundle for showing additional fields.
     */
    public void requestPermissions(int requestCode, boolean showNotification, String title, HashMap<String, String> map, Bundle notificationExt);

    /**
     * Requests permissions with the provided request code.
     *
     * @param requestCode      Call back acknowledgement code.
     * @param showNotification whether a notification is shown.
     * @param title            title for the request.
     * @param permissions      list of the requested permissions.
     */
    public void requestPermissions(int requestCode, boolean showNotification, String title, String[] permissions);

    /**
     * Requests permissions with the provided request code.
     *
     * @param requestCode      Call back acknowledgement code.
     * @param showNotification whether a notification is shown.
     * @param title            title for the request.
     * @param permissions      list of the requested permissions.
     * @param notificationExt  bundle for showing additional fields.
     */
    public void requestPermissions(int requestCode, boolean showNotification, String title, String[] permissions, Bundle notificationExt);

    /**
     * Shows a permission notification.
     *
     * @param requestCode identifier of the notification.
     * @param iconId      icon id for the notification.
     * @param title       title for the permission notification.
     * @param permission  the requested permission.
     */
    public void showPermissionNotification(int requestCode, int iconId, String title, String permission);

    /**
     * Shows a permission notification.
     *
     * @param requestCode identifier of the notification.
     * @param iconId      icon id for the notification.
     * @param title       title for the permission notification.
     * @param permission  the requested permission.
     * @param extras      Bundle for showing additional fields in notification.
     */
    public void showPermissionNotification(int requestCode, int iconId, String title, String permission, Bundle extras);

    /**
     * Shows a permission notification.
     *
     * @param notificationId notification Id to differentiate to the multiple notifications.
     * @param iconId         icon id for the notification.
     * @param title          title for the permission notification.
     * @param permissions    list of the requested permissions.
     */
    public void showPermissionNotification(int notificationId, int iconId, String title, String[] permissions);

    /**
     * Shows a permission notification.
     *
     * @param notificationId notification Id to differentiate to the multiple notifications.
     * @param iconId         icon id for the notification.
     * @param title          title for the permission notification.
     * @param permissions    list of the requested permissions.
     * @param extras         Bundle for showing additional fields in notification.
     */
    public void showPermissionNotification(int notificationId, int iconId, String title, String[] permissions, Bundle extras);

    /**
     * Callback listener for permission handling.
     * This callback interface provide regarding the permission status
     * to the application.
     */
    public interface PermissionCallback {
        /**
         * Called with the result of a permission request.
         *
         * @param requestPermissionsList list of requested permission from user.
         * @param grantedPermission      list of permission granted from the requested permission.
         * @param deniedPermission       additional result data.
         */
        public void onRequestPermissionsResult(String[] requestPermissionsList, String[] grantedPermission, Bundle deniedPermission);
    }


}
