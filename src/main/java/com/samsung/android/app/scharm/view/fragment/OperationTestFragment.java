/*
 * Provides a test screen that sends operation commands to the connected device and shows the
 * decoded replies in a scrolling text view. Each button click calls requestOperationCMD with a
 * code from 1 to 4, or opens a dialog that sends a raw write-address command through sendCMD.
 * Replies reach the receive-data listener as hex strings whose second byte selects a decoder. Each
 * decoder formats a line and posts it to mHandler as message 101, which appends it to
 * mCMDReceiveTV. Both listeners are registered with SCharmManager in onCreateView and removed in
 * onDestroy.
 */
package com.samsung.android.app.scharm.view.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.app.scharm.R;
import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.app.scharm.eventhandler.ConnectionEventHandler;
import com.samsung.android.app.scharm.eventhandler.ReceiveDataEventHandler;
import com.samsung.android.app.scharm.manager.SCharmManager;

public class OperationTestFragment extends Fragment implements View.OnClickListener {

    private final String TAG = "OperationTestFragment";
    Context mContext = null;
    SCharmManager mSCharmManager = null;
    Button btn_fw_version;
    Button btn_bd_addr;
    Button btn_sensor_raw;
    Button btn_rssi;
    Button btn_write_bd_addr;
    /**
     * Output log, filled only by mHandler's case 101, one line per decoded reply.
     */
    private TextView mCMDReceiveTV = null;
    /**
     * Set from the manager's status when the view is created, then kept up to date by the
     * connection listener; onClick reads it.
     */
    private boolean isConnected = false;

    private ConnectionEventHandler mConnectionEventHandler;
    private ConnectionEventHandler.ConnectionEventListener mConnectionEventListener;
    private ReceiveDataEventHandler mReceiveDataEventHandler;
    private ReceiveDataEventHandler.ReceiveDataEventListener mReceiveDataEventListener;

