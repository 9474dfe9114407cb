/*
 * Shows a popular-science advert dialog inside the given activity. The constructor creates a
 * single dialog instance, which showAdvertDialog and setDialogListener then share. Each show first
 * stores the current time through SharedPrefsUtil.
 */
package com.solvevex.huiben.feature;

import android.support.v7.app.AppCompatActivity;

import com.solvevex.huiben.fragment.dialog.AdvertDialogFragment;
import com.solvevex.huiben.listener.IDialogListener;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;

/*
 * 小松鼠盒子的科普广告
 * */
public class SquirrelBox {

    private static final String TAG = "SquirrelBox";

    private AppCompatActivity mActivity;
    private AdvertDialogFragment mAdvertDialog;

    public SquirrelBox(AppCompatActivity activity) {
        mActivity = activity;
        mAdvertDialog = new AdvertDialogFragment();
    }

    public boolean canShowAdvertDialog() {
        SharedPrefsUtil.getAdvertShowTick(mActivity);
        return false;
    }

    /**
     * Stores the show time before calling show, so the stored tick is written even if showing
     * fails afterwards.
     */
    public void showAdvertDialog() {
        LogUtils.d(TAG, "");
        SharedPrefsUtil.setAdvertShowTick(mActivity, System.currentTimeMillis());
        mAdvertDialog.show(mActivity.getSupportFragmentManager(), AdvertDialogFragment.class.getSimpleName());
    }

    /**
     * Forwards the listener to the same dialog instance that showAdvertDialog uses.
     */
    public void setDialogListener(IDialogListener listener) {
        mAdvertDialog.setDialogListener(listener);
    }

    /**
     * Uses integer division by 86,400,000 ms per day, truncating toward zero: a difference of
     * 90,000,000 ms gives 1, and a difference of -90,000,000 ms gives -1.
     */
    private static int diffDaysByMs(long to, long from) {
        return (int) ((to - from) / (24 * 60 * 60 * 1000));
    }
}
