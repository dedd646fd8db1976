/*
 * Declares the app queries ApplicationManager implements: the installed-app list, a store package
 * name, a launcher component, and an installed flag with its setter.
 */
package com.samsung.android.app.scharm.manager;

import android.content.ComponentName;

import com.samsung.android.app.scharm.notification.AppInfo;

import java.util.ArrayList;

public interface IApplicationManager {
    public ArrayList<AppInfo> getInstalledAppList();
    public String getAppStorePackageName();
    public ComponentName getSHealthComponentName();
    public void setIsSHealthInstalled(boolean isInstalled);
    public boolean isIsSHealthInstalled();
}
