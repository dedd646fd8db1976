/*
 * Supplies a grid or list with one row view per AppInfo, showing each app's name and icon. The
 * AppInfo list passed to the constructor is kept by reference, so setItemChecked, setColor and
 * removeItem change the same objects and list the caller holds. A single adapter-wide enable flag
 * dims every icon and disables every name at once. setListEnabled changes that flag and triggers a
 * rebind of the rows on screen.
 */
package com.samsung.android.app.scharm.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.notification.AppInfo;

import java.util.ArrayList;

public class AppGridAdapter extends BaseAdapter {

    protected Context mContext;
    /**
     * Kept by reference, not copied, and it is the same list that getAppList returns.
     */
    protected ArrayList<AppInfo> mAppInfo;
    private LayoutInflater mInflater = null;
    /**
     * Applies to every row alike and is read again on each getView call.
     */
    protected boolean mEnable = true;

    public AppGridAdapter(Context context, ArrayList<AppInfo> appInfo, boolean enable) {
        mContext = context;
        mAppInfo = appInfo;
        mEnable = enable;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mAppInfo.size();
    }

    @Override
    public AppInfo getItem(int position) {
        return mAppInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItemChecked(int position, boolean isChecked) {
        mAppInfo.get(position).setIsChecked(isChecked);
    }

    public int getColor(int position) {
        return mAppInfo.get(position).getListColor();
    }

    public void setColor(int position, int color) {
        mAppInfo.get(position).setListColor(color);
    }

    /**
     * Counts by a full scan of the AppInfo check flags. With five apps of which two are checked it
     * returns 2, and an empty list gives 0.
     */
    public int getCheckedListCount() {
        int mCheckedCount = 0;
        int listCount = mAppInfo.size();

        for (int i = 0; i < listCount; i++) {
            if (mAppInfo.get(i).getIsChecked()) {
                mCheckedCount++;
            }
        }

        return mCheckedCount;
    }

    public void setListEnabled(boolean enable) {
        mEnable = enable;
        // Without this call, rows already on screen would keep their old alpha and enabled state
        // until they are bound again.
        notifyDataSetChanged();
    }

    public void removeItem(String packageName) {
        String name = packageName;
        for (int i = 0; i < getCount(); i++) {
            if (mAppInfo.get(i).getPackageName().equals(name)) {
                mAppInfo.remove(i);
            }
        }
    }

    public ArrayList<AppInfo> getAppList() {
        return mAppInfo;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered. Its children are looked up
        // once and cached in a ViewHolder tag, so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_noti_selectedapplist, null);
            holder = new ViewHolder();

            holder.appFrame = (LinearLayout) convertView.findViewById(R.id.gv_frame);
            holder.appName = (TextView) convertView.findViewById(R.id.gv_appName);
            holder.appImage = (ImageView) convertView.findViewById(R.id.gv_appIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.appName.setText(mAppInfo.get(position).getAppName());
        holder.appImage.setImageDrawable(mAppInfo.get(position).getAppIcon());

        // Enabled rows show the icon at full opacity. Disabled rows show it at 0.36 alpha, and the
        // name is also de-activated and disabled.
        if (mEnable) {
            holder.appImage.setAlpha(1.0f);
            holder.appName.setActivated(mEnable);
        } else {
            holder.appImage.setAlpha(0.36f);
            holder.appName.setActivated(mEnable);
        }

        holder.appName.setEnabled(mEnable);

        return convertView;
    }

    public static class ViewHolder {
        public LinearLayout appFrame;
        public TextView appName;
        public ImageView appImage;
    }

}
