package com.solvevex.huiben.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drawer with a main page and a left page, each a fragment in a container this view adds itself.
 * The left drawer view has no id, so the page listener gets View.NO_ID (-1) for it. The drawer
 * starts locked closed, so it opens only from code (openLeft).
 */
public class VTDrawLayout extends DrawerLayout {

    private final FrameLayout mainContainer;
    private final FrameLayout leftDrawer;
    private final FrameLayout leftContainer;

    public VTDrawLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainContainer = new FrameLayout(context);
        mainContainer.setId(View.generateViewId());
        addView(mainContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The fragment container needs an id, the drawer view itself keeps none.
        leftDrawer = new FrameLayout(context);
        leftContainer = new FrameLayout(context);
        leftContainer.setId(View.generateViewId());
        leftDrawer.addView(leftContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(leftDrawer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START));

        setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
    }

    public void openLeft() {
        openDrawer(leftDrawer);
    }

    public void addLeftFragment(FragmentManager fm, Fragment fragment, String tag) {
        fm.beginTransaction().add(leftContainer.getId(), fragment, tag).commit();
    }

    public void addMainFragment(FragmentManager fm, Fragment fragment, String tag) {
        fm.beginTransaction().add(mainContainer.getId(), fragment, tag).commit();
    }

    public void setOnPageChangeListener(final OnPageChangeListener listener) {
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                listener.onPageOpened(drawerView.getId());
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                listener.onPageClosed(drawerView.getId());
            }
        });
    }

    public interface OnPageChangeListener {
        void onPageOpened(int viewId);

        void onPageClosed(int viewId);
    }
}
