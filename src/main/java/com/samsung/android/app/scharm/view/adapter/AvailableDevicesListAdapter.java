/*
 * Lists Bluetooth devices by name, with one text row per BluetoothDevice in the list given to the
 * constructor. Rows are recycled through a ViewHolder tag, and each bind reads the device name
 * straight from that list.
 */
package com.samsung.android.app.scharm.view.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;

import java.util.ArrayList;

public class AvailableDevicesListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private final String TAG = "ConnectionsListAdapter";
    /**
     * Kept by reference, so getCount and getView always read the caller's current list.
     */
    private ArrayList<BluetoothDevice> mDeviceName;

    public AvailableDevicesListAdapter(Context context, ArrayList<BluetoothDevice> deviceName) {
        mDeviceName = deviceName;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDeviceName.size();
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
            convertView = mInflater.inflate(R.layout.listitem_connections_available, null);
            holder = new ViewHolder();

            holder.device = (TextView) convertView.findViewById(R.id.tv_deviceName);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The name is read twice, once for the log line and once for the row text.
        // BluetoothDevice.getName can return null, and in that case the log shows "null" and the
        // row text is empty.
        SLog.p(TAG, " mDeviceName.get(position)  " + mDeviceName.get(position).getName());
        holder.device.setText(mDeviceName.get(position).getName());

        return convertView;
    }

    static class ViewHolder {
        public TextView device;
    }
}
