/*
 * Runs camera-driven page recognition: preview frames go to the base SDK manager, and its
 * recognize, finger-detect and book-info callbacks return here. Each recognized page is compared
 * with the stored book and page ids. A new book or page leads to audio from provider extra data,
 * local page audio, or a book-info request. The book-info reply either plays local audio or starts
 * a resource download, pruning old files first when storage is low. Download callbacks are
 * forwarded to the download listener and reload audio configs. The canRecognize flag, set by
 * startRecognize and cleared by stopRecognize or exit, gates most callbacks, and registered
 * listeners may intercept results to suppress default playback.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.api.BookInfoCallback;
import com.dravaren.basesdk.api.FingerDetectCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.basesdk.recognize.alg.Point2f;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTCameraCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.BookExtraData;
import com.dravaren.vtbrsdk.model.PageExtraData;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.dravaren.vtbrsdk.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class VTRecognizeMgr implements
        AbstractVTCameraCtrl.ICameraPreviewCallback,
        RecognizeCallback,
        FingerDetectCallback, BookInfoCallback {

    private static final String TAG = VTRecognizeMgr.class.getSimpleName();

    /**
     * Page type codes compared with PageBean.getType(); only the cover value changes control flow
     * here, triggering book extra data parsing and book-info requests in handleNewPage.
     */
    public static final int PAGE_TYPE_FENGMIAN = 1;//封面
    public static final int PAGE_TYPE_ZHENGWEN = 5;//正文
    public static final int PAGE_TYPE_FENGDI = 8;//封底
    /**
     * Free-space threshold in bytes for onGetBookSuccess: 100 * 1024 * 1024 = 104857600. Below it,
     * the oldest half of the app files directory is deleted before downloading.
     */
    public static int USABLESPACE = 100 * 1024 * 1024;//100MB

    private Context mContext;
    private VTBaseSDKManager mVTBaseSDKMgr;
    private VTDownloadMgr mVTDownloadMgr;
    private BookAudioWrapper mBookAudioWrapper;
    private FingerAudioWrapper mFingerAudioWrapper;

    private IRecognizeListener mRecognizeListener;
    private IFingerDetectListener mFingerDetectListener;
    /**
     * Master gate: while false, frames are not sent for recognition, and recognition, book-info
     * and most download callbacks return early.
     */
    private boolean canRecognize; //识别
    /**
     * True from the download's file-size callback until an error, unzip completion, unzip error,
     * start or stop; while true, default finger audio playback is skipped.
     */
    private boolean mIsDownloading; //下载
    /**
     * Current book and page ids, with -1 meaning none. They decide whether a recognition result is
     * a new book, a new page or the same page.
     */
    private int mCurBookId;
    private int mCurPageId;
    private int mCurPageType;
    private VTAudioCtrl mVTAudioCtrl;

    private @Nullable
    BookExtraData mCurBookExtraData;

    /**
     * Ids start at -1 so the first recognized book always counts as new; mCurPageType is left at
     * its default of 0 until a result arrives.
     */
    public VTRecognizeMgr(Context context) {
        mContext = context;
        mVTBaseSDKMgr = VTBaseSDKManager.getInstance();
        RealVTDownload realVTDownload = new RealVTDownload(context, mDownloadCallback);
        mVTDownloadMgr = new VTDownloadMgr(realVTDownload);
        mBookAudioWrapper = new BookAudioWrapper(context);
        mFingerAudioWrapper = new FingerAudioWrapper(context);
        canRecognize = false;
        mIsDownloading = false;
        mCurBookId = -1;
        mCurPageId = -1;
        mVTAudioCtrl = VTAudioCtrl.getInstance();
    }

    public void init() {
        mFingerAudioWrapper.init();
    }

    /**
     * Only the page id is cleared, not the book id, so recognizing the same book after re-entry
     * follows the new-page path, not the new-book path.
     */
    public void exit() {
        canRecognize = false;
        mCurPageId = -1;
    }

    /**
     * Registers this object for recognition and finger callbacks, cancels all downloads, then
     * clears the page id so the page in view is handled again.
     */
    public void startRecognize() {
        mVTBaseSDKMgr.setRecognizeCallback(this); //识别结果回调
        mVTBaseSDKMgr.setFingerDetectCallback(this); //识别结果回调
        canRecognize = true;
        mIsDownloading = false;
        mVTDownloadMgr.stopDownloadAll(true);
        reRecognize();
    }

    /**
     * Unregisters both SDK callbacks and cancels downloads; results already in flight are also
     * dropped by the canRecognize checks.
     */
    public void stopRecognize() {
        mVTBaseSDKMgr.setRecognizeCallback(null);
        mVTBaseSDKMgr.setFingerDetectCallback(null);
        canRecognize = false;
        mIsDownloading = false;
        mVTDownloadMgr.stopDownloadAll(true);
    }

    /**
     * Clearing mCurPageId makes the next result for the current page take the new-page path, so
     * its audio plays again.
     */
    public void reRecognize() {
        if (mCurPageId != -1) {
            mCurPageId = -1;
        }
        mVTBaseSDKMgr.reRecognize();
    }

    /**
     * Setting the book id here also makes a later result for this book count as a new page rather
     * than a new book.
     */
    public void setupBookId(int bookId) {
        mCurBookId = bookId;
        mVTBaseSDKMgr.setupBookId(bookId);
    }

    private boolean isCanRecognize() {
        return canRecognize;
    }

    public void setRecognizeListener(IRecognizeListener listener) {
        mRecognizeListener = listener;
    }

    public void setDownloadListener(IDownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setFingerDetectListener(IFingerDetectListener listener) {
        mFingerDetectListener = listener;
    }

    @Override
    public void onPreview(byte[] frame) { //图片预览
        if (canRecognize) {
            mVTBaseSDKMgr.recognizeFrame(frame);
        }
    }

    @Override
    public void onRecognizeSuccess(RecognizeEntity.BrsBean result, long elapsedTime) {
        if (!canRecognize) {
            return;
        }
        VTBRBookDataModel bookDataModel = new VTBRBookDataModel();
        bookDataModel.elapsedTime = elapsedTime;
        // A result with data but no page still reaches the listener, with a model holding only
        // elapsedTime, and no further handling follows.
        if (result.getData() != null && result.getData().getPage() == null) { //识别成功但无page字段，识别结果不稳定
            LogUtils.i(TAG, "bad result");
            if (mRecognizeListener != null) {
                mRecognizeListener.onRecognizeSuccess(bookDataModel);
            }
            return;
        }
        if (result.getData() == null) {
            return;
        }
        bookDataModel.bookId = result.getData().getPage().getBookId();
        bookDataModel.pageId = result.getData().getPage().getPageId();
        bookDataModel.pageType = result.getData().getPage().getType();
        bookDataModel.pagination = result.getData().getPage().getPagination();
        bookDataModel.physicalIndex = result.getData().getPage().getPhysicalIndex();
        bookDataModel.extraData = result.getData().getPage().getExtraData();
        bookDataModel.similarBooks = result.getData().getSimilarBooks();
        bookDataModel.bookInfo = result.getData().getBook();
        // Listener returns true to take over: the ids are still updated so later results compare
        // correctly, but no audio or book-info work is done.
        boolean isIntercepted = false;
        if (mRecognizeListener != null) {
            isIntercepted = mRecognizeListener.onRecognizeSuccess(bookDataModel);
        }
        LogUtils.d(TAG, "isIntercepted=" + isIntercepted);
        if (isIntercepted) { //被拦截
            mCurBookId = bookDataModel.bookId;
            mCurPageId = bookDataModel.pageId;
            mCurPageType = bookDataModel.pageType;
            return;
        }
        // Holds the lock while comparing against and updating the current ids, so the
        // new-book/new-page decision and the update happen together.
        synchronized (lock) {
            // Example: with current ids book 3 / page 10, a result of book 3 / page 11 goes to
            // handleNewPage, book 4 goes to handleNewBook, and book 3 / page 10 only logs.
            if (isNewBook(bookDataModel.bookId)) {
                handleNewBook(result.getData().getBook(), result.getData().getPage());
            } else if (isNewPage(bookDataModel.pageId)) {
                handleNewPage(result.getData().getBook(), result.getData().getPage());
            } else {
                LogUtils.i(TAG, "same page");
            }
            mCurBookId = bookDataModel.bookId;
            mCurPageId = bookDataModel.pageId;
            mCurPageType = bookDataModel.pageType;
        }
    }

    @Override
    public void onRecognizeFail(int code, String msg) {
        LogUtils.d(TAG, "code=" + code + ", msg=" + msg);
        if (!canRecognize) {
            return;
        }
        if (mRecognizeListener != null) {
            mRecognizeListener.onRecognizeFail(code, msg);
        }
    }

    private boolean isNewBook(int bookId) {
        return (mCurBookId != bookId);
    }

    private boolean isNewPage(int pageId) {
        return mCurPageId != pageId;
    }

    @SuppressWarnings({"all"})
    private void handleNewBook(RecognizeEntity.BrsBean.DataBean.BookBean book, RecognizeEntity.BrsBean.DataBean.PageBean page) {
        if (!canRecognize) {
            return;
        }
        BehaviorTracker.getInstance().track(page.getBookId(), page.getPageId(), page.getType(), 0);
        if (book != null) {
            if (handleBookExtraData(book.getExtraData()) && handlePageExtraData(page.getExtraData())) {
                return;
            }
        }
        if (book != null) {
            mVTBaseSDKMgr.getBookInfo(book.getSecurityId(), this);
            return;
        }
    }

    @SuppressWarnings({"all"})
    private void handleNewPage(RecognizeEntity.BrsBean.DataBean.BookBean book, RecognizeEntity.BrsBean.DataBean.PageBean page) {
        if (!canRecognize) {
            return;
        }
        BehaviorTracker.getInstance().track(page.getBookId(), page.getPageId(), page.getType(), 0);
        if (page.getType() == PAGE_TYPE_FENGMIAN && book != null) { //封面执行一次即可
            handleBookExtraData(book.getExtraData());
        }
        if (handlePageExtraData(page.getExtraData())) {
            return;
        }
        if (page.getType() == PAGE_TYPE_FENGMIAN && book != null) {
            mVTBaseSDKMgr.getBookInfo(book.getSecurityId(), this);
        } else {
            mBookAudioWrapper.playPageAudioLocal(page.getPageId(), page.getType());
        }
    }

    @SuppressWarnings("all")
    private boolean handleOnlineAudio(
            int bookId, int pageId,
            @Nullable RecognizeEntity.BrsBean.DataBean.PageBean.AudiosBean audios) {
        if (audios == null) {
            return false;
        }
        mBookAudioWrapper.playPageAudioOnline(bookId, pageId, audios);
        return true;
    }

    @SuppressWarnings({"all"})
    private boolean handleBookExtraData(@Nullable String bookExtraData) {
        if (TextUtils.isEmpty(bookExtraData)) {
            return false;
        }
        BookExtraData data = null;
        mCurBookExtraData = null;
        try {
            data = new Gson().fromJson(bookExtraData, BookExtraData.class);
            mCurBookExtraData = data;
            String providerBookId = getBookIdFromBookExtraData(data);
            mCurBookExtraData.providerBookId = providerBookId;
        } catch (JsonSyntaxException e) {
            LogUtils.e(TAG, e.getMessage());
            return false;
        }
        return true;
    }

    @SuppressWarnings({"all"})
    private boolean handlePageExtraData(@Nullable String pageExtraData) {
        if (TextUtils.isEmpty(pageExtraData)) {
            return false;
        }
        PageExtraData data = null;
        try {
            data = new Gson().fromJson(pageExtraData, PageExtraData.class);
        } catch (JsonSyntaxException e) {
            LogUtils.e(TAG, e.getMessage());
            return false;
        }
        String[] tags = getMediaTagsFromPageExtraData(mCurBookExtraData, data);
        if (tags == null) {
            return false;
        }
        for (String tag : tags) {
            mBookAudioWrapper.playHimalayaPageAudio(mCurBookExtraData.providerBookId, tag);
        }
        return true;
    }

    @SuppressWarnings("all")
    private @Nullable
    String[] getMediaTagsFromPageExtraData(@Nullable BookExtraData bookExtraData, @Nullable PageExtraData pageExtraData) {
        if (pageExtraData == null || bookExtraData == null || bookExtraData.providerBookId == null) {
            return null;
        }
        List<PageExtraData.ProvidersBean.MediasBean> mediasBeansList = null;
        List<PageExtraData.ProvidersBean> providersBeans = pageExtraData.getProviders();
        if (providersBeans == null) {
            return null;
        }
        for (PageExtraData.ProvidersBean providersBean : providersBeans) {
            if (providersBean.getName() != null && providersBean.getName().equals(bookExtraData.getUseProvider())) {
                mediasBeansList = providersBean.getMedias();
            }
        }
        if (mediasBeansList == null || mediasBeansList.isEmpty()) {
            return null;
        }
        String[] mediasTag = new String[mediasBeansList.size()];
        for (int i = 0; i < mediasBeansList.size(); i++) {
            mediasTag[i] = mediasBeansList.get(i).getTag();
        }
        return mediasTag;
    }

    @SuppressWarnings("all")
    private @Nullable
    String getBookIdFromBookExtraData(@Nullable BookExtraData bookExtraData) {
        if (bookExtraData == null) {
            return null;
        }
        String useProvider = bookExtraData.getUseProvider();
        if (useProvider == null) {
            return null;
        }
        List<BookExtraData.ProvidersBean> providersBeanList = bookExtraData.getProviders();
        if (providersBeanList == null) {
            return null;
        }
        for (BookExtraData.ProvidersBean bean : providersBeanList) {
            String name = bean.getName();
            if (name != null) {
                if (name.equals(useProvider)) {
                    return bean.getBookId();
                }
            }
        }
        return null;
    }

    /**
     * Guards the book/page comparison and update in onRecognizeSuccess; the intercepted path
     * updates the ids without it.
     */
    private final Object lock = new Object();

    @Override
    public void onFingerDetectSuccess(Point2f[] points, Point2f[] relativePoints) {
        LogUtils.i(TAG, "absolutePoints[0]=" + points[0]);
        LogUtils.i(TAG, "relativePoints[0]=" + relativePoints[0]);
        FingerAudioBean.PagesBean.FramesBean[] frames = mFingerAudioWrapper.preparePlay(relativePoints[0].x, relativePoints[0].y, mCurPageId);
        boolean isIntercepted = false;
        // The listener sees frame indexes and extra data, or nulls when no frames were prepared;
        // returning true stops default playback.
        if (mFingerDetectListener != null) {
            if (frames == null) {
                isIntercepted = mFingerDetectListener.onFingerDetectSuccess(points, relativePoints, null, null);
            } else {
                int[] index = new int[frames.length];
                String[] extraData = new String[frames.length];
                for (int i = 0; i < frames.length; i++) {
                    index[i] = frames[i].getIndex();
                    extraData[i] = frames[i].getExtraData();
                }
                isIntercepted = mFingerDetectListener.onFingerDetectSuccess(points, relativePoints, index, extraData);
            }
        }
        if (isIntercepted) {
            return;
        }
        if (mIsDownloading) {
            return;
        }
        if (!VTBRConfigure.isFingerDdEnable()) {
            return;
        }
        // Only the first frame's audio plays. A non-null empty array plays finger effect 2
        // instead, and a null result plays nothing.
        if (frames != null && frames.length > 0) {
            mFingerAudioWrapper.playFingerAudio(frames[0]);
        } else if (frames != null) {
            mFingerAudioWrapper.playFingerEffect(2);
        }
    }

    @Override
    public void onFingerDetectFail(int code, String msg) {
        LogUtils.d(TAG, "code: " + code + "\tmsg:" + msg);
        if (mFingerDetectListener != null) {
            mFingerDetectListener.onFingerDetectFail(code, msg);
        }
    }

    @Override
    public void onGetBookFail(int code, String msg) {
        if (!canRecognize) {
            return;
        }
        if (mRecognizeListener != null) {
            mRecognizeListener.onGetBookInfoFail(code, msg);
        }
    }

    @Override
    public void onGetBookSuccess(BookInfoEntity bookInfo) {
        if (!canRecognize) {
            return;
        }
        if (bookInfo == null) {
            return;
        }
        LogUtils.i(TAG, "bookInfo=" + bookInfo.getBookId() + ", " + bookInfo.getName());
        mFingerAudioWrapper.loadFingerAudioConfig(mCurBookId);
        boolean needDownload = mBookAudioWrapper.checkBookAudioResUpdatable(bookInfo);
        boolean isIntercepted = false;
        if (mRecognizeListener != null) {
            isIntercepted = mRecognizeListener.onGetBookInfoSuccess(bookInfo.getBookId(), needDownload);
        }
        LogUtils.d(TAG, "isIntercepted=" + isIntercepted);
        if (isIntercepted) {
            return;
        }
        if (!needDownload) {
            LogUtils.d(TAG, "book[" + bookInfo.getBookId() + "] don't need download");
            mBookAudioWrapper.playPageAudioLocal(mCurPageId, mCurPageType);
            return;
        }

        if (mVTDownloadMgr.hasCurrentTask(bookInfo.getBookId())) {
            LogUtils.w(TAG, "download task[" + bookInfo.getBookId() + "] has exist.");
            return;
        }
        String appFilesFilePath = PathUtils.getAppFilesDirPath(mContext);
        long usableSpace = StorageUtils.getUsableSpace(appFilesFilePath);
        LogUtils.d(TAG, "usableSpace=" + (usableSpace / (1024 * 1024)));
        // Files are sorted oldest first and the first size / 2 are deleted; with 5 entries the 2
        // oldest go, and a single entry is kept.
        if (usableSpace < USABLESPACE) { //不够100MB，删除最旧的一半文件
            LogUtils.w(TAG, "No enough storage");
            List<File> files = FileUtils.sortByTimeAscend(appFilesFilePath);
            if (files != null && !files.isEmpty()) {
                for (int i = 0; i < files.size() / 2; i++) {
                    File file = files.get(i);
                    LogUtils.w(TAG, "deleteDir: " + file.getAbsolutePath());
                    FileUtils.deleteDir(file);
                }
            }
        }
        LogUtils.d(TAG, "url=" + bookInfo.getResourceDownloadURL());
        // The book id doubles as the download id, which isForeground later compares with
        // mCurBookId.
        mVTDownloadMgr.startDownload(bookInfo.getResourceDownloadURL(),
                DownloadMgr.TAG_FW,
                PathUtils.getDownloadDirPath(mContext),
                bookInfo.getBookId());
    }

    /**
     * Forwards download lifecycle events to the download listener, tagging each with whether its
     * id is the current book. Every event except unzip completion returns early once recognition
     * is off.
     */
    private AbstractVTDownload.IVTDownloadCallback mDownloadCallback = new AbstractVTDownload.IVTDownloadCallback() {

        @Override
        public void onStart(int id, int type) {
            if(!isCanRecognize()){
                return;
            }
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadPrepare(id, isForeground(id));
            }
        }

        @Override
        public void onFileSize(int id, long size, int type) {
            if(!isCanRecognize()){
                return;
            }
            // Downloading counts as started only once the file size is known, which suppresses
            // default finger audio.
            mIsDownloading = true;
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadStart(id, isForeground(id));
            }
        }

        @Override
        public void onProgress(int id, int progress, int max) {
            if(!isCanRecognize()){
                return;
            }
            if (mDownloadListener != null) {
                mDownloadListener.onDownloading(progress, id, isForeground(id));
            }
        }

        @Override
        public void onComplete(int id, DownloaderInfo info, int type) {
            if(!isCanRecognize()){
                return;
            }
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadEnd(id, isForeground(id));
            }
        }

        @Override
        public void onError(int id, int errCode, DownloaderInfo info, int type) {
            if(!isCanRecognize()){
                return;
            }
            mIsDownloading = false;
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadFail(id, isForeground(id));
            }
            // After a failed download, the current page is cleared and recognized again so its
            // handling can restart.
            reRecognize();
        }

        @Override
        public void onUnzipStart(int id, DownloaderInfo info, int type) {
            if(!isCanRecognize()){
                return;
            }
            if (mDownloadListener != null) {
                mDownloadListener.onUnzipStart(id, isForeground(id));
            }
        }

        @Override
        public void onUnzipComplete(int id, DownloaderInfo info, int type) {
            // Runs before the canRecognize check, so the current book's audio config reloads even
            // after recognition has stopped.
            mBookAudioWrapper.loadAudioConfig(mCurBookId, true);
            if(!isCanRecognize()){
                return;
            }
            mIsDownloading = false;
            if (mDownloadListener != null) {
                mDownloadListener.onUnzipComplete(id, isForeground(id));
            }
            // Finger audio config is reloaded after unzipping, because the config loaded in
            // onGetBookSuccess came before the resources arrived.
            mFingerAudioWrapper.loadFingerAudioConfig(mCurBookId);
        }

        @Override
        public void onUnzipError(int id, String errStr, DownloaderInfo info, int type) {
            if(!isCanRecognize()){
                return;
            }
            mIsDownloading = false;
            if (mDownloadListener != null) {
                mDownloadListener.onUnzipError(id, errStr, isForeground(id));
            }
        }
    };

    private boolean isForeground(int id) {
        // A download is foreground when its id matches the book currently shown.
        return id == mCurBookId;
    }

    private IDownloadListener mDownloadListener;

    /**
     * Triggers the same book-info path as recognition, so the result lands in onGetBookSuccess and
     * may start a download. That path acts only while recognition is on.
     */
    public void downloadBookRes(String securityId) {
        mVTBaseSDKMgr.getBookInfo(securityId, this);
    }

    public boolean checkBookResExists(int bookId) {
        // Result of loading the book's audio config with the flag set to true, the same call
        // onUnzipComplete makes.
        return mBookAudioWrapper.loadAudioConfig(bookId, true);
    }

    /**
     * Returns false when recognition is off or the book's audio config cannot be loaded; otherwise
     * plays the page's local audio and returns true.
     */
    public boolean playPageAudio(int bookId, int pageId, int pageType) { //请确保page属于book
        if (!canRecognize) {
            return false;
        }
        boolean exists = mBookAudioWrapper.loadAudioConfig(bookId, false);
        if (!exists) {
            return false;
        }
        mBookAudioWrapper.playPageAudioLocal(pageId, pageType);
        return true;
    }

}
