/*
 * Shows paired Bluetooth devices from a list of BtDeviceInfo, one row each with the device name
 * and a connection status label. The accessors read or rename entries by position directly in the
 * list passed to the constructor, which is kept by reference. A single flag for the whole adapter
 * decides whether the status label shows, rather than a value per device.
 */
package com.samsung.android.app.scharm.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.connection.BtDeviceInfo;

import java.util.ArrayList;

public class PairedDevicesListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private final String TAG = "ConnectionsListAdapter";
    private ArrayList<BtDeviceInfo> mDeviceInfo;
    /**
     * Unboxed in getView, so a null value passed to the constructor throws a NullPointerException
     * on the first bind.
     */
    private Boolean mIsConnedted;


    public PairedDevicesListAdapter(Context context, ArrayList<BtDeviceInfo> deviceInfo, Boolean isConnected) {
        mDeviceInfo = deviceInfo;
        mIsConnedted = isConnected;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public String getDeviceName(int position) {
        return mDeviceInfo.get(position).getName();
    }

    public String getDeviceAddress(int position) {
        return mDeviceInfo.get(position).getAddress();
    }

    public int getDeviceStatus(int position) {
        return mDeviceInfo.get(position).getStatus();
    }

    /**
     * Changes only the model, and the row shows the new name on its next bind.
     */
    public void setDeviceName(int position, String name) {
        mDeviceInfo.get(position).setName(name);
    }

    @Override
    public int getCount() {
        return mDeviceInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.listitem_connections_paired, null);
            holder = new ViewHolder();

            holder.device = (TextView) convertView.findViewById(R.id.tv_deviceName);
            holder.status = (TextView) convertView.findViewById(R.id.tv_connectionStatus);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.device.setText(mDeviceInfo.get(position).getName());
        // Decided from the adapter-wide flag alone, so every row gets the same visibility. Both
        // branches set it because recycled rows keep their previous state.
        if (mIsConnedted) {
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        return convertView;
    }

    private static class ViewHolder {
        public TextView device;
        public TextView status;
    }
}
