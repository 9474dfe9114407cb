package com.solvevex.huiben.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup showing a layout at a fixed size in pixels. It wraps a PopupWindow instead of extending
 * it, so showAtLocation has only the View overload (the framework's hidden IBinder overload makes
 * a call with a generic findViewById argument ambiguous).
 */
public class CustomPopupWindow {

    private final PopupWindow mPopupWindow;

    public CustomPopupWindow(Context context, int layoutRes, float widthPx, float heightPx) {
        mPopupWindow = new PopupWindow(LayoutInflater.from(context).inflate(layoutRes, null), (int) widthPx, (int) heightPx);
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        mPopupWindow.showAtLocation(parent, gravity, x, y);
    }

    public void dismissPop() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
