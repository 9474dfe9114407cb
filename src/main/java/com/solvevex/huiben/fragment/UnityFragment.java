/*
 * Embeds the Unity player view, held statically in UnityPlayerActivity.mUnityPlayer, in this
 * fragment's frame layout. It passes lifecycle events on to the player: pause on onPause or when
 * hidden, resume on onResume only while visible, quit on onDestroy, and lowMemory on onLowMemory.
 * Every call except the view lookup in initView first checks that the static player exists.
 */
package com.solvevex.huiben.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solvevex.huiben.R;
import com.solvevex.huiben.activity.UnityPlayerActivity;

public class UnityFragment extends BaseFragment {
    public static final String TAG = "UnityFragment";
    private FrameLayout flUnit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unit, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // The player must already exist when the view is created, because the player is used here
        // without a null check.
        View contentView = UnityPlayerActivity.mUnityPlayer.getView();
        flUnit = (FrameLayout) view.findViewById(R.id.fl_unit);
        // A view can have only one parent, so the player view is detached first; removeAllViews
        // clears every child of that old parent, not just the player view.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeAllViews();
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup
                .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flUnit.addView(contentView, layoutParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (UnityPlayerActivity.mUnityPlayer != null) {
            UnityPlayerActivity.mUnityPlayer.pause();
        }
    }

    public void pauseUnit() {
        if (UnityPlayerActivity.mUnityPlayer != null) {
            UnityPlayerActivity.mUnityPlayer.pause();
        }
    }

    public void resumeUnit() {
        if (UnityPlayerActivity.mUnityPlayer != null) {
            UnityPlayerActivity.mUnityPlayer.resume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only while the visible hint is set, so a page hidden in a pager stays paused
        // after the activity resumes.
        if (getUserVisibleHint()) {
            if (UnityPlayerActivity.mUnityPlayer != null) {
                UnityPlayerActivity.mUnityPlayer.resume();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (UnityPlayerActivity.mUnityPlayer != null) {
            // Quitting ends the shared static player, not only this fragment's use of it.
            UnityPlayerActivity.mUnityPlayer.quit();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (UnityPlayerActivity.mUnityPlayer != null) {
            UnityPlayerActivity.mUnityPlayer.lowMemory();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Follows visibility changes, such as pager page switches, by pausing when hidden and
        // resuming when shown.
        super.setUserVisibleHint(isVisibleToUser);
        if (UnityPlayerActivity.mUnityPlayer != null) {
            if (isVisibleToUser) {
                resumeUnit();
            } else {
                pauseUnit();
            }
        }
    }
}
