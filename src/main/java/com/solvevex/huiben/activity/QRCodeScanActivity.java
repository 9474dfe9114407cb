/*
 * Runs a full-screen QR-code scanner that reads a code with ZXingView, sends it to the DravaRen
 * SDK for a license, and on success stores the license and opens VTBRU3dActivity. Scanning starts
 * in onStart, and onScanQRCodeSuccess passes the decoded text to testAuth. The auth callbacks then
 * either leave this screen or show one reusable dialog, built once in initAlert, and restart
 * scanning through tasks posted on mHandler. Audio prompts from assets go through playMusic, which
 * always releases the previous player first, so only one prompt plays at a time. A guide popup is
 * shown when the window attaches and is hidden after SCAN_GUILD milliseconds.
 */
package com.solvevex.huiben.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.solvevex.huiben.R;
import com.solvevex.huiben.utils.AppManager;
import com.solvevex.huiben.utils.LogUtils;
import com.solvevex.huiben.utils.NetworkMonitor;
import com.solvevex.huiben.utils.SharedPrefsUtil;
import com.solvevex.huiben.view.CustomPopupWindow;

import java.io.IOException;

import me.jessyan.autosize.AutoSize;

public class QRCodeScanActivity extends BaseActivity implements QRCodeView.Delegate{

    static final String TAG = QRCodeScanActivity.class.getSimpleName();

    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;

    /**
     * Bound in onCreate; every lifecycle callback below dereferences it, so onCreate must have run
     * first.
     */
    ZXingView mZXingView;

    private AlertDialog dialog = null;
    /**
     * Static, so one player is shared by every instance of this activity; playMusic replaces it
     * and releaseMediaPlayer nulls it.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Set in onPause when a prompt was cut off, so onResume calls start on the current player; it
     * is separate from the isPlaying() method, which asks the player itself.
     */
    private boolean isPlaying = false;
    /**
     * Main-thread handler made in onCreate and nulled in onDestroy; it carries the popup timeout,
     * the rescan tasks and the failure-prompt throttle reset.
     */
    private Handler mHandler = null;
    /**
     * Holds the latest pending rescan task from handleAuthFail; onDestroy removes only this one.
     */
    private Runnable mRunnable = null;
    private static boolean isXuanzhuan = false;
    /**
     * Throttles the network-failure prompt: it is cleared when that prompt plays and set again
     * 6000 ms later, so repeated failures within that window stay silent.
     */
    private boolean canActionNetFail = true;


    private LinearLayout btnll;
    Context mContext;
    private TextView warnTv;

