package com.solvevex.huiben.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvevex.huiben.R;
import com.solvevex.huiben.activity.FeedBackActivity;
import com.solvevex.huiben.activity.FingerDebugActivity;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.feature.MobEventRecord;
import com.solvevex.huiben.fragment.dialog.CopyrightDialogFragment;
import com.solvevex.huiben.listener.LeftMenuListener;
import com.solvevex.huiben.utils.PackageUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.SwitchButtonView;

import java.lang.ref.WeakReference;

public class SettingFragment extends BaseFragment {
    public static final String TAG = "SettingFragment";
    /**
     * Message code posted by the feedback row; handleMessage acts only on this value.
     */
    private static final int HANDLER_DELAY_KEY = 1;
    private SwitchButtonView switchEye;
    private LeftMenuListener listener;
    private LinearLayout llFeedback;
    private boolean isOpenProtectEyeMode;
    private TextView tvVersionName;
    /**
     * Created in onCreate so that onDestroy can clear its queue; the feedback click recreates it
     * if it is null.
     */
    private DelayToFeedbackHandler handler;
    private LinearLayout llCopyright;
    private View rootView;
    private CopyrightDialogFragment mCopyrightDialogFragment;
    private FragmentManager manager;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCopyrightDialogFragment = new CopyrightDialogFragment();
        // The handler keeps the host activity only through a weak reference, so a queued message
        // does not keep the activity alive.
        handler = new DelayToFeedbackHandler(mActivity);
        manager = getChildFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        initView(rootView);
        return rootView;
    }

    public void setListener(LeftMenuListener listener) {
        this.listener = listener;
    }


    public LeftMenuListener getListener() {
        return listener;
    }

    private void initView(View view) {
        llFeedback = (LinearLayout) view.findViewById(R.id.ll_feedback);
        llCopyright = (LinearLayout) view.findViewById(R.id.ll_copyright);
        switchEye = (SwitchButtonView) view.findViewById(R.id.switch_eye);
        tvVersionName = (TextView) view.findViewById(R.id.tv_version_name);

        String version = PackageUtils.getVersionName(mActivity);
        // Fills the version resource with the app label and the installed version name.
        tvVersionName.setText(getString(R.string.version, "慧读伴侣", version));
        tvVersionName.setOnClickListener(this::openFingerDebugActivity);
        switchEye.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                // With no listener, a tap changes only the switch's look: no mode change and no
                // analytics event.
                if (listener == null) return;
                // This one state value picks both the listener call and the matching analytics
                // event, so the two always agree.
                boolean checked = switchEye.isOpened();
                if (checked) {
                    listener.openProtectEyeMode();
                } else {
                    listener.closeProtectEyeMode();
                }
                if (checked) {
                    MobEventRecord.recordOpenEvent(switchEye.getId());
                } else {
                    MobEventRecord.recordCloseEvent(switchEye.getId());
                }
            }
        });

        llFeedback.setOnClickListener(view1 -> {
            if (handler == null) {
                handler = new DelayToFeedbackHandler(mActivity);
            }
            // Opens feedback after a 100 ms delay instead of at once; the handler's handleMessage
            // then calls toFeedback.
            handler.sendEmptyMessageDelayed(HANDLER_DELAY_KEY, 100);
            MobEventRecord.recordClickEvent(llFeedback.getId());
        });
        llCopyright.setOnClickListener(view1 -> {
            // Disabled while showing; a second tap that was already queued finds the dialog added
            // and shows nothing. Every path through showCopyrightDialog re-enables it.
            llCopyright.setEnabled(false);
            showCopyrightDialog();
        });
        // Restores the switch from the saved eye-mode preference each time the view is built.
        isOpenProtectEyeMode = SharedPrefsUtil.getOpenEyeMode(getContext());
        switchEye.setOpened(isOpenProtectEyeMode);
    }

    private void openFingerDebugActivity(View view) {
        startActivity(new Intent(getActivity(), FingerDebugActivity.class));
    }


    private void showCopyrightDialog() {
        if (mCopyrightDialogFragment == null || mCopyrightDialogFragment.isAdded()) {
            llCopyright.setEnabled(true);
            return;
        }
        // The same dialog instance is reused on every click; it is added at once, so a queued
        // second tap sees it.
        mCopyrightDialogFragment.showNow(
                manager,
                CopyrightDialogFragment.class.getSimpleName()
        );
        llCopyright.setEnabled(true);
    }

    private void toFeedback() {
        startActivity(new Intent(getContext(), FeedBackActivity.class));
    }

    /**
     * An inner, non-static class, so that it can call toFeedback on this fragment; the weak
     * reference covers only the activity.
     */
    public class DelayToFeedbackHandler extends Handler {
        private WeakReference<Activity> activityWeakReference;

        public DelayToFeedbackHandler(Activity activity) {
            activityWeakReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Skips the message once the activity has been collected, so no activity is started
            // from a dead context.
            if (activityWeakReference == null || activityWeakReference.get() == null) {
                return;
            }
            if (msg.what == HANDLER_DELAY_KEY) {
                toFeedback();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the row that onPause disabled.
        llFeedback.setEnabled(true);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Blocks new feedback clicks while paused. A message already posted still fires, as long
        // as this fragment is not destroyed.
        llFeedback.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every pending message, so a feedback tap made just before destruction never
        // calls toFeedback afterwards.
        handler.removeCallbacksAndMessages(null);
    }
}
