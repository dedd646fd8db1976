/*
 * Backs a checkable list of apps in which each row shows an AppInfo's name, its icon and a check
 * box bound to that item's checked flag. The checked state lives in the AppInfo objects, so
 * setItemChecked, setAllItemChecked and the uncheck helpers change the model, and the check boxes
 * follow on the next bind. addListItem swaps in a fresh list while carrying over the checked flags
 * of items with matching package names. Both the check box widget and its tint depend on the
 * Samsung UX flag passed in and on the platform API level.
 */
package com.samsung.android.app.scharm.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.notification.AppInfo;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {

    protected Context mContext;
    protected ArrayList<AppInfo> mAppInfo;
    private LayoutInflater mInflater = null;
    /**
     * Set from the constructor's Samsung UX flag. It picks the check box id and decides whether a
     * custom tint is applied.
     */
    private boolean mIsSamsungDevice;

    public AppListAdapter(Context context, ArrayList<AppInfo> appInfo, boolean mIsSamsungUX) {
        mContext = context;
        mAppInfo = appInfo;
        mIsSamsungDevice = mIsSamsungUX;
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

    public boolean getItemChecked(int position) {
        return mAppInfo.get(position).getIsChecked();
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

    /**
     * Changes only the model. The caller has to call notifyDataSetChanged for the visible check
     * boxes to update, unlike the uncheck helpers below, which notify themselves.
     */
    public void setAllItemChecked(boolean flag) {
        for (int i = 0; i < mAppInfo.size(); i++) {
            mAppInfo.get(i).setIsChecked(flag);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_applist, null);
            holder = new ViewHolder();
            holder.appName = (TextView) convertView.findViewById(R.id.app_name);
            holder.appImage = (ImageView) convertView.findViewById(R.id.app_image);

            // With the Samsung UX flag on API level 21, a different check box from the layout is
            // used. The choice is made once when the row is inflated and stays with that view when
            // it is recycled.
            if (mIsSamsungDevice && Build.VERSION.SDK_INT == 21) {
                holder.appCheckBox = (CheckBox) convertView.findViewById(R.id.cb_selected_l);
            } else {
                holder.appCheckBox = (CheckBox) convertView.findViewById(R.id.cb_selected);
            }

            holder.appCheckBox.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.appName.setText(mAppInfo.get(position).getAppName());
        holder.appImage.setImageDrawable(mAppInfo.get(position).getAppIcon());

        // The checked state is rebound on every call because a recycled row still carries the
        // previous item's state.
        holder.appCheckBox.setChecked(mAppInfo.get(position).getIsChecked());

        // setButtonTintList exists only from API 21, so the tint is built only there. The
        // unchecked state maps to the unselected color and the checked state to the selected
        // color.
        if (!mIsSamsungDevice
                && Build.VERSION.SDK_INT >= 21)
        {
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };

            int[] colors = new int[] {
                    mContext.getResources().getColor(R.color.winset_checkbox_state_unselected_color),
                    mContext.getResources().getColor(R.color.winset_checkbox_state_selected_color)
            };

            ColorStateList myList = new ColorStateList(states, colors);

            holder.appCheckBox.setButtonTintList(myList);
        }


        return convertView;
    }

    private static class ViewHolder {
        public TextView appName;
        public ImageView appImage;
        public CheckBox appCheckBox;
    }

    /**
     * For each new item, the first current item with the same package name passes on its checked
     * flag, and packages that are new keep their own flag. For example, if the old list had a
     * package checked and the new list holds it unchecked, it ends up checked. The new list then
     * replaces mAppInfo without notifying the view.
     */
    public void addListItem(ArrayList<AppInfo> appList) {

        for (int i = 0; i < appList.size(); i++) {
            for (int j = 0; j < mAppInfo.size(); j++) {
                if (appList.get(i).getPackageName().equals(mAppInfo.get(j).getPackageName())) {
                    appList.get(i).setIsChecked(mAppInfo.get(j).getIsChecked());
                    break;
                }
            }
        }
        mAppInfo = appList;
    }

    /**
     * Unchecks only the first entry with this package name and notifies only when such an entry is
     * found. A list without it is left untouched.
     */
    public void uncheckIncommingCall() {
        for (int i = 0; i < mAppInfo.size(); i++) {
            if (mAppInfo.get(i).getPackageName().equals("com.android.incoming")) {
                mAppInfo.get(i).setIsChecked(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Follows the same pattern as uncheckIncommingCall, applied to the missed-call entry.
     */
    public void uncheckMissedCall() {
        for (int j = 0; j < mAppInfo.size(); j++) {
            if (mAppInfo.get(j).getPackageName().equals("com.android.charm.missedcall")) {
                mAppInfo.get(j).setIsChecked(false);
                notifyDataSetChanged();
                break;
            }
        }
    }

}
