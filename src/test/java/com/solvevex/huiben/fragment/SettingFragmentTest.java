package com.solvevex.huiben.fragment;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.activity.FeedBackActivity;
import com.solvevex.huiben.activity.VTBRU3dActivity;
import com.solvevex.huiben.fragment.dialog.CopyrightDialogFragment;
import com.solvevex.huiben.utils.ProtectEyeModuleUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.SwitchButtonView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * findFragmentByTag returns null when no fragment has that tag, so a missing page fails at the
     * first call made on it.
     */
    private static Fragment page(VTBRU3dActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void protectEyeSwitchVersionNameFeedbackAndCopyright() {
        Application app = TestSupport.device();
        SharedPrefsUtil.setAppAuthFlag(app, true);
        // ProtectEyeModuleUtils keeps a static instance; clearing it keeps another test's state
        // out.
        ReflectionHelpers.setStaticField(ProtectEyeModuleUtils.class, "instance", null);
        VTBRU3dActivity activity = Robolectric.buildActivity(VTBRU3dActivity.class).setup().get();
        // The fragments and the overlay are looked up only after 600 ms of idling.
        TestSupport.idle(600);
        Fragment setting = page(activity, "SettingFragment");
        View overlay = page(activity, "MainFragment").getView().findViewById(R.id.translate);
        assertEquals(0, overlay.getBackground().getAlpha());
        assertEquals("慧读伴侣 3.1.0", ((TextView) setting.getView().findViewById(R.id.tv_version_name)).getText().toString());

        // The click saves the mode at once, but the overlay reaches 204 only after 100 ms of
        // idling.
        setting.getView().findViewById(R.id.switch_eye).performClick();
        assertTrue(SharedPrefsUtil.getOpenEyeMode(app));
        TestSupport.idle(100);
        assertEquals(204, overlay.getBackground().getAlpha());

        // A new activity must show the switch opened and the overlay at 204 without any click.
        VTBRU3dActivity again = Robolectric.buildActivity(VTBRU3dActivity.class).setup().get();   // the saved switch
        TestSupport.idle(600);
        setting = page(again, "SettingFragment");
        overlay = page(again, "MainFragment").getView().findViewById(R.id.translate);
        SwitchButtonView eyeSwitch = setting.getView().findViewById(R.id.switch_eye);
        assertTrue(eyeSwitch.isOpened());
        assertEquals(204, overlay.getBackground().getAlpha());
        // Switching off saves false and brings the overlay back to 0.
        eyeSwitch.performClick();
        assertFalse(SharedPrefsUtil.getOpenEyeMode(app));
        TestSupport.idle(100);
        assertEquals(0, overlay.getBackground().getAlpha());

        setting.getView().findViewById(R.id.ll_feedback).performClick();
        TestSupport.idle(200);
        assertEquals(FeedBackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        setting.getView().findViewById(R.id.ll_copyright).performClick();
        setting.getView().findViewById(R.id.ll_copyright).performClick();   // a quick second tap
        TestSupport.idle(100);
        // After the double tap, the dialog fragment is found under its simple class name in the
        // child manager, and its dialog must be showing.
        DialogFragment copyright = (DialogFragment) setting.getChildFragmentManager().findFragmentByTag(CopyrightDialogFragment.class.getSimpleName());
        assertTrue(copyright.getDialog().isShowing());
    }
}
