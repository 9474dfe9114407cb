/*
 * Dims a view's background after a stretch without touches and lifts it on the next touch, by
 * animating the alpha of that view's background drawable. openWindowLight or touchWindow store the
 * activity and view. Each touch fades the background to alpha 0, stamps lastTouchTime and posts a
 * message due 7000 ms later, and VTHandler dims only if no newer touch came in between. switchDark
 * and closeOpenEyeMode turn the mode on or off and save that choice through SharedPrefsUtil. Every
 * fade goes through setViewBgAlpha, which shares one static animator, so a new fade ends the
 * running one.
 */
package com.solvevex.huiben.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;

public class ProtectEyeModuleUtils {

    public static final String TAG = ProtectEyeModuleUtils.class.getSimpleName();
    private Activity activity;
    private static final int MESSAGE_WINDOW_DARK = 2;
    /**
     * Handler() binds to the Looper of the thread that creates it, so the first getInstance call
     * has to run on a thread with a Looper, such as the main thread.
     */
    private VTHandler vtHandler = new VTHandler();
    private static volatile ProtectEyeModuleUtils instance;
    private View viewBg;
    private boolean isDark;
    /**
     * Idle time in milliseconds before dimming; fades to dark last 7000 * 2 / 7 = 2000 ms.
     */
    private static final int WINDOW_DARK_INTERVAL = 7000;
    private static final float WINDOW_DARK_SCALE = 0.8f;
    /**
     * switchDark sets this to 0, so a message still pending from an earlier touch passes the idle
     * check at once.
     */
    long lastTouchTime;
    private static ValueAnimator valueAnimator;

    private boolean openProtectEyeMode;

    private ProtectEyeModuleUtils() {

    }

    public static ProtectEyeModuleUtils getInstance() {
        if (instance == null) {
            synchronized (ProtectEyeModuleUtils.class) {
                if (instance == null) {
                    instance = new ProtectEyeModuleUtils();
                }
            }
        }
        return instance;
    }


