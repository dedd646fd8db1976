/*
 * Holds one home-screen menu entry: an id, a display name and an icon drawable. It is Parcelable,
 * but only the name is written and read back, so an entry rebuilt from a parcel has id 0 and a
 * null icon.
 */
package com.samsung.android.app.scharm.util;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class HomeMenuInfo implements Parcelable {
    private int mMenuId;
    private String mMenuName;
    private Drawable mMenuIcon;

    public HomeMenuInfo(int id, String name, Drawable icon) {
        mMenuId = id;
        mMenuName = name;
        mMenuIcon = icon;
    }

    /**
     * Reads the single string that writeToParcel writes; the read order must match the write
     * order.
     */
    protected HomeMenuInfo(Parcel in) {
        mMenuName = in.readString();
    }

    public static final Creator<HomeMenuInfo> CREATOR = new Creator<HomeMenuInfo>() {
        @Override
        public HomeMenuInfo createFromParcel(Parcel in) {
            return new HomeMenuInfo(in);
        }

        @Override
        public HomeMenuInfo[] newArray(int size) {
            return new HomeMenuInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMenuName);
    }

    public String getMenuName() {
        return mMenuName;
    }

    public void setMenuName(String menuName) {
        mMenuName = menuName;
    }

    public Drawable getMenuIcon() {
        return mMenuIcon;
    }

    public void setMenuIcon(Drawable menuIcon) {
        mMenuIcon = menuIcon;
    }

    public int getMenuId() {
        return mMenuId;
    }
}
