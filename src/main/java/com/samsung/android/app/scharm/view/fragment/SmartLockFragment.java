/*
 * Shows one switch that turns the smart lock setting on or off, stores the choice in shared
 * preferences, and pairs or unpairs the device to match. The saved value sets the switch and its
 * On/Off label when the view is built. Connection status changes are posted to mHandler; when the
 * status is connected, the stored value is applied to the switch again. The home action hands
 * control back to the activity with callFragment(3). Teardown in onDestroyView clears queued
 * messages, unregisters the listener and drops the manager reference.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.util.SharedPreferencesUtil;
import com.samsung.android.app.scharm.view.CustomMenu;
import com.samsung.android.app.scharm.view.activity.SCharmMain;

public class SmartLockFragment extends Fragment {

    private final String TAG = "MuteAlarmActivity";

    private Context mContext = null;
    SCharmManager mSCharmManager = null;

    private TextView tv_master;
    private Switch switch_master;
    private RelativeLayout switch_layout;

    private ConnectionEventHandler mConnectionEventHandler = null;
    private ConnectionEventHandler.ConnectionEventListener mConnectionEventListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SLog.p(TAG, "onCreateView");

        mContext = getActivity();
        mSCharmManager = SCharmManager.getInstance(mContext);

        View v = inflater.inflate(R.layout.fragment_smart_lock, null);

        // The action bar is replaced with a home-as-up layout. Its home view calls
        // onOptionsItemSelected with a CustomMenu, so a tap there and the menu home item share one
        // exit path.
        View actionbar = ((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_home_as_up,
                R.string.home_list_item_mute_alarm, null);
        View home = actionbar.findViewById(R.id.home);
        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                CustomMenu menu = new CustomMenu();
                onOptionsItemSelected(menu);
            }
        });

        tv_master = (TextView) v.findViewById(R.id.tv_master);
        switch_master = (Switch) v.findViewById(R.id.switch_marster);
        // The saved value is applied before the listener is attached, so opening the screen
        // neither saves the setting again nor calls doPairDevice.
        boolean master = SharedPreferencesUtil.loadSmartLockSetting(getActivity().getApplicationContext());
        switch_master.setChecked(master);
        setMasterOnOff(master);
        switch_master.setOnCheckedChangeListener(mOnCheckedChangeListener);

        switch_layout = (RelativeLayout) v.findViewById(R.id.switch_layout);

        // Tapping anywhere on the row flips the switch. If the checked state changes,
        // mOnCheckedChangeListener runs, and the new value is saved and paired or unpaired.
        switch_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SLog.p(TAG, "switch layout onclick");
                boolean b = !switch_master.isChecked();
                switch_master.setChecked(b);
            }
        });

        setHasOptionsMenu(true);

        mConnectionEventHandler = new ConnectionEventHandler(TAG);
        mConnectionEventListener = new ConnectionEventHandler.ConnectionEventListener() {
            @Override
            public void onConnectionStatusChanged(int status) {
                SLog.p(TAG, "OnStatusChanged  status = " + status);
                // The status code itself becomes msg.what, so handleMessage switches on raw status
                // values on the handler's thread.
                mHandler.sendEmptyMessage(status);
            }
        };
        mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, mConnectionEventListener);
        return v;
    }

    /**
     * Runs on each change of the switch's checked state, whether from a user tap, the row click or
     * mHandler. It persists the value first, then asks the manager to pair when on or unpair when
     * off, and finally updates the label.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

            if (arg0.getId() == R.id.switch_marster) {

                SharedPreferencesUtil.saveSmartLockSetting(getActivity().getApplicationContext(), arg1);

                if (arg1) {
                    mSCharmManager.doPairDevice();
                } else {
                    mSCharmManager.doUnPairDevice();
                }

                setMasterOnOff(arg1);
            }
        }
    };

    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            SLog.p(TAG, "mMainHandler  msg.what = " + msg.what);

            // onDestroyView nulls mSCharmManager, so a status that arrives after teardown stops
            // here.
            if (mSCharmManager == null) {
                SLog.p(TAG, "mSCharmManager == null ");
                return;
            }

            switch (msg.what) {
            case 0:
                break;
            // status 2 means connected
            case 2:

                boolean isMute = SharedPreferencesUtil.loadSmartLockSetting(getActivity().getApplicationContext());
                // The listener is already attached at this point. If the stored value differs from
                // the switch, this setChecked fires it, which saves the value and calls
                // doPairDevice or doUnPairDevice again.
                switch_master.setChecked(isMute);
                setMasterOnOff(isMute);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Only changes the label text; the parameter is the smart lock setting, so true shows the "on"
     * string.
     */
    private void setMasterOnOff(boolean isMute) {
        if (isMute) {
            tv_master.setText(getString(R.string.menu_on));
        } else {
            tv_master.setText(getString(R.string.menu_off));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            // Any other item falls through to the superclass. The home item instead asks the
            // activity for fragment 3 with "result" set to false.
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", false);
            ((SCharmMain) getActivity()).callFragment(3, bundle);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {

        // Clears queued status messages first, so none run against views or a manager that is
        // being released.
        mHandler.removeCallbacksAndMessages(null);

        mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);

        mContext = null;
        mSCharmManager = null;

        super.onDestroyView();
    }

}