    /**
     * Created with no explicit Looper, so it runs on the thread that constructed the fragment; the
     * receive listener posts here rather than touching the TextView directly.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            SLog.p("OperationTestFragment", "mMainHandler  msg.what = " + msg.what);

            switch (msg.what) {

            // Status-like codes are accepted but ignored; only 101 carries text.
            case 0:
            case 2:
            case 4:

                break;

            // 101: text of a received operation command response
            case 101:

                String data = (String) msg.obj;
                mCMDReceiveTV.append(data + "\n");
                break;

            default:
                break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mContext = getActivity();
        mSCharmManager = SCharmManager.getInstance(mContext);

        View layout = inflater.inflate(R.layout.fragment_operation_test, container, false);

        mConnectionEventHandler = new ConnectionEventHandler("OperationTestFragment");
        // Maps every status to a boolean: 2 sets isConnected, any other value clears it.
        mConnectionEventListener = new ConnectionEventHandler.ConnectionEventListener() {
            @Override
            public void onConnectionStatusChanged(int status) {
                SLog.p("OperationTestFragment", "OnStatusChanged  status = " + status);
                // status 2 means connected
                if (status == 2) {
                    isConnected = true;
                } else {
                    isConnected = false;
                }
            }
        };
        mSCharmManager.addEventHandlerToManager(mConnectionEventHandler, mConnectionEventListener);
        mReceiveDataEventHandler = new ReceiveDataEventHandler("OperationTestFragment");
        // Decodes a reply string such as "xx90…": characters 2–3 are parsed as hex into cmd, and
        // characters from index 4 onward are the payload. A string shorter than 4 characters makes
        // substring throw, and non-hex characters make parseInt throw.
        mReceiveDataEventListener = new ReceiveDataEventHandler.ReceiveDataEventListener() {

            @Override
            public void onReceiveData(String data) {

                Message msg;

                msg = new Message();
                SLog.p("OperationTestFragment", "OnReceiveData  data = " + data);
                String temp = data.substring(2, 4);
                SLog.p("OperationTestFragment", "OnReceiveData  temp = " + temp);
                int cmd = Integer.parseInt(temp, 16);
                switch (cmd) {

                case 0x90:

                    String month = null;
                    String date = null;

                    // Payloads over six characters are split: the first six go after the label,
                    // and the rest after " H/W v". For a 14-character reply, characters 4–9 are
                    // the first part and 10–13 are the second.
                    if (data.length() > 10) {
                        month = data.substring(4, 10);
                        date = data.substring(10, data.length());
                        msg.obj = ConvertCommandToString(cmd) + month + "   H/W v" + date;
                    } else {
                        month = data.substring(4, data.length());
                        msg.obj = ConvertCommandToString(cmd) + month;
                    }

                    msg.what = 101;
                    mHandler.sendMessage(msg);
                    break;

                case 0xA0:

                    // Pairs are read from the end of the payload, and each is followed by ':'. For
                    // example, "112233" gives "33:22:11:". The loop assumes an even number of
                    // characters.
                    String orgdata = data.substring(4, data.length());
                    int length = orgdata.length();
                    String result_data = "";
                    while (length > 0) {
                        result_data = result_data + orgdata.substring(length - 2, length) + ":";
                        length -= 2;
                    }

                    msg.obj = ConvertCommandToString(cmd) + result_data;
                    msg.what = 101;
                    mHandler.sendMessage(msg);
                    break;

                case 0xB0:

                    orgdata = data.substring(4, data.length());
                    SLog.p("OperationTestFragment", "OnReceiveData  orgdata = " + orgdata + "   length = "
                            + orgdata.length());
                    // Fewer than 12 payload characters (three 4-digit axes) drops the reply, and
                    // no line is posted.
                    if (orgdata.length() < 12)
                        return;

                    String orgdata_x = orgdata.substring(0, 4);
                    String orgdata_y = orgdata.substring(4, 8);
                    String orgdata_z = orgdata.substring(8, 12);
                    int x = Integer.parseInt(orgdata_x, 16);

                    // Each axis is a 16-bit two's complement value: 0x8000 and above is
                    // negative, so "FFFE" gives 65534 - 65536 = -2.
                    if (x >= 0x8000)
                        x = x - 0x10000;

                    int y = Integer.parseInt(orgdata_y, 16);

                    // Same 16-bit sign conversion as x.
                    if (y >= 0x8000)
                        y = y - 0x10000;

                    int z = Integer.parseInt(orgdata_z, 16);

                    if (z >= 0x8000)
                        z = z - 0x10000;

                    msg.obj = ConvertCommandToString(cmd) + " x = " + x + "  y = " + y + "  z = " + z + "\n                     hex : " + orgdata;
                    msg.what = 101;
                    mHandler.sendMessage(msg);
                    break;

                case 0xC0:

                    // Only payload characters 4–5 are read, as an unsigned byte: "C8" shows "RSSI
                    // : 200".
                    msg.obj = ConvertCommandToString(cmd) + Integer.parseInt(data.substring(4, 6), 16);

                    msg.what = 101;
                    mHandler.sendMessage(msg);
                    break;

                case 0xD0:

                    // Only the last two characters of the reply decide the outcome. Hex "01"
                    // reports success; any other value reports failure.
                    length = data.length();
                    month = data.substring(length - 2, length);
                    int month_int = Integer.parseInt(month, 16);

                    if (month_int == 1) {
                        msg.obj = "Write BD Address Success !";
                        msg.what = 101;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.obj = "Write BD Address fail !!!!";
                        msg.what = 101;
                        mHandler.sendMessage(msg);
                    }
                    break;

                default:

                    break;
                }
            }

            @Override
            public void onReceiveData(int port) {

            }
        };
        mSCharmManager.addEventHandlerToManager(mReceiveDataEventHandler, mReceiveDataEventListener);

        btn_fw_version = (Button) layout.findViewById(R.id.btn_fw_version);
        btn_fw_version.setOnClickListener(this);
        btn_bd_addr = (Button) layout.findViewById(R.id.btn_bd_addr);
        btn_bd_addr.setOnClickListener(this);
        btn_sensor_raw = (Button) layout.findViewById(R.id.btn_sensor_raw);
        btn_sensor_raw.setOnClickListener(this);
        btn_rssi = (Button) layout.findViewById(R.id.btn_rssi);
        btn_rssi.setOnClickListener(this);
        btn_write_bd_addr = (Button) layout.findViewById(R.id.btn_write_bd_addr);
        btn_write_bd_addr.setOnClickListener(this);

        mCMDReceiveTV = (TextView) layout.findViewById(R.id.tv_result);
        mCMDReceiveTV.setMovementMethod(new ScrollingMovementMethod());

        // The listener only reports later changes, so the starting state is read from the manager
        // here; 2 again means connected.
        isConnected = (mSCharmManager.getConnectionStatus() == 2)? true : false;

        return layout;
    }

    @Override
    public void onDestroy() {
        // Unregisters both handlers so the manager stops calling listeners that hold this fragment
        // and its views.
        mSCharmManager.removeEventHandlerToManager(mConnectionEventHandler);
        mSCharmManager.removeEventHandlerToManager(mReceiveDataEventHandler);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case android.R.id.home:
            getActivity().onBackPressed();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        // Only a toast is shown here; the switch below runs whether connected or not.
        if (!isConnected) {
            Toast.makeText(mContext, "Disconnected Status !!!", Toast.LENGTH_LONG).show();
        }

        switch (v.getId()) {
        case R.id.btn_fw_version:
            SLog.p(TAG, "onClick  btn_fw_version ");
            // Codes 1–4 match the four read buttons in order: firmware version, BD address, raw
            // sensor data and RSSI. Their replies come back through the receive listener.
            mSCharmManager.requestOperationCMD(1);
            break;
        case R.id.btn_bd_addr:
            SLog.p(TAG, "onClick  btn_bd_addr ");
            mSCharmManager.requestOperationCMD(2);
            break;
        case R.id.btn_sensor_raw:
            SLog.p(TAG, "onClick  btn_sensor_raw ");
            mSCharmManager.requestOperationCMD(3);
            break;
        case R.id.btn_rssi:
            SLog.p(TAG, "onClick  btn_rssi ");
            mSCharmManager.requestOperationCMD(4);
            break;
        case R.id.btn_write_bd_addr:
            SLog.p(TAG, "onClick  btn_write_bd_addr ");

            show_dialog_for_wirte_bd_addr();
            break;
        default:
            break;
        }
    }

    /**
     * Non-null only while the write dialog exists; both buttons reset it, so each new opening
     * builds a fresh dialog with an empty EditText.
     */
    private AlertDialog mDialog = null;

