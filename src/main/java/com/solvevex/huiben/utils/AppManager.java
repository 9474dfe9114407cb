package com.solvevex.huiben.utils;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * Stack of the activities that registered themselves, so the app can finish the latest one or
 * all of them.
 */
public class AppManager {

    private static final String TAG = AppManager.class.getSimpleName();
    private static final Stack<Activity> activityStack = new Stack<>();
    private static final AppManager instance = new AppManager();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Finishes the activity added last and removes it from the stack.
     */
    public void finishActivity() {
        if (activityStack.isEmpty()) {
            return;
        }
        Activity activity = activityStack.pop();
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Finishes every registered activity and ends the process.
     */
    public void AppExit(Context context) {
        LogUtils.w(TAG, "exit app");
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.pop();
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
