/*
 * Keeps one process-wide object that sends a byte message to the health app over a wearable client
 * socket and passes replies or timeouts to a listener. sendData stores the message. With no nonce
 * it broadcasts a nonce request; otherwise it writes at once if the socket is connected.
 * setNonceValue opens a new socket, and that socket's success callback writes the stored message.
 * Each request or write arms a ten-second timer that reports onSendDataFailed unless a reply
 * cancels it, and disconnection clears the nonce, socket and message.
 */
package com.samsung.android.app.scharm.health.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.samsung.android.app.scharm.debug.SLog;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket.IWearableClientSocket;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket.WearableCommClientSocket;
import com.samsung.android.sdk.healthconnectivity.privileged.backwardcompatibility.socket.WearableDataListener;

public class SHealthSocket implements WearableDataListener {

    private final String TAG = "SHealthSocket";

    private static SHealthSocket mInstance = null;

    private Context mContext = null;
    private IWearableClientSocket mSocket = null;
    /**
     * Zero means no nonce is held, so sendData asks for one instead of writing; both
     * connection-loss callbacks set it back to zero.
     */
    private long mNonceValue = 0;
    private OnSocketListener mListener;
    /**
     * Last non-null message given to sendData, kept while a nonce is requested and the socket
     * opens; only onSocketDisconnected clears it.
     */
    private byte[] mMessage;
    private Handler mHandler = null;
    private Runnable mRunnable = null;

    private SHealthSocket(Context context, OnSocketListener listener){
        super();
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call must run on a Looper thread, and the timeout runs on that thread.
        this.mHandler = new Handler();
        this.mRunnable = new Runnable() {
            @Override
            public void run() {
                if(mListener != null)
                    mListener.onSendDataFailed();
            }
        };
        this.mContext = context;
        if(listener != null)
            mListener = listener;
    }

    /**
     * The listener only takes effect when this call creates the instance; later calls return the
     * existing object with its first listener, or with none.
     */
    public static SHealthSocket getInstance(Context context, OnSocketListener listener){
        if(mInstance == null){
            mInstance = new SHealthSocket(context, listener);
        }
        return mInstance;
    }

    public static SHealthSocket getInstance(Context context){
        if(mInstance == null){
            mInstance = new SHealthSocket(context, null);
        }
        return mInstance;
    }

    public void setNonceValue(long value){
        SLog.d(TAG,"setNonceValue : " + value);
        this.mNonceValue = value;
        this.mSocket = new WearableCommClientSocket(this, mNonceValue, 2);
        this.mSocket.open();
    }

    /**
     * A null message keeps the stored one, so sendData(null) retries the last message.
     */
    public void sendData(byte[] message){
        SLog.p(TAG,"sendData()");
        if(message != null)
            this.mMessage = message;
        if(this.mNonceValue == 0){
            final Intent intent = new Intent("com.samsung.provider.shealth.REMOTE_REQ_NONCE");
            intent.setPackage("com.sec.android.app.shealth");
            intent.putExtra("EXTRA_DEVICE_TYPE", 10033);
            this.mContext.sendBroadcast(intent);
            SLog.d(TAG,"Nonce value is 0, request a new nonce value");
            // Neither setNonceValue nor a successful connect cancels this timer, so it still fires
            // after ten seconds unless a reply reaches onDataReceived.
            this.mHandler.postDelayed(mRunnable, 10000);

        } else {
            // If the socket exists but is not yet connected, the message stays stored and
            // onConnectionSuccess writes it later.
            if(this.mSocket != null){
                int status = this.mSocket.getSocketStatus();
                SLog.p(TAG,"Socket is not null - " + status);
				// 187000: socket connected
				if(status == 187000)
					this.writeDataToSocket();
				else
					SLog.c(TAG,"Socket is not connected yet");
            } else {
				SLog.c(TAG,"Socket is null");
			}
        }
    }

    private void writeDataToSocket() {
        if(this.mMessage != null){
            SLog.d(TAG,"sendData");
            if(this.mSocket != null){
                this.mSocket.sendData(this.mMessage);
                // Posting the same Runnable again queues a second run; removeCallbacks in
                // onDataReceived drops every pending one.
                this.mHandler.postDelayed(this.mRunnable, 10000);
            } else {
				SLog.c(TAG,"socket is null");
			}
        }else{
			SLog.c(TAG,"message is null");
		}
    }

    public interface OnSocketListener{

        void onDataReceived(byte[] buffer);

        void onSendDataFailed();
    }

    /*************************** WearableDataListener **************************/

    @Override
    public void onDataReceived(byte[] bytes, int i, int i2) {
        // Only the byte array reaches the listener, and the two int arguments are just logged; the
        // timeout is cancelled even when there is no listener.
        SLog.d(TAG,"onDataReceived() - " + bytes.length+" , "+ i+ " , "+ i2);
        this.mHandler.removeCallbacks(this.mRunnable);
        if(mListener == null)
			SLog.c(TAG,"mListener is null");
        else
        	this.mListener.onDataReceived(bytes);
    }

    @Override
    public void onConnectionFailed(int i, int i2) {
        SLog.d(TAG,"onConnectionFailed() - " + i + " , " + i2);
        // The nonce is cleared with the socket, so the next sendData requests a fresh nonce and
        // the kept message is written once the new socket connects.
        this.mNonceValue = 0;
        if(this.mSocket != null)
            this.mSocket = null;
    }

    @Override
    public void onConnectionSuccess(int err) {
        SLog.d(TAG,"onConnectionSuccess() - " + err);
        this.writeDataToSocket();
    }

    @Override
    public void onSocketDisconnected(int err, int disConType) {
        SLog.d(TAG,"onSocketDisconnected() - " + err + " , " + disConType);
        // Unlike onConnectionFailed, this also drops the message, so a later connect has nothing
        // to write until sendData supplies a new one.
        this.mNonceValue = 0;
        this.mSocket = null;
        this.mMessage = null;
    }
}
