package com.dravaren.vtbrsdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.InitializeCallback;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.camera.VTCameraCtrl;
import com.dravaren.vtbrsdk.camera.VTCameraMgr;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.recognize.VTRecognizeMgr;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;

/**
 * This is the SDK entrance class,  so Other structures always be held and
 * used here for you to reference;
 * SDK主入口类，持有其它重要实例对象
 */
public class VTBRSDKManager implements InitializeCallback {

    private static final String TAG = VTBRSDKManager.class.getSimpleName();
    private Context mContext;
    private VTBaseSDKManager mVTBaseSDKMgr;
    private VTCameraMgr mVTCameraMgr;
    private IInitializeListener mInitializeListener;
    private VTRecognizeMgr mVTRecognizeMgr;
    private VTAudioCtrl mVTAudioCtrl;
    private IAudioStateListener mAudioStateListener;

    public VTBRSDKManager(@NonNull Context context){
        mContext	= context;
        mVTBaseSDKMgr = VTBaseSDKManager.getInstance();
        mVTCameraMgr = new VTCameraMgr();
        mVTRecognizeMgr = new VTRecognizeMgr(mContext);
        mVTAudioCtrl = VTAudioCtrl.getInstance();
    }

    /**
     * SDK init
     * SDK初始化
     */
    public void init(){
        // Clearing the download directory first means every init starts with no leftover partial
        // downloads from an earlier session.
        FileUtils.deleteDir(new File(PathUtils.getDownloadDirPath(mContext)));
        // The base manager is attached before the audio and recognize parts are set up, since
        // those are initialized after it here.
        mVTBaseSDKMgr.attach(mContext);
        VTBaseSDKManagerExt.getInstance().initialize(mContext);
        mVTAudioCtrl.init(mContext);
        mVTRecognizeMgr.init();
    }

    /**
     * SDK resource release
     * SDK资源释放
     */
    public void exit(){
        // Listeners are cleared before the parts are released, so no callback reaches the caller
        // while teardown is in progress.
        setDownloadListener(null);
        setRecognizeListener(null);
        setAudioStateListener(null);
        setFingerDetectListener(null);
        mVTAudioCtrl.release();
        mVTRecognizeMgr.exit();
        BehaviorTracker.getInstance().destory();
        // Detaching the base manager comes last, after everything that was set up on top of it has
        // been released.
        mVTBaseSDKMgr.detach();
    }

    /**
     * authentication
     * SDK授权
     * @param appKey 应用的AppKey
     * @param listener 初始化接口的回调监听，回调初始化结果
     */
    public void initialize(String appKey, IInitializeListener listener){
        // The listener is stored even when the base manager is null, in which case no result
        // callback will ever arrive.
        this.mInitializeListener = listener;
        if(mVTBaseSDKMgr != null){
            mVTBaseSDKMgr.initialize(appKey, this);
        }
    }

    public boolean openCamera(){
        if(mVTCameraMgr != null){
            // A new default camera controller is created on each call, and frames are routed to
            // the recognize manager.
            mVTCameraMgr.startCamera(new VTCameraCtrl(), mVTRecognizeMgr);
        }
        // This always returns true, whether or not the camera manager was present or the camera
        // actually started.
        return true;
    }

    public boolean openCamera(AbstractVTCameraCtrl cameraCtrl){
        if(mVTCameraMgr != null){
            mVTCameraMgr.startCamera(cameraCtrl, mVTRecognizeMgr);
        }

        return true;
    }

    /**
     * 注销释放Camera
     */
    public void closeCamera(){
        if(mVTCameraMgr != null ){
            mVTCameraMgr.closeCamera();
        }
    }

    /**
     * 启动一次图像识别请求
     */
    public void startRecognize(){
        LogUtils.d(TAG,"");
        if(mVTRecognizeMgr != null){
            mVTRecognizeMgr.startRecognize();
        }
    }

    /**
     * 停止本次识别请求
     */
    public void stopRecognize(){
        LogUtils.d(TAG,"");
        if(mVTRecognizeMgr != null) {
            mVTRecognizeMgr.stopRecognize();
        }
    }

