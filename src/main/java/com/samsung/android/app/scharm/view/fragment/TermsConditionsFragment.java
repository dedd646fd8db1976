/*
 * Shows the terms text from SCharmManager.getEulaMessage and enables the finish button only while
 * the agree box is checked. Pressing finish records agreement, moves to fragment 3, tells the
 * manager to go from pre-connection to after-connection, and shows the connection dialog. If the
 * fragment is destroyed without that press, the device is disconnected.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.manager.SCharmManager;
import com.samsung.android.app.scharm.view.activity.SCharmMain;

public class TermsConditionsFragment extends Fragment {

    private final String TAG = "TermsAndConditionsFragment";
    private Context mContext;
    private SCharmManager mSCharmManager;
    private CheckBox cb_agree;
    private Button btn_finish;
    /**
     * Set only by the finish button; onDestroy reads it to decide whether to disconnect.
     */
    private boolean agree = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mSCharmManager = SCharmManager.getInstance(mContext);

        View layout = inflater.inflate(R.layout.fragment_termsandcontidions, container, false);
        ((SCharmMain) getActivity()).setActionBarCustom(R.layout.actionbar_title, R.string.samsung_charm, null);
        cb_agree = (CheckBox) layout.findViewById(R.id.cb_agree);
        // The listener reads btn_finish, which is assigned further down. It only fires on a later
        // change of the box, and by then the field is set.
        cb_agree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    btn_finish.setEnabled(isChecked);
                }
        });

        LinearLayout ll_agree = (LinearLayout) layout.findViewById(R.id.ll_agree);

        ll_agree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cb_agree.setChecked(!cb_agree.isChecked());
            }
        });

        // Presses on the row are mirrored as the checkbox's pressed look. Returning false lets the
        // click still reach the row's OnClickListener, which toggles the box.
        ll_agree.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cb_agree.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                    cb_agree.setPressed(false);
                    break;
                }

                return false;
            }
        });

        TextView tv_termsConditions = (TextView) layout.findViewById(R.id.tv_termsConditions);
        String eula = mSCharmManager.getEulaMessage();
        tv_termsConditions.setText(eula);

        btn_finish = (Button) layout.findViewById(R.id.btn_finish);
        // Setting a listener does not fire it, so the button's starting state is set here from the
        // current box state.
        btn_finish.setEnabled(cb_agree.isChecked());
        btn_finish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                agree = true;
                ((SCharmMain) getActivity()).callFragment(3);
                // Runs after the activity is asked to switch to fragment 3, and before the
                // connection dialog is shown.
                mSCharmManager.movePreConnectionToAfterConnection();
                ((SCharmMain) getActivity()).showConnectionDialog();
            }
        });

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {

        // Leaving the terms without pressing finish disconnects the device. A fresh manager
        // instance is fetched from mContext rather than using the mSCharmManager field.
        if (agree == false) {
            SCharmManager.getInstance(mContext).disconnectDevice(true);
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SLog.p(TAG, "onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        SLog.p(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

}
