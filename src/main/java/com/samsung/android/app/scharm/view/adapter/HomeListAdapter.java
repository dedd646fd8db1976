/*
 * Builds the home menu rows from HomeMenuInfo items, each with an icon and a title. The menu whose
 * id is 1 also gets an On/Off status read from the saved notification setting. When the adapter is
 * created for a disconnected state, that same menu gets a disabled icon, its row swallows touches
 * and its title is greyed, while the other rows stay usable. getItemId returns the menu id, so
 * click handlers receive that id rather than the position.
 */
package com.samsung.android.app.scharm.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.util.HomeMenuInfo;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;

import java.util.ArrayList;

public class HomeListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Fixed at construction, and no setter exists, so a change of connection state needs a new
     * adapter.
     */
    private boolean mInConnected;

    protected ArrayList<HomeMenuInfo> mHomeMenuInfo;

    public HomeListAdapter(Context context, boolean inConnected, ArrayList<HomeMenuInfo> homeMenuInfo) {
        mInConnected = inConnected;
        mHomeMenuInfo = homeMenuInfo;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mHomeMenuInfo.size();
    }

    @Override
    public HomeMenuInfo getItem(int position) {
        return mHomeMenuInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mHomeMenuInfo.get(position).getMenuId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HomeListViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_homemenu, null);
            holder = new HomeListViewHolder();

            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_menu = (TextView) convertView.findViewById(R.id.tv_menu);
            holder.tv_notiStatus = (TextView) convertView.findViewById(R.id.tv_notiStatus);
            convertView.setTag(holder);
        } else {
            holder = (HomeListViewHolder) convertView.getTag();
        }

        // The icon is reset from the model on every bind, so a recycled row that showed the
        // disabled icon gets its normal icon back.
        holder.iv_icon.setImageDrawable(mHomeMenuInfo.get(position).getMenuIcon());
        holder.tv_menu.setText(mHomeMenuInfo.get(position).getMenuName());

        // Visibility is set in both branches because a recycled row may come from the menu with id
        // 1.
        if (mHomeMenuInfo.get(position).getMenuId() == 1) {
            holder.tv_notiStatus.setVisibility(View.VISIBLE);

            // The setting is read from shared preferences on every bind, so the label shows the
            // value stored at the moment the row is drawn.
            if (SharedPreferencesUtil.loadNotificationSetting(mInflater.getContext())) {
                holder.tv_notiStatus.setText(R.string.menu_on);
            } else {
                holder.tv_notiStatus.setText(R.string.menu_off);
            }
        } else {
            holder.tv_notiStatus.setVisibility(View.GONE);
        }

        if ( !mInConnected) {
            if (mHomeMenuInfo.get(position).getMenuId() == 1) {
                // This must run after setImageDrawable above, which it overrides for this row.
                holder.iv_icon.setImageResource(R.drawable.layerlist_icon_notification_disable);
                // setViewEnable reads the ViewHolder tag, so it depends on the tag being set
                // earlier in this method.
                setViewEnable(convertView, mInConnected);
            } else {
                setViewEnable(convertView, true);
            }
        } else {
            setViewEnable(convertView, mInConnected);
        }

        return convertView;
    }

    /**
     * A listener that returns true marks every touch event on the row as handled, so the row does
     * not react to touches. Returning false leaves events to normal handling. The listener is
     * replaced on every bind, so a recycled row drops any blocking listener it had before.
     */
    private void setViewEnable(View view, boolean enable) {
        if (enable) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        ((HomeListViewHolder) view.getTag()).tv_menu.setEnabled(enable);
    }

    private static class HomeListViewHolder {
        public ImageView iv_icon;
        public TextView tv_menu;
        public TextView tv_notiStatus;
    }

}
