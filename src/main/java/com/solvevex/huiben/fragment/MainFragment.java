package com.solvevex.huiben.fragment;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solvevex.huiben.R;
import com.solvevex.huiben.adapter.VPFragmentAdapter;
import com.solvevex.huiben.audiotips.ClickAudioListener;
import com.solvevex.huiben.feature.MobEventRecord;
import com.solvevex.huiben.listener.DrawerLayoutListener;
import com.solvevex.huiben.utils.ProtectEyeModuleUtils;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.AutoViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts a two-page pager: position 0 is the preview page and position 1 the Unity page, which is
 * added only on API 23 and above.
 */
public class MainFragment extends BaseFragment {

    public static final String TAG = "MainFragment";
    public static final int HANDLER_SHOW_VIEW = 2;

    private List<Fragment> fragmentList;
    private ImageView ivSetting;
    private LinearLayout llSelectPoint;
    private ImageView ivPreview;
    private ImageView ivHomepage;
    private AutoViewPager vp;
    private DrawerLayoutListener listener;
    private UnityFragment mUnityFragment;
    private PreviewFragment mPreviewFragment;
    private View viewBg;
    private ViewHandler viewHandler;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Child fragments are created once here so that they outlive view recreation and keep
        // their state across it.
        mUnityFragment = new UnityFragment();
        mPreviewFragment = new PreviewFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // The handler holds only a weak reference to the activity, so a queued message does
        // nothing once the activity is gone.
        viewHandler = new ViewHandler(getActivity());
        initView(view);
        return view;
    }

    public void setListener(DrawerLayoutListener listener) {
        this.listener = listener;
    }

    public DrawerLayoutListener getListener() {
        return listener;
    }

    private void initView(View view) {

        vp = view.findViewById(R.id.vp);
        // Swiping stays disabled until showView runs.
        vp.setCanMove(false);
        llSelectPoint = view.findViewById(R.id.ll_select_point);
        ivSetting = view.findViewById(R.id.iv_setting);
        viewBg = view.findViewById(R.id.translate);
        // Preview must get the dim overlay before it builds its views, because its dialogs touch
        // the overlay.
        if (mPreviewFragment != null) {
            mPreviewFragment.setViewBg(viewBg);
        }
        // 给控制点选择做配置
        ivHomepage = view.findViewById(R.id.iv_homepage);
        ivPreview = view.findViewById(R.id.iv_preview);

        vp.setViewBg(viewBg);
        ivSetting.setOnClickListener(new ClickAudioListener() {

            @Override
            public void click(View view) {
                ProtectEyeModuleUtils.getInstance().touchWindow(mActivity, viewBg);

                if (listener != null) {
                    listener.openSettingMenu();
                }
            }
        });

        // Indicator dots jump straight to fixed pages; below API 23 page 1 does not exist.
        ivHomepage.setOnClickListener((view1) -> vp.setCurrentItem(1));
        ivPreview.setOnClickListener((view1) -> vp.setCurrentItem(0));


        fragmentList = new ArrayList<>();
        fragmentList.add(mPreviewFragment);
        //L版本过滤manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragmentList.add(mUnityFragment);
        }
        VPFragmentAdapter adapter = new VPFragmentAdapter(getChildFragmentManager(), fragmentList);
        vp.setAdapter(adapter);

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            /**
             * This method will be invoked when a new page becomes selected. Animation is not
             * necessarily complete.
             *
             * @param position Position index of the new selected page.
             */
            @Override
            public void onPageSelected(int position) {
                // Position doubles as an analytics id here: 0 records the preview page and 1 the
                // main page.
                MobEventRecord.recordOpenEvent(position);
                refreshBottomPoint(position);
            }

            /**
             * Called when the scroll state changes. Useful for discovering when the user
             * begins dragging, when the pager is automatically settling to the current page,
             * or when it is fully stopped/idle.
             *
             * @param state The new scroll state.
             * @see ViewPager#SCROLL_STATE_IDLE
             * @see ViewPager#SCROLL_STATE_DRAGGING
             * @see ViewPager#SCROLL_STATE_SETTLING
             */
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            /**
             * This method will be invoked when the current page is scrolled, either as part
             * of a programmatically initiated smooth scroll or a user initiated touch scroll.
             *
             * @param position             Position index of the first page currently being displayed.
             *                             Page position+1 will be visible if positionOffset is nonzero.
             * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
             * @param positionOffsetPixels Value in pixels indicating the offset from position.
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        });


        // Restores the saved start page. On a one-page pager, a stored value of 1 is clamped by
        // the pager.
        int openView = SharedPrefsUtil.getOpenView(getContext());
        // Setting the page before the listener has fired for it, so refreshBottomPoint is also
        // called directly.
        vp.setCurrentItem(openView);
        refreshBottomPoint(openView);

        ProtectEyeModuleUtils.getInstance().openWindowLight(getActivity(), viewBg, SharedPrefsUtil.getOpenEyeMode(getContext()));
        //L版本设置控制点默认状态
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            shouldShowView();
        }
    }

    private void refreshBottomPoint(int position) {
        // May run before initView has bound the views.
        if (llSelectPoint == null || ivPreview == null || ivHomepage == null) {
            return;
        }
        // L版本过滤这个类
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            llSelectPoint.setVisibility(View.GONE);
            return;
        }
        if (position == 1) {
            homepageItem();
        } else if (position == 0) {
            readItem();
        }
    }

    private void homepageItem() {
        ivHomepage.setImageResource(R.mipmap.select_icon);
        ivPreview.setImageResource(R.mipmap.not_select_icon);
    }


    private void readItem() {
        ivHomepage.setImageResource(R.mipmap.not_select_icon);
        ivPreview.setImageResource(R.mipmap.select_icon);

    }

    /**
     * Posts to the handler instead of calling showView directly, so the call is safe from any
     * thread and is dropped once the activity is gone.
     */
    public void shouldShowView() {
        if (viewHandler != null) {
            viewHandler.sendEmptyMessage(HANDLER_SHOW_VIEW);
        }
    }

    /**
     * 设置button view是否可见。简单的回调
     */
    private void showView() {
        // Enables swiping and shows the settings button; the page dots appear only on API 23 and
        // above.
        vp.setCanMove(true);
        if (ivSetting != null) {
            ivSetting.setVisibility(View.VISIBLE);
        }
        if (llSelectPoint != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            llSelectPoint.setVisibility(View.VISIBLE);
        }
    }

    public class ViewHandler extends Handler {

        private WeakReference<Activity> weakReference;

        private ViewHandler(Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (weakReference.get() != null) {
                if (msg.what == HANDLER_SHOW_VIEW) {
                    showView();
                }
            }

        }

    }

}
