/*
 * Sends the user to Samsung Health in whatever state it is found. launchSamsungHealth first asks
 * the package manager whether the package is installed and enabled, then picks one of three paths.
 * An enabled app is started through its launch component: directly for version codes below
 * 4700000, and otherwise with the caller's extras wrapped in an inner intent. A disabled app leads
 * to its system app details screen. A missing app, or one whose version code cannot be read, leads
 * to startAppStore2, which asks getInstalledStoreType for the first installed store in the fixed
 * order of Store indices and opens that store's page for the package. Every activity is started
 * with FLAG_ACTIVITY_NEW_TASK, so a non-activity context can be used.
 */
package com.samsung.android.sdk.healthconnectivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

/**
 * HealthConnectivityLaunch helps an observer application launch the activity or UI of the observer or custom services in Samsung Health,
 * and navigate to and perform appropriate actions, only after checking the status of Samsung Health, which must be installed and enabled.
 */
public class HealthConnectivityLaunch {
    /**
     * Package names and priority indices of the app stores that can install Samsung Health. Each
     * IDX value is the position of its package in the list built by getInstalledStoreType, and
     * startAppStore2 switches on the same numbers written as literals.
     */
    public static class Store {
        // Stores for launch Samsung Health.
        public static final String PKG_GALAXY_APPS = "com.sec.android.app.samsungapps";
        public static final String PKG_GALAXY_APPS_MAIN = "com.sec.android.app.samsungapps.Main";
        public static final String PKG_GOOGLE_PLAY = "com.android.vending";
        public static final String PKG_CN_360_STORE = "com.qihoo.appstore";
        public static final String PKG_CN_BAIDU = "com.baidu.appsearch";
        public static final String PKG_CN_QQ = "com.tencent.android.qqdownloader";

        /**
         * A lower index means a higher priority. The store search stops at the first installed
         * store, so Galaxy Apps wins over Google Play when both are present.
         */
        public static final int IDX_GALAXY_APPS = 0;
        public static final int IDX_GOOGLE_PLAY = 1;
        public static final int IDX_CN_360_STORE = 2;
        public static final int IDX_CN_BAIDU = 3;
        public static final int IDX_CN_QQ = 4;

        /**
         * Returned when none of the five stores is installed. It falls to the default branch in
         * startAppStore2, which opens nothing.
         */
        public static final int IDX_NO_AVAILABLE_STORE = -1;
    }

    /**
     * Extra keys put on the Galaxy Apps intent: a direct call flag set to true, a caller type of
     * 1, and the Samsung Health package name as GUID.
     */
    public static class GalaxyAppsExtrakey{
        public static String DIRECT_CALL = "directcall";
        public static String CALLER_TYPE = "CallerType";
        public static String GUID = "GUID";
    }

    /**
     * Keys of the extras that launchSamsungHealth puts on the inner intent for version codes of
     * 4700000 and above. LAUNCH_INTENT is the key under which that inner intent rides on the outer
     * launch intent.
     */
    public static class ExtraKey {
        public static final String CALLING_PACKAGE_NAME = "calling_package_name";
        public static final String CALLING_COMPONENT_NAME = "calling_component_name";
        public static final String TARGET_SERVICE_CONTROLLER_ID = "target_service_controller_id";
        public static final String DEVICE_ID = "device_id";
        public static final String ACTION = "action";
        public static final String DESTINATION_MENU = "destination_menu";
        public static final String LAUNCH_INTENT = "launch_intent";

    }


    /**
     * Package name used for every installed, enabled and version check, and for the store and
     * settings links.
     */
    private static final String SHEALTH_PACKAGE_NAME= "com.sec.android.app.shealth";



