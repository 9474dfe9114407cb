/*
 * Logs telephony service-state and call-state changes and forwards every call state, including
 * values outside the three constants, to an optional callback. The constants hold the same values
 * 0, 1 and 2 as the platform's idle, ringing and off-hook call states.
 */
package com.solvevex.huiben.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.util.Log;

public class VTPhoneStateListener extends PhoneStateListener {

    private static final String TAG = VTPhoneStateListener.class.getSimpleName();

    public static final int CALL_STATE_IDLE = 0;
    public static final int CALL_STATE_RINGING = 1;
    public static final int CALL_STATE_OFFHOOK = 2;

    private IPhoneStatsChangeListener mListener;

    private Context mContext;

    public VTPhoneStateListener(Context context, IPhoneStatsChangeListener listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        LogUtils.d(TAG, "<onServiceStateChanged> state: " + serviceState);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.d(TAG, "<onCallStateChanged> state: " + state + ", incomingNumber: " + incomingNumber);
        // The switch only logs; forwarding below runs for every state.
        switch (state) {
            //电话挂机
            case CALL_STATE_IDLE:
                LogUtils.d(TAG, "CALL_STATE_IDLE");
                break;
            //电话等待接听
            case CALL_STATE_RINGING:
                LogUtils.d(TAG, "CALL_STATE_RINGING");
                break;
            //电话接听
            case CALL_STATE_OFFHOOK:
                LogUtils.d(TAG, "CALL_STATE_OFFHOOK");
                break;
            default:
                break;
        }
        // A null listener is allowed and only skips the callback.
        if (mListener != null) {
            mListener.onCallStateChanged(state);
        }
    }

    /**
     * Receives the raw state number; the incoming number is not passed on.
     */
    public interface IPhoneStatsChangeListener {

        public void onCallStateChanged(int state);

    }

}
