/*
 * Keeps one ConnectivityManager callback per instance. Its events and the check made at
 * registration all go through notifyState, which posts to the main looper and drops any report
 * equal to the last one. unregisterNetMonitor clears the listener and any queued posts, so reports
 * pending at that moment are discarded.
 */
package com.solvevex.huiben.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches connectivity through a ConnectivityManager network callback and reports each change
 * of state, on the main thread, to the registered INetworkStateCallback. The current state is
 * reported once at registration.
 */
public class NetworkMonitor {

    private static final String TAG = NetworkMonitor.class.getSimpleName();

    private Context mContext;
    /**
     * Every report runs on this handler, so the listener and mLastAvailable are only touched on
     * the main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private INetworkStateCallback mStateCallback;
    /**
     * Last state reported, null before the first report; only changes are passed on.
     */
    private Boolean mLastAvailable;

    private ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            notifyState(true);
        }

        @Override
        public void onLost(Network network) {
            // Another network may still be up, so the active network decides.
            notifyState(checkNetworkAvailable());
        }
    };

    public NetworkMonitor(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * mLastAvailable survives an unregister. If the monitor is registered again and the state has
     * not changed, the new listener gets no initial report.
     */
    public void registerNetMonitor(INetworkStateCallback callback) {
        mStateCallback = callback;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            cm.registerNetworkCallback(request, mNetworkCallback);
        }
        // This post is queued after registration. An onAvailable that arrives first may already
        // have reported true, and this duplicate is then skipped.
        notifyState(checkNetworkAvailable());
    }

    public void unregisterNetMonitor() {
        mStateCallback = null;
        mMainHandler.removeCallbacksAndMessages(null);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // unregisterNetworkCallback throws IllegalArgumentException for a callback it does not
            // hold, for example on a second unregister. That case is only logged.
            try {
                cm.unregisterNetworkCallback(mNetworkCallback);
            } catch (IllegalArgumentException e) {
                LogUtils.w(TAG, "not registered");
            }
        }
    }

    private void notifyState(boolean available) {
        mMainHandler.post(() -> {
            // Example: reports of true, true, false deliver onAvailable once and onDisconnect
            // once, because the second true equals mLastAvailable. With a null listener the report
            // is skipped and the state is not recorded.
            if (mStateCallback == null || Boolean.valueOf(available).equals(mLastAvailable)) {
                return;
            }
            mLastAvailable = available;
            LogUtils.i(TAG, "network available=" + available);
            if (available) {
                mStateCallback.onAvailable();
            } else {
                mStateCallback.onDisconnect();
            }
        });
    }

    public boolean checkNetworkAvailable() {
        return isNetworkConnected(mContext);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // This is null when there is no active network, and that counts as unavailable.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public interface INetworkStateCallback {
        void onAvailable();

        void onDisconnect();
    }
}