  /**
    * Launch Samsung Health.
    *
    * @param context the context of application
    * @param callingPackageName the calling package name
    * @param callingComponentName the calling component name
    * @param targetServiceControllerId the service controller ID
    * @param deviceId the device ID
    * @param action the action
    * @param destinationMenu the destination menu path
    *
    * @throws IllegalArgumentException if the context is null
    * @throws IllegalStateException if the status of Samsung Health cannot be read
    *
    */
    public static void launchSamsungHealth(Context context,
                                            String callingPackageName,
                                            String callingComponentName,
                                            String targetServiceControllerId,
                                            String deviceId,
                                            String action,
                                            String destinationMenu
                                            ) throws IllegalArgumentException, IllegalStateException {
        Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> launchSamsunghealth()");

        // Checked here so the caller gets IllegalArgumentException; the helpers below would
        // otherwise throw IllegalStateException for the same null.
        if( context == null){
            throw new IllegalArgumentException("context is null");
        }
        if(isShealthInstalled(context)){
            boolean enabled;
            try {
                // Rethrown with the same message; isShealthEnabled throws it when this second
                // lookup does not find the package.
                enabled = isShealthEnabled(context);
            } catch (IllegalStateException e) {
                throw new IllegalStateException(e.getMessage());
            }
            Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> isShealthEnabled : " + enabled);
            if(enabled){
                if( context == null){
                    throw new IllegalArgumentException("context is null");
                }
                Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> startSamsungHealth()");
                // A version code of -1 means getPackageInfo found no package, so the flow falls
                // back to the store as if the app were not installed.
                int sHealthVc = getShealthVersionCode(context);
                if (sHealthVc == -1) {
                    //case SSHealth is not installed exactly
                    startAppStore2(context);
                    return;
                }
                try {
                    PackageManager pm = context.getPackageManager();
                    Intent it = new Intent();
                    // Version codes below 4700000 get a plain launch of the package's main
                    // component with no extras, so the caller and destination arguments are
                    // ignored. For example, 4600000 takes this branch and 4700000 takes the other.
                    if (sHealthVc < 4700000) {
                        ComponentName cmpName = pm.getLaunchIntentForPackage(SHEALTH_PACKAGE_NAME).getComponent();
                        it.setComponent(cmpName);
                        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(it);
                    } else {
                        // These extras go on the inner intent, which carries no component of its
                        // own; only the outer intent is started.
                        it.putExtra(ExtraKey.CALLING_PACKAGE_NAME, callingPackageName);
                        it.putExtra(ExtraKey.CALLING_COMPONENT_NAME, callingComponentName);
                        it.putExtra(ExtraKey.TARGET_SERVICE_CONTROLLER_ID, targetServiceControllerId);
                        it.putExtra(ExtraKey.DEVICE_ID, deviceId);
                        it.putExtra(ExtraKey.ACTION, action);
                        it.putExtra(ExtraKey.DESTINATION_MENU, destinationMenu);

                        Intent launchIntent = new Intent();
                        launchIntent.setComponent(pm.getLaunchIntentForPackage(SHEALTH_PACKAGE_NAME).getComponent());
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // The inner intent is attached as a Parcelable extra, so Samsung Health
                        // receives the caller details nested under LAUNCH_INTENT.
                        launchIntent.putExtra(ExtraKey.LAUNCH_INTENT, it);

                        context.startActivity(launchIntent);
                        Log.d("[HealthConnectivity]", "startSamsungHealth() intent.getStringExtra(ExtraKey.DEVICE_ID)" + it.getStringExtra(ExtraKey.DEVICE_ID).substring(0,6));
                    }
                } catch (Exception e) {
                    // Any failure to resolve or start the activity, such as a null launch intent
                    // for the package, is only logged, so launchSamsungHealth returns normally.
                    Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> Exception : " + e.toString());
                    e.printStackTrace();
                }
            } else {
                // An installed but disabled app cannot be launched, so the user is taken to its
                // system app details screen, where it can be enabled.
                Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> startShealthApplicationInfo()");
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + SHEALTH_PACKAGE_NAME));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            startAppStore2(context);
        }
    }


    /**
     * Reports whether the package manager knows the package. NameNotFoundException is the only
     * not-installed signal, and the metadata requested by GET_META_DATA is not read.
     */
    private static boolean isShealthInstalled(Context context)
    {
        boolean bInstalled = false;

        if(context == null){
            throw new IllegalStateException("context is null");
        }

        Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> getShealthPackageStatus()");

        try {
            context.getPackageManager().getApplicationInfo(SHEALTH_PACKAGE_NAME, PackageManager.GET_META_DATA);
            bInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            bInstalled = false;
        }

        return bInstalled;
    }


    /**
     * Reads ApplicationInfo.enabled, which is false when the app has been disabled. Unlike
     * isShealthInstalled, it treats a missing package as an error and throws
     * IllegalStateException.
     */
    private static boolean isShealthEnabled(Context context) throws IllegalStateException {
        if(context == null){
            throw new IllegalStateException("context is null");
        }
        boolean enabled = false;
        try {
            ApplicationInfo pi = context.getPackageManager().getApplicationInfo(SHEALTH_PACKAGE_NAME, PackageManager.GET_META_DATA);
            enabled = pi.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("[HealthConnectivity]", "HealthConnectivityLaunch >> Exception : " + e.toString());
            throw new IllegalStateException(SHEALTH_PACKAGE_NAME + " is not installed.");
        }

        return enabled;
    }

    // getSHealthVersionCode() : return s health version code, or -1 if it is not installed.
    private static int getShealthVersionCode(Context context) {
        // Uses the integer versionCode of the installed package; NameNotFoundException is logged
        // and turned into -1 instead of being thrown.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        PackageManager packmanager = context.getPackageManager();
        PackageInfo packageInfo;
        int versionCode;

        try {
            packageInfo = packmanager.getPackageInfo(SHEALTH_PACKAGE_NAME, 0);
            versionCode = packageInfo.versionCode;
            Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> getSHealthVersionCode() : Version Code = " + versionCode + "\n"
                    + "getSHealthVersionCode() : Version Name = " + packageInfo.versionName);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("[HealthConnectivity]", "HealthConnectivityLaunch >> Exception : " + e.toString());
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Opens the Samsung Health page in the store that getInstalledStoreType picks, or does nothing
     * when no store is installed.
     */
    private static void startAppStore2(Context context) {
        Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> startAppStore()");

        if(context == null){
            throw new IllegalArgumentException("context is null");
        }

        int storeType = getInstalledStoreType(context);

        Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> getIntent() storeType : " + storeType);

        Intent it = new Intent();

        // Galaxy Apps is started by an explicit component with its own extras, rather than by a
        // market URI like the other stores.
        if (0 == storeType) {
            it.setComponent(new ComponentName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main"));
            it.setPackage("com.sec.android.app.samsungapps");
            it.putExtra(GalaxyAppsExtrakey.DIRECT_CALL, true);
            it.putExtra(GalaxyAppsExtrakey.CALLER_TYPE, 1);
            it.putExtra(GalaxyAppsExtrakey.GUID, SHEALTH_PACKAGE_NAME);
        }else {
            // Indices 1 to 4 share one market details URI and differ only in the target package,
            // which restricts the intent to that store. For example, index 3 opens the package's
            // details URI in the Baidu app.
            switch (storeType) {
                // When no store is found (-1) there is nothing to open, so no activity is
                // started.
                default:
                    Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> no available store");
                    return;
                case 1:/*google play*/
                    it.setData(Uri.parse("market://details?id=" + SHEALTH_PACKAGE_NAME));
                    it.setPackage("com.android.vending");
                    break;
                case 2:/*360*/
                    it.setData(Uri.parse("market://details?id=" + SHEALTH_PACKAGE_NAME));
                    it.setPackage("com.qihoo.appstore");
                    break;
                case 3:/*baidu*/
                    it.setData(Uri.parse("market://details?id=" + SHEALTH_PACKAGE_NAME));
                    it.setPackage("com.baidu.appsearch");
                    break;
                case 4:/*tencent*/
                    it.setData(Uri.parse("market://details?id=" + SHEALTH_PACKAGE_NAME));
                    it.setPackage("com.tencent.android.qqdownloader");
                    break;
            }
        }

        // Added after the branches, so the flag applies to both the Galaxy Apps intent and the
        // market intents.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> getIntent() intent : " + it.toString());
        context.startActivity(it);
    }

    /**
     * Returns the index of the first installed store in priority order, or IDX_NO_AVAILABLE_STORE
     * when none is found.
     */
    private static int getInstalledStoreType(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            throw new IllegalStateException("PackageManager is null");
        }
        Log.d("[HealthConnectivity]", "HealthConnectivityLaunch >> getInstalledStore");
        ArrayList<String> arr = new ArrayList();
        PackageInfo packageInfo;
        // Each add places a package at the index of its IDX constant. Because the packages are
        // added in order 0 to 4, the returned loop index equals the matching Store constant.
        arr.add(Store.IDX_GALAXY_APPS, Store.PKG_GALAXY_APPS);
        arr.add(Store.IDX_GOOGLE_PLAY, Store.PKG_GOOGLE_PLAY);
        arr.add(Store.IDX_CN_360_STORE, Store.PKG_CN_360_STORE);
        arr.add(Store.IDX_CN_BAIDU, Store.PKG_CN_BAIDU);
        arr.add(Store.IDX_CN_QQ, Store.PKG_CN_QQ);
        // Example: with only Google Play and the 360 store installed, index 0 throws
        // NameNotFoundException and is logged, index 1 succeeds, and 1 is returned, so the 360
        // store is never tried.
        for (int i = 0; i < arr.size(); i++) {
            try {
                packageInfo = packageManager.getPackageInfo(arr.get(i), 0);
                if (packageInfo != null) {
                    return i;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing store is expected here; the loop just moves to the next index.
                Log.e("[HealthConnectivity]", "HealthConnectivityLaunch >> Exception : " + e.toString());

            }
        }
        return HealthConnectivityLaunch.Store.IDX_NO_AVAILABLE_STORE;
    }




}
