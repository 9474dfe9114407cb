/*
 * Checks the reading screen's main layout once licence setup succeeds: a pager with two pages and
 * their dot icons, the settings drawer sliding open, and the Unity face messages sent around a
 * page's audio. The test sets the auth flag, resets the Unity face message, builds the activity
 * and calls `onInitSuccess`, then waits for `mInitFlag`. It then finds the main and settings
 * fragments by tag. Dot icons are compared by the resource ID their drawable was created from.
 */
package com.solvevex.huiben.activity;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.solvevex.huiben.R;
import com.solvevex.huiben.TestSupport;
import com.solvevex.huiben.fragment.PreviewFragment;
import com.solvevex.huiben.fragment.UnityFragment;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.VTDrawLayout;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static int icon(ImageView dot) {
        // This works only for drawables that were loaded from a resource; the shadow reports the
        // resource ID they came from.
        return shadowOf(dot.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagerDotsSettingsDrawerAndTheUnityFace() {
        Application app = TestSupport.device();
        SharedPrefsUtil.setAppAuthFlag(app, true);
        // Sends an empty face first, so the waits at the end match only faces the screen sends
        // later.
        UnityPlayer.UnitySendMessage("Canvas", "ChangeFace", "");
        VTBRU3dActivity activity = Robolectric.buildActivity(VTBRU3dActivity.class).setup().get();
        TestSupport.idle(100);
        VTBaseSDKManager.getInstance().onInitSuccess();   // what a granted licence reaches
        TestSupport.waitFor("reading entered", 10000, () -> activity.mInitFlag);

        Fragment main = activity.getSupportFragmentManager().findFragmentByTag("MainFragment");
        Fragment setting = activity.getSupportFragmentManager().findFragmentByTag("SettingFragment");
        ViewPager vp = main.getView().findViewById(R.id.vp);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) vp.getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof PreviewFragment);
        assertTrue(pages.getItem(1) instanceof UnityFragment);
        // The Unity player's view must be hosted in the second page's `fl_unit` container.
        assertSame(pages.getItem(1).getView().findViewById(R.id.fl_unit), UnityPlayerActivity.mUnityPlayer.getParent());

        ImageView dotPreview = main.getView().findViewById(R.id.iv_preview);
        ImageView dotUnity = main.getView().findViewById(R.id.iv_homepage);
        assertEquals(0, vp.getCurrentItem());
        assertEquals(R.mipmap.select_icon, icon(dotPreview));
        dotUnity.performClick();
        // Lets the page change and the icon swap run before the asserts.
        TestSupport.idle(100);
        assertEquals(1, vp.getCurrentItem());
        assertEquals(R.mipmap.select_icon, icon(dotUnity));
        assertEquals(R.mipmap.not_select_icon, icon(dotPreview));

        VTDrawLayout drawer = activity.findViewById(R.id.vt_drawer_layout);
        // The drawer starts closed, so the settings view is not shown.
        assertFalse(setting.getView().isShown());
        main.getView().findViewById(R.id.iv_setting).performClick();
        // An off-screen 640 × 480 canvas that the decor view is drawn into on each poll.
        Canvas screen = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        TestSupport.waitFor("drawer open", 10000, () -> {
            activity.getWindow().getDecorView().draw(screen);   // the display's frames run the drawer's slide
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        assertTrue(setting.getView().isShown());

        VTBRSDKManager sdk = activity.getVTBRSDKManager();
        // The book is downloaded by the string ID "1001", and its files are then found under the
        // numeric ID 1001.
        sdk.downloadBookRes("1001");
        File unzipped = new File(PathUtils.getBookFilesPath(app, 1001), "unzip.txt");
        TestSupport.waitFor("book 1001 unzipped", 20000, unzipped::exists);
        TestSupport.waitFor("page audio", 10000, () -> sdk.playPageAudio(1001, 2, 0));   // once the welcome has ended
        // The faces must arrive in order: "3" while the page is read, then "1" after it.
        TestSupport.waitFor("reading face", 10000, () -> "3".equals(UnityPlayer.getLastMessage("Canvas", "ChangeFace")));
        TestSupport.waitFor("idle face", 10000, () -> "1".equals(UnityPlayer.getLastMessage("Canvas", "ChangeFace")));
    }
}
