/*
 * Holds one app's row data for a notification app list (package, label, icon, list colour and
 * checked state) and lets it travel through a Parcel. writeToParcel and the Parcel constructor
 * must keep the same field order (byte, int, three strings, int), or every field after the first
 * mismatch is read wrong. The Drawable icon is never written, so a copy rebuilt from a Parcel has
 * a null icon and needs setAppIcon again.
 */
package com.samsung.android.app.scharm.notification;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class AppInfo implements Parcelable {
    private boolean mCheckBox;  // 앱 체크 on 또는 off
    private int mAppIconResId;
    private Drawable mAppIcon;
    private String mAppName;
    private String mPackageName;
    private String mActivityName;
    private int mListColor;

    /**
     * The icon resource id and activity name are not set here, so they stay at 0 and null.
     */
    public AppInfo(String packageName, Drawable appIcon, String appName, int listColor, boolean checkBox) {
        this.mPackageName = packageName;
        this.mAppIcon = appIcon;
        this.mAppName = appName;
        this.mListColor = listColor;
        this.mCheckBox = checkBox;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any nonzero byte becomes true.
     */
    protected AppInfo(Parcel in) {
        mCheckBox = in.readByte() != 0;
        mAppIconResId = in.readInt();
        mAppName = in.readString();
        mPackageName = in.readString();
        mActivityName = in.readString();
        mListColor = in.readInt();
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeByte((byte) (mCheckBox ? 1 : 0));
        parcel.writeInt(mAppIconResId);
        parcel.writeString(mAppName);
        parcel.writeString(mPackageName);
        parcel.writeString(mActivityName);
        parcel.writeInt(mListColor);
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String packageName) {
        this.mPackageName = packageName;
    }

    public int getListColor() {return mListColor;}

    public void setListColor(int listColor) {this.mListColor = listColor;}

    public Drawable getAppIcon() {
        return mAppIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.mAppIcon = appIcon;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) { this.mAppName = appName; }

    /**
     * Returns a boxed Boolean from the primitive field; setIsChecked unboxes its argument, so
     * passing null throws NullPointerException.
     */
    public Boolean getIsChecked() {
        return mCheckBox;
    }

    public void setIsChecked(Boolean isChecked) {
        mCheckBox = (isChecked);
    }
}