    /**
     * 重新启动一次识别流程。
     * 如果不想再当前页面阅读，调用该方法后设备将重新寻找绘本
     */
    public void reRecognize(){
        LogUtils.d(TAG, "recognize again");
        if( mVTRecognizeMgr != null ) {
            mVTRecognizeMgr.reRecognize();
        }
    }

    public void setupBookId(int bookId) {
        mVTRecognizeMgr.setupBookId(bookId);
    }

    /**
     * 手动设置书籍ID
     * @param bookId book id
     */
    public void setupManualBookId(int bookId) {
        mVTBaseSDKMgr.setupManualBookId(bookId);
    }

    public void pauseAllAudio() {
        mVTAudioCtrl.pauseAllAudios();
    }

    public void resumeAllAudio() {
        mVTAudioCtrl.resumeAllAudios();
    }

    /**
     * stop all audios executing.
     */
    public void stopAllAudio() {
        mVTAudioCtrl.stopAllAudios();
    }

    /**
     * you can get callback from IRecognizeListener when various events occur during recognize
     * @see IRecognizeListener
     * @param listener listener callback for IRecognizeListener
     */
    public void setRecognizeListener(IRecognizeListener listener){
        if( mVTRecognizeMgr != null ) {
            mVTRecognizeMgr.setRecognizeListener(listener);
        }
    }

    /**
     * you will get the book resource download progress
     * @param listener listener callback for IDownloadListener
     * @see IDownloadListener
     */
    public void setDownloadListener(IDownloadListener listener){
        if( mVTRecognizeMgr != null ) {
            mVTRecognizeMgr.setDownloadListener(listener);
        }
    }

    /**
     * you will get the touch event of device
     * @see IFingerDetectListener
     * @param listener listener callback for IFingerDetectListener
     */
    public void setFingerDetectListener(IFingerDetectListener listener){
        if( mVTRecognizeMgr != null ) {
            mVTRecognizeMgr.setFingerDetectListener(listener);
        }
    }

    public void setAudioStateListener(IAudioStateListener listener) {
        // A null listener unregisters whichever listener was set before, so passing null is the
        // way to detach it.
        if(listener != null) {
            mVTAudioCtrl.registerAudioStateListener(listener);
        } else {
            mVTAudioCtrl.unRegisterAudioStateListener(mAudioStateListener);
        }
        // Only the last listener is remembered, so a listener set earlier without being cleared
        // stays registered.
        this.mAudioStateListener = listener;
    }

    /**
     * get url of read record
     * @return url string, null error
     */
    @Nullable
    public String getReadRecordUrl(){
        return mVTBaseSDKMgr.getReadRecordQRUrl();
    }

    /**
     * get device id
     * @return device id string, null error
     */
    @Nullable
    public String getDeviceID(){
        return mVTBaseSDKMgr.getDeviceID();
    }

    /**
     * get open id string
     * @return open id string, null error
     */
    @Nullable
    public String getOpenID(){
        return mVTBaseSDKMgr.getOpenID();
    }

    @Override
    public void onInitFail(int code, String msg) {
        // Base SDK init results are forwarded only when a listener was passed to initialize.
        if(mInitializeListener != null){
            mInitializeListener.onInitFail(code, msg);
        }
    }

    @Override
    public void onInitSuccess() {
        if(mInitializeListener != null){
            mInitializeListener.onInitSuccess();
        }
    }

    /**
     * 下载指定zip book资源包
     * @param bookResourceZipName book resource zip name
     */
    public void downloadBookRes(String bookResourceZipName){
        mVTRecognizeMgr.downloadBookRes(bookResourceZipName);
    }

    /**
     * check current book resource has been downloaded
     * @see #downloadBookRes(String)
     * @param bookId book id
     * @return true, this book resource is downloaded; false, not
     */
    public boolean checkBookResExists(int bookId) {
        return mVTRecognizeMgr.checkBookResExists(bookId);
    }

    /**
     * 根据书籍信息和页码信息手动尝试播放音频文件
     * @see #setupBookId(int)
     * @param bookId book id
     * @param pageId page id
     * @param pageType page type
     */
    public boolean playPageAudio(int bookId, int pageId, int pageType) {
        return mVTRecognizeMgr.playPageAudio(bookId, pageId, pageType);
    }
}