    /**
     * Builds the dialog only if none exists, then shows it. Because it is not cancelable, it
     * closes only through one of its two buttons.
     */
    private void show_dialog_for_wirte_bd_addr() {

        if (mDialog == null) {

            final EditText mEditTxt = new EditText(mContext);
            mEditTxt.setPadding(100, 0, 100, 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            mDialog = builder.setTitle("write BD Address").setMessage("Enter value to set BD Address").setCancelable(false)
                    .setView(mEditTxt)
                    .setNegativeButton(R.string.dialog_negative_button_text, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            mDialog.dismiss();
                            mDialog = null;
                            return;
                        }

                    }).setPositiveButton(R.string.dialog_postivie_button_text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String input = mEditTxt.getText().toString().trim();
                            SLog.p(TAG, "show_dialog_for_wirte_bd_addr] input = " + input);
                            // The dialog closes whatever is typed, but a command is sent only for
                            // exactly 12 characters. The input is not checked to be hex.
                            if (input != null && !input.isEmpty() && input.length() > 0) {
                                if (input.length() == 12) {

                                    // byte order of the address is reversed after the "50" command prefix
                                    String result = "50";
                                    // Walks six pairs from the end. "112233445566" becomes "50" +
                                    // "66" + "55" + "44" + "33" + "22" + "11", which is
                                    // "50665544332211". Count 0 takes substring(10,12), and count
                                    // 5 takes substring(0,2).
                                    for (int count = 0; count < input.length() / 2; count++) {
                                        result = result + input.substring(input.length() - count * 2 - 2,
                                                input.length() - count * 2);
                                    }

                                    mSCharmManager.sendCMD(result);
                                }
                            }
                            mDialog.dismiss();
                            mDialog = null;
                        }

                    }).create();

        }

        if (mDialog != null) {
            mDialog.show();
        }
    }

    /**
     * Maps the four decoded reply codes to label prefixes. Any other code falls back to its
     * decimal text, so 0xD0 would give "208".
     */
    private String ConvertCommandToString(int cmd) {
        String ret_str = null;

        switch (cmd) {

        case 0x90:
            ret_str = "FW_VERSION : ";
            break;

        case 0xA0:
            ret_str = "BD_ADDRESS : ";
            break;

        case 0xB0:
            ret_str = "SENSOR_RAW_DATA : ";
            break;

        case 0xC0:
            ret_str = "RSSI : ";
            break;

        default:

            ret_str = Integer.toString(cmd);
            break;

        }
        return ret_str;
    }

}