    /**
     * Each touch posts its own message and none are removed, so stale ones still arrive; the
     * elapsed-time check against the newest lastTouchTime filters them. Example: touches at 0 and
     * 3000 ms post messages due at 7000 and 10000; at 7000 only 4000 ms have passed, so nothing
     * happens, and at 10000 the background dims.
     */
    public class VTHandler extends Handler {
        public VTHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_WINDOW_DARK) {
                LogUtils.e(TAG, "handleMessage: openProtectEyeMode：" + openProtectEyeMode + "\t" +
                        "currentTime：" + System.currentTimeMillis() + "\tlastTouchTime：" + lastTouchTime);
                if (openProtectEyeMode && System.currentTimeMillis() - lastTouchTime >= WINDOW_DARK_INTERVAL) {
                    windowDark(viewBg);
                }
            }
            super.handleMessage(msg);
        }
    }

    // 窗口变暗
    private void windowDark(View viewBg) {
        LogUtils.e(TAG, "windowDark:");
        if (viewBg == null) {
            return;
        }
        if (!openProtectEyeMode) {
            return;
        }
        LogUtils.e(TAG, "windowDark:>>> openProtectEyeMode：true");
        // getWindowBrightness ignores its argument, so both branches fade to alpha 204 over 2000
        // ms.
        if (activity != null) {
            setViewBgAlpha(viewBg, getWindowBrightness(activity.getWindow()) * WINDOW_DARK_SCALE, WINDOW_DARK_INTERVAL * 2/7, null);
        } else {
            setViewBgAlpha(viewBg, getWindowBrightness(null) * WINDOW_DARK_SCALE, WINDOW_DARK_INTERVAL * 2/7, null);
        }
    }

    /**
     * Turns the mode on, saves that choice and dims at once; isDark blocks touchWindow until the
     * animation ends or is cancelled, and is not set when there is no background to animate.
     */
    public void switchDark(Activity activity) {
        if (activity == null) {
            return;
        }

        SharedPrefsUtil.setOpenEyeMode(activity, true);
        lastTouchTime = 0;
        isDark = viewBg != null && viewBg.getBackground() != null;
        openProtectEyeMode = true;
        LogUtils.e(TAG, "switchDark: true");
        // Uses the last view stored by touchWindow or openWindowLight; if none was stored yet,
        // nothing animates and isDark stays false.
        setViewBgAlpha(viewBg, getWindowBrightness(activity.getWindow()) * WINDOW_DARK_SCALE, WINDOW_DARK_INTERVAL * 2/7, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                isDark = false;
                LogUtils.e(TAG, "onAnimationCancel: ");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                isDark = false;
                LogUtils.e(TAG, "onAnimationEnd: ");
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });
    }

    // 窗口复位
    public void closeOpenEyeMode(Activity activity) {
        LogUtils.e(TAG, "closeOpenEyeMode: ");
        if (activity == null) {
            return;
        }

        // With no view stored yet this returns before the flag or the saved preference change, so
        // the mode stays as it was.
        if (viewBg == null) {
            return;
        }
        openProtectEyeMode = false;
        SharedPrefsUtil.setOpenEyeMode(activity, false);

        setViewBgAlpha(viewBg, 0f, 500, null);
        LogUtils.e(TAG, "closeOpenEyeMode: >> activity" + (activity != null));
    }

    public void windowLight(View viewBg) {
        setViewBgAlpha(viewBg, 0f, 500, null);
    }


    public void touchWindow(Activity activity, View viewBg) {
        LogUtils.e(TAG, "touchWindow: >>>>>>> openProtectEyeMode : " + openProtectEyeMode + "\tisDark：" + isDark);
        // Touches are ignored while the mode is off, and during the switchDark fade, because
        // isDark is cleared only when that fade ends or is cancelled.
        if (!openProtectEyeMode) {
            return;
        }
        if (isDark) {
            return;
        }

        if (viewBg != null) {
            this.viewBg = viewBg;
        }
        this.activity = activity;
        // The fade uses the argument, so a null view fades nothing, while the view stored earlier
        // stays the one the delayed dim acts on.
        windowLight(viewBg);
        lastTouchTime = System.currentTimeMillis();
        LogUtils.e(TAG, "touchWindow:  openProtectEyeMode>>>" + openProtectEyeMode + "\tisDark : " + isDark + "\tlastTouchTime：" + lastTouchTime);
        if (vtHandler != null) {
            vtHandler.sendEmptyMessageDelayed(MESSAGE_WINDOW_DARK, WINDOW_DARK_INTERVAL);
        }
    }

    /**
     * Unlike touchWindow, this replaces the stored view even with null. With the mode on,
     * windowDark right after windowLight ends the 500 ms fade and starts a 2000 ms fade to 204
     * from the alpha read before that end.
     */
    public void openWindowLight(Activity activity, View viewBg, boolean openProtectEyeMode) {
        this.viewBg = viewBg;
        this.activity = activity;
        windowLight(viewBg);
        setOpenProtectEyeMode(openProtectEyeMode);
        LogUtils.e(TAG, "openWindowLight ：openProtectEyeMode >>>> " + openProtectEyeMode);
        if (openProtectEyeMode) {
            windowDark(viewBg);
        }
    }

    private void setOpenProtectEyeMode(boolean openProtectEyeMode) {
        this.openProtectEyeMode = openProtectEyeMode;
    }

    /**
     * Returns a fixed 1 whatever the window, so every dark target is (int) (0.8 * 255) = 204.
     */
    private float getWindowBrightness(Window window) {
        return 1f;
    }


    //开启动画设置背景
    private void setViewBgAlpha(final View viewBg, final float alpha, long duration, AnimatorListenerAdapter adapter) {
        if (viewBg == null) {
            return;
        }
        if (viewBg.getBackground() == null) {
            return;
        }
        // The start alpha is read before a running fade is ended, so the new fade begins from that
        // mid-fade value even though end() first jumps the drawable to the old target.
        int originAlpha = viewBg.getBackground().getAlpha();
        if (valueAnimator != null && valueAnimator.isRunning()) {
            // end() fires onAnimationEnd, which clears isDark when another fade interrupts the
            // switchDark fade.
            valueAnimator.end();
        }
        valueAnimator = ValueAnimator.ofInt(originAlpha, (int) (alpha * 255));
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(animation -> {
            int animatorAlpha = (int) animation.getAnimatedValue();
            viewBg.getBackground().setAlpha(animatorAlpha);
        });
        if (adapter != null) {
            valueAnimator.addListener(adapter);
        }
        valueAnimator.start();
    }


}
