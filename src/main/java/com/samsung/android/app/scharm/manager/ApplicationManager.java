/*
 * A process-wide singleton that caches the launcher activities reported by PackageManager. From
 * that cache it derives an AppInfo list, a preferred store package and the launcher component of
 * the com.sec.android.app.shealth package, and it also tracks that package's installed flag,
 * version code and label. updateAppList refreshes the cache and the tracked-package state, and
 * each query method calls it first if the cache is still null. setIsSHealthInstalled lets callers
 * push an install or removal change. The installed-app list puts two fixed call entries first,
 * then the launcher apps not named in an XML resource, one entry per package, with bitmap icons
 * scaled to 100 by 100 pixels.
 */
package com.samsung.android.app.scharm.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.notification.AppInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ApplicationManager implements IApplicationManager {
    private final String TAG = "ApplicationManager";

    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static ApplicationManager mInstance = null;
    private Context mContext;
    /**
     * Launcher activities from the last updateAppList call; one package can appear several times,
     * once per launcher activity.
     */
    private List<ResolveInfo> mAppList;
    private boolean mIsSHealthInstalled = false;
    private int mSHealthVeresionCode = 0;
    /**
     * Starts as a string-resource label set in the constructor and is replaced by the package's
     * own loaded label whenever it is found among the launcher entries.
     */
    private String mSHealthAppLabel = null;

    private ApplicationManager(Context context) {
        this.mContext = context;
        // Always true here, since the field starts null, so a fresh instance gets the resource
        // label as its default.
        if (mSHealthAppLabel == null)
            mSHealthAppLabel = mContext.getString(R.string.home_list_item_samsung_health);
        // Fills mAppList and the tracked-package fields before the instance is handed out.
        updateAppList();
    }

    public static ApplicationManager getInstance(Context context) {
        // Locking on the class keeps two threads from each building an instance; once it exists,
        // the context passed on later calls is ignored.
        synchronized (ApplicationManager.class) {
            if (mInstance == null)
                mInstance = new ApplicationManager(context);
            return mInstance;
        }
    }

    public ArrayList<AppInfo> getInstalledAppList() {
        SLog.p(TAG, "getInstalledAppList()");

        // Refills only when the cache is null; otherwise the list cached by the last updateAppList
        // call is used as is.
        if (mAppList == null)
            updateAppList();

        ArrayList<AppInfo> installedAppList = new ArrayList<AppInfo>();
        // The two synthetic call entries come first, and their package names also take part in the
        // duplicate check below.
        installedAppList.add(getIncomingCallAppInfo());
        installedAppList.add(getMissedCallAppInfo());

        // Read from the XML resource on every call, not cached.
        ArrayList<String> excludeAppList = getExcludeAppList();

        for (ResolveInfo mInstalledApp : mAppList) {
            String pkgName = mInstalledApp.activityInfo.applicationInfo.packageName;
            SLog.d(TAG, "Check app pkg name for add : " + pkgName);
            // An excluded package also skips the label refresh below.
            if (excludeAppList.contains(pkgName))
                continue;

            if (mInstalledApp.activityInfo.applicationInfo.packageName.equals("com.sec.android.app.shealth"))
                mSHealthAppLabel = mInstalledApp.activityInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();

            // Linear scan by package name: a package with two launcher activities yields one
            // entry, taken from whichever activity comes first in mAppList.
            boolean isContained = false;
            for (int i = 0; i < installedAppList.size(); i++) {
                if (installedAppList.get(i).getPackageName().equals(pkgName)) {
                    isContained = true;
                    break;
                }
            }

            if (!isContained) {
                Drawable resizedIcon;
                try {
                    Drawable appIcon = mInstalledApp.activityInfo.applicationInfo.loadIcon(mContext.getPackageManager());
                    // Only bitmap icons are scaled; other drawable types are passed through at
                    // their own size.
                    if (appIcon instanceof BitmapDrawable) {
                        Bitmap oriBitmap = ((BitmapDrawable) appIcon).getBitmap();
                        // Stretched to exactly 100 by 100 pixels with filtering, whatever the
                        // source's aspect ratio.
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(oriBitmap,
                                100,
                                100,
                                true);
                        resizedIcon = new BitmapDrawable(mContext.getResources(), resizedBitmap);
                    } else {
                        SLog.c(TAG, "not bitmap");
                        resizedIcon = appIcon;
                    }
                } catch (Exception e) {
                    // Any failure while loading or scaling falls back to a fixed placeholder
                    // drawable, so the entry is still added.
                    resizedIcon = mContext.getResources().getDrawable(R.drawable.icon_bg_dim);
                }

                String appLabel = mInstalledApp.activityInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                SLog.d(TAG, "Added appLabel : " + appLabel + "\tpkgName : " + pkgName);
                installedAppList.add(new AppInfo(pkgName, resizedIcon, appLabel, 0, false));
            }
        }
        return installedAppList;
    }

    public String getAppStorePackageName() {
        SLog.p(TAG, "getAppStorePackageName()");

        if (mAppList == null)
            updateAppList();

        // Candidates are tried in array order, so the first one found among launcher entries wins
        // even if later ones are installed too; the method returns null when none matches.
        String[] appList = {"com.sec.android.app.samsungapps", "com.android.vending", "com.qihoo.appstore", "com.baidu.appsearch", "com.tencent.android.qqdownloader"};
        for (String app : appList) {
            for (ResolveInfo mInstalledApp : mAppList) {
                if (mInstalledApp.activityInfo.applicationInfo.packageName.equals(app))
                    return mInstalledApp.activityInfo.packageName;
            }
        }
        return null;
    }

    public ComponentName getSHealthComponentName() {
        SLog.p(TAG, "getSHealthComponentName()");

        if (mAppList == null)
            updateAppList();

        ComponentName sHealth = null;
        for (ResolveInfo mInstalledApp : mAppList) {
            // Returns the first launcher activity of the tracked package; the null fallback below
            // is reached only when the package has no launcher entry.
            if (mInstalledApp.activityInfo.applicationInfo.packageName.equals("com.sec.android.app.shealth"))
                return new ComponentName(mInstalledApp.activityInfo.packageName, mInstalledApp.activityInfo.name);
        }
        return sHealth;
    }

    public void setIsSHealthInstalled(boolean isInstalled) {
        mIsSHealthInstalled = isInstalled;
        // On install, reads the version code and refreshes the label from the cached launcher
        // list, which is not queried again here.
        if (isInstalled) {
            try {
                PackageManager pm = mContext.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo("com.sec.android.app.shealth", PackageManager.GET_META_DATA);
                mSHealthVeresionCode = packageInfo.versionCode;

                for (ResolveInfo mInstalledApp : mAppList) {
                    if (mInstalledApp.activityInfo.applicationInfo.packageName.equals("com.sec.android.app.shealth"))
                        mSHealthAppLabel = mInstalledApp.activityInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A lookup failure leaves the flag true and the version code unchanged, and the
                // finally block logs whatever version is stored.
                e.printStackTrace();
            } finally {
                SLog.d(TAG, "S Health is installed, version : " + mSHealthVeresionCode);
            }
        } else {
            // Removal resets the version code to 0; the label keeps its last value.
            mSHealthVeresionCode = 0;
            SLog.d(TAG, "S Health is removed");
        }
    }

    public boolean isIsSHealthInstalled() {
        return mIsSHealthInstalled;
    }

    public void updateAppList() {
        SLog.p(TAG, "updateAppList()");
        // ACTION_MAIN with CATEGORY_LAUNCHER matches launcher-visible activities, so packages
        // without one never appear in mAppList.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pMgr = mContext.getPackageManager();
        mAppList = pMgr.queryIntentActivities(intent, 0);

        try {
            // Throws NameNotFoundException when the package is not installed, which sends control
            // to the catch that clears the flag.
            PackageInfo packageInfo = pMgr.getPackageInfo("com.sec.android.app.shealth", PackageManager.GET_ACTIVITIES);
            mIsSHealthInstalled = true;
            mSHealthVeresionCode = packageInfo.versionCode;

            // This loop runs only when the lookup above succeeded, so the per-app log lines appear
            // only in that case.
            for (ResolveInfo mInstalledApp : mAppList) {
                if (mInstalledApp.activityInfo.applicationInfo.packageName.equals("com.sec.android.app.shealth"))
                    mSHealthAppLabel = mInstalledApp.activityInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();

                SLog.d(TAG, "Installed app list is : " + mInstalledApp.activityInfo.applicationInfo.packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            mIsSHealthInstalled = false;
            e.printStackTrace();
        }
    }

    private AppInfo getIncomingCallAppInfo() {
        String appLabel = mContext.getResources().getString(R.string.led_notifications_incoming_call);
        Drawable appIcon = mContext.getResources().getDrawable(R.drawable.icon_noti_incoming_call);
        // A fixed pseudo package name lets this entry sit in the same list as real apps and take
        // part in the duplicate check.
        return new AppInfo("com.android.incoming", appIcon, appLabel, 0, false);
    }

    private AppInfo getMissedCallAppInfo() {
        String appLabel = mContext.getResources().getString(R.string.led_notifications_missed_call);
        Drawable appIcon = mContext.getResources().getDrawable(R.drawable.icon_noti_missed_call);
        return new AppInfo("com.android.charm.missedcall", appIcon, appLabel, 0, false);
    }

    /**
     * Collects the text of the exclude resource as package names; on a parse or IO error it
     * returns the names gathered up to that point.
     */
    private ArrayList<String> getExcludeAppList() {
        ArrayList<String> excludeAppList = new ArrayList<String>();

        XmlPullParser parser = mContext.getResources().getXml(R.xml.vn_exclude_apps);
        if (parser != null) {
            try {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only TEXT events are kept; tag names and attributes are ignored.
                    if (eventType == XmlPullParser.TEXT) {
                        excludeAppList.add(parser.getText());
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return excludeAppList;
    }

    public int getSHealthVeresionCode() {
        SLog.d(TAG, "getSHealthVersionCode : " + mSHealthVeresionCode);
        return mSHealthVeresionCode;
    }

    public String getSHealthAppLabel() {
        SLog.d(TAG, "getSHealthAppLabel : " + mSHealthAppLabel);
        return mSHealthAppLabel;
    }
}