    //气泡
    private CustomPopupWindow mPop;
    private ImageView guildImg = null;
    private Runnable popRunnable = null;
    /**
     * Guide popup lifetime in milliseconds: 15*1000 = 15000, i.e. 15 seconds.
     */
    public static final int SCAN_GUILD = 15*1000;
    /**
     * True while the guide popup is meant to be visible; checked on detach and before re-showing
     * it after an invalid code.
     */
    private boolean isShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        mContext = this;
        if (mPop == null){
            // The popup is a 170 dp square converted to pixels for this screen's density.
            mPop = new CustomPopupWindow(this,R.layout.guild,dip2px(this,170),dip2px(this,170));
        }
        hideBottomUIMenu();
        // Registering with AppManager lets AppExit and finishActivity reach this screen later.
        AppManager.getAppManager().addActivity(this);
        mHandler = new Handler();
        // Must run before any auth result arrives, because handleAuthFail writes to the title,
        // btnll and warnTv views set up here.
        initAlert();
        mZXingView = findViewById(R.id.zxingview);
        mZXingView.setDelegate(this);
        // Decodes the whole preview frame, not only the drawn scan box.
        mZXingView.getScanBoxView().setOnlyDecodeScanBoxArea(false);
        UdidType udidType = UdidType.valueOf("MAC_ADDRESS");
        LogUtils.d(TAG, "udidType=" + udidType);
        // The UDID type is set before the SDK instance is initialized; testAuth later calls
        // getLicense on that same instance.
        VTBRConfigure.setUdidType(udidType);
        VTBaseSDKManagerExt.getInstance().initialize(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        //显示气泡
        popshow();

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mPop != null && isShow){
            mPop.dismissPop();
        }
    }

    //显示气泡
    private void popshow(){
        // Posting to the view delays showAtLocation until the view is attached and laid out; the
        // popup is pinned to the bottom-right corner.
        findViewById(R.id.QRScanVIew).post(() -> mPop.showAtLocation(findViewById(R.id.QRScanVIew), Gravity.BOTTOM | Gravity.RIGHT,0,0));
        isShow = true;
        popRunnable = new Runnable() {
            @Override
            public void run() {
                mPop.dismissPop();
                isShow = false;
            }
        };
        // Hides the popup and clears isShow after 15000 ms unless the handler is gone first.
        mHandler.postDelayed(popRunnable,SCAN_GUILD);
    }

    //气泡动画
    private void translateAnimation(long duration,float y){
        // Moves the view vertically by y pixels from its own position over duration ms;
        // setFillAfter keeps it at the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0,0,y);
        translateAnimation.setDuration(duration);
        translateAnimation.setFillAfter(true);
        guildImg.setAnimation(translateAnimation);
        translateAnimation.startNow();
    }

    /**
     * Converts dp to pixels, adding 0.5 so that truncating to an int rounds to nearest; for
     * example, 170 dp at density 2.0 gives 340.5, which truncates to 340.
     */
    public static float dip2px(Context con, float dpValue){
        final float scale = con.getResources().getDisplayMetrics().density;
        return (dpValue*scale+0.5f);
    }

    /**
     * Message view of the failure dialog; handleAuthFail sets its text for each failure code.
     */
    private TextView title;

    /**
     * On API 12 to 18 the bars are hidden until the next touch; from API 19 the status
     * and navigation bars are hidden in sticky immersive mode, so a swipe shows them briefly and
     * they hide again.
     */
    protected void hideBottomUIMenu() {
        //隐藏状态栏
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.e(TAG, "QRCodeScanActivity onStart");
        mZXingView.startCamera(); // 打开后置摄像头开始预览，但是并未开始识别
        mZXingView.showScanRect();
        mZXingView.startSpotDelay(500); // 延迟0.5秒后开始识别
    }

    @Override
    protected void onStop() {
        mZXingView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        popRunnable = null;
        LogUtils.e(TAG, "QRCodeScanActivity onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZXingView.onDestroy(); // 销毁二维码扫描控件
        if(mHandler!=null){
            // Drops the pending rescan task so it cannot touch the scanner after it is destroyed.
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        // The try keeps a failure while closing the dialog from skipping the log and
        // super.onDestroy.
        try{
            alertDismiss();
            dialog.cancel();
            dialog = null;
        }catch(Exception e){
            e.printStackTrace();
        }
        LogUtils.e(TAG, "QRCodeScanActivity onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.e(TAG, "QRCodeScanActivity onPause");
        // The dialog is closed whenever the screen leaves the foreground.
        alertDismiss();
        if(mediaPlayer!=null && mediaPlayer.isPlaying()) {
            isPlaying = true;
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground plays the scan prompt or the disconnected prompt,
        // depending on connectivity at that moment.
        if(NetworkMonitor.isNetworkConnected(this)){
            playMusic("sys_startup_qrcode_scan.mp3", false);
        }else{
            playMusic("sys_network_disconnection.mp3", false);
        }
        LogUtils.e(TAG, "QRCodeScanActivity onResume");
        if(mediaPlayer!=null && isPlaying){
            mediaPlayer.start();
        }
    }

    /**
     * Builds the single failure dialog once; it cannot be cancelled by back or outside taps, so
     * only its buttons or code can close it.
     */
    private void initAlert() {
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        View v = View.inflate(getApplicationContext(), R.layout.custom_dialog1, null);
        dialog.setView(v);
        dialog.setCancelable(false);
        // A transparent window background leaves only the custom layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        title = (TextView) v.findViewById(R.id.licensedescrib);
        // Uniform auto-size lets long license messages shrink to fit the title view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        warnTv = (TextView) v.findViewById(R.id.warn);
        btnll = v.findViewById(R.id.btnll);
        Button btn1 = v.findViewById(R.id.exit);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exit closes the whole app through AppManager, not only this screen.
                AppManager.getAppManager().AppExit(QRCodeScanActivity.this);
            }
        });
        Button btn2 = v.findViewById(R.id.rescan);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rescan closes the dialog and resumes detection at once.
                alertDismiss();
                mZXingView.startSpot();
            }
        });
    }


    /**
     * Shows the dialog only if it is not already showing and its owning activity is neither
     * finishing nor destroyed. AutoSize adaptation is cancelled first so the dialog uses raw
     * screen metrics. After showing, the width is set to eight tenths of the shorter screen side
     * in whole tenths: on a 1080x1920 screen, size is 1080 and the width is 108*8 = 864.
     */
    private void alertShow(){
        AutoSize.cancelAdapt(this);
        if (dialog != null && !dialog.isShowing()) {
            try{
                // The dialog's context is a wrapper whose base is the activity, which is the
                // context the liveness check needs.
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if ((context instanceof Activity) && !((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                    dialog.show();
                    int screenWidth =AppManager.getScreenWidth(getApplicationContext());
                    int screenHeight =AppManager.getScreenHeight(getApplicationContext());
                    int size = screenWidth > screenHeight ? screenHeight : screenWidth;
                    Window dialogWindow = dialog.getWindow();
                    WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                    p.width = (size / 10) * 8;//宽度设置
                    dialogWindow.setAttributes(p);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only dismisses a dialog that exists and is showing; an exception during dismiss is only
     * logged.
     */
    private void alertDismiss(){
        if(dialog!=null && dialog.isShowing()){
            try{
                dialog.dismiss();
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }


    /**
     * Called by ZXingView with the decoded text; each branch either hands the code to testAuth or
     * restarts detection after 1 second.
     */
    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.i(TAG, "result:" + result);
        // Skips the scan beep while another prompt is still playing.
        if(!isPlaying()) {
            playMusic("sys_startup_qrcode_scan_ef.mp3", false);
        }
        try{
            Thread.sleep(500);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(NetworkMonitor.isNetworkConnected(this)){
            testAuth(result);
        }else{
            mZXingView.startSpotDelay(1000); // 延迟1秒重新扫码
            // Plays the disconnected prompt only when nothing is playing, so quick repeated scans
            // do not restart it.
            if(mediaPlayer!=null && !mediaPlayer.isPlaying()){
                playMusic("sys_network_disconnection.mp3", false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back finishes this screen and also exits the whole app through AppManager.
        AppManager.getAppManager().AppExit(QRCodeScanActivity.this);
    }

    // 以下演示如何获取授权文件
    private void testAuth(String qrcode) {
        // The SDK reports through exactly one of these two callbacks; on success only the camera
        // and navigation work is moved onto the UI thread.
        VTBaseSDKManagerExt.getInstance().getLicense(qrcode, new QRCodeAuthCallback() {
            // 二维码认证成功
            @Override
            public void onQRCodeAuthSuccess(String authFileContent) {
                playMusic("sys_startup_qrcode_succeed.mp3", false);
                mZXingView.stopSpot(); // 暂停识别
                // The auth flag and the license text are saved to shared preferences before the
                // next screen starts.
                SharedPrefsUtil.setAppAuthFlag(mContext,true);
                SharedPrefsUtil.setLicense(mContext,authFileContent);
                SharedPrefsUtil.setActiveDateTime(mContext, System.currentTimeMillis());
                runOnUiThread( () -> {
                    mZXingView.stopCamera();
                    Intent intent = new Intent(QRCodeScanActivity.this, VTBRU3dActivity.class);
                    startActivity(intent);
                    AppManager.getAppManager().finishActivity();
                });
            }

            // 二维码认证失败
            @Override
            public void onQRCodeAuthFail(int code, String errMsg) {
                LogUtils.e(TAG, "code=" + code + ", errMsg=" + errMsg);
                handleAuthFail(code, errMsg);
            }
        });
    }

    // 处理认证失败
    final void handleAuthFail(int code, String errMsg) {
        // A failure arriving after onDestroy nulled the handler finds no screen to show it on.
        if (mHandler == null) {
            return;
        }
        switch (code) {
            case 70001:
            {
                playMusic("sys_startup_qrcode_invalid.mp3", false);
                runOnUiThread(() -> {
                    title.setText(getResources().getString(R.string.license_invalid));
                    btnll.setVisibility(View.GONE);
                    warnTv.setVisibility(View.GONE);
                    alertShow();
                    if (!isShow){
                        popshow();
                    }
                    // Automatic retry: after 4000 ms the dialog closes and scanning resumes; the
                    // guide popup is shown again first if it had already timed out.
                    mRunnable = () -> {
                        alertDismiss();
                        try{
                            Log.e(TAG,"invalid startSpot");
                            mZXingView.startSpot();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    };
                    mHandler.postDelayed(mRunnable, 4*1000);
                });
            }
                break;
            case 70002:
            {
                playMusic("sys_startup_qrcode_limit.mp3", false);
                runOnUiThread(() -> {
                    title.setText(getResources().getString(R.string.license_limit));
                    btnll.setVisibility(View.VISIBLE);
                    warnTv.setVisibility(View.VISIBLE);
                    alertShow();
                });
            }
                break;
            case 70003:
            {
                playMusic("sys_startup_qrcode_false.mp3", false);
                runOnUiThread(() -> {
                    // Turns literal backslash-n sequences in the string resource into real line
                    // breaks.
                    title.setText(getResources().getString(R.string.license_failed).replace("\\n","\n"));
                    btnll.setVisibility(View.VISIBLE);
                    warnTv.setVisibility(View.GONE);
                    alertShow();
                });
            }
                break;

            default:
                if(canActionNetFail){
                    playMusic("sys_network_notdata.mp3", false);
                    canActionNetFail = false;
                    mHandler.postDelayed(() -> canActionNetFail = true,6*1000);
                }
                runOnUiThread(() -> {
                    // Overwrites mRunnable, so onDestroy can remove only the most recent pending
                    // retry.
                    mRunnable = () -> {
                        alertDismiss();
                        mZXingView.startSpot();
                    };
                    mHandler.postDelayed(mRunnable, 500);
                });
                break;
        }
    }

    /**
     * Opens the asset as a file-descriptor range inside the app package, then prepares
     * synchronously and starts at once. The previous player is released first, so a new prompt
     * always cuts off the old one. An IOException, for example from a missing asset, is only
     * logged.
     */
    final void playMusic(String pAssetName, boolean pLooping) {
        AssetManager vAssetManager = getAssets();
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor vAfd =vAssetManager.openFd(pAssetName);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(vAfd.getFileDescriptor(), vAfd.getStartOffset(), vAfd.getLength());
            // The player keeps its own copy of the descriptor, so this one is closed at once.
            vAfd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats a null player, or one in an illegal state, as not playing.
     */
    private boolean isPlaying(){
        if(mediaPlayer!=null){
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stops the shared player if it is playing, then releases and nulls it; an
     * IllegalStateException is logged, and in that case the reference is left as it was.
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            LogUtils.w(TAG, "<releaseMediaPlayer> exception:" + e);
        }
    }

    /**
     * Appends the dark-environment hint to the scan tip once while it is dark, and cuts it back
     * off when light returns; for example, tip "X" becomes "X" plus the hint, and then "X" again.
     */
    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        String tipText = mZXingView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                mZXingView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                mZXingView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }
}
