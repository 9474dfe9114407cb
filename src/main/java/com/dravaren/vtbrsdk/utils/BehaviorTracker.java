package com.dravaren.vtbrsdk.utils;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.dravaren.basesdk.api.UploadReadRecordCallback;
import com.dravaren.basesdk.network.VTNetworkProxy;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.entity.BaseEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reading record of the current book (the pages read and their page audio) and uploads
 * it through {@link VTNetworkProxy#uploadReadRecord(String)} when another book is read or the SDK
 * exits. The JSON, times in milliseconds since the epoch (0 = not happened):
 * <pre>
 * {"bookId":1001,"startTime":1700000000000,"endTime":1700000060000,
 *  "pages":[{"pageId":1,"pageType":1,"readTime":1700000000000,
 *            "audioStartTime":1700000000500,"audioEndTime":1700000009000}]}
 * </pre>
 */
public class BehaviorTracker {
    private static final String TAG = BehaviorTracker.class.getSimpleName();

    @Nullable
    private ReadRecord mReadRecord;

    private BehaviorTracker() {}

    public static BehaviorTracker getInstance() {
        return SingletonHolder.sInstance;
    }

    private static class SingletonHolder {
        private static final BehaviorTracker sInstance = new BehaviorTracker();
    }

    /**
     * Records a recognised page. A page of another book first uploads the record of the book
     * before.
     *
     * @param x reserved; the callers pass 0 and it is not recorded
     */
    public synchronized void track(int bookId, int pageId, int pageType, int x) {
        if (mReadRecord != null && mReadRecord.bookId != bookId) {
            upload();
        }
        if (mReadRecord == null) {
            mReadRecord = new ReadRecord(bookId);
        }
        mReadRecord.pages.add(new PageRecord(pageId, pageType));
    }

    /**
     * The page audio of the last read page with this id has started.
     */
    public synchronized void startPageAudio(int id) {
        PageRecord page = findPage(id);
        if (page != null) {
            page.audioStartTime = System.currentTimeMillis();
            page.audioEndTime = 0;
        }
    }

    /**
     * The page audio of the last read page with this id has played to its end.
     */
    public synchronized void stopPageAudio(int id) {
        PageRecord page = findPage(id);
        if (page != null && page.audioStartTime > 0) {
            page.audioEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Uploads the record kept so far and forgets it.
     */
    public synchronized void destory() {
        upload();
    }

    @Nullable
    private PageRecord findPage(int pageId) {
        if (mReadRecord == null) {
            return null;
        }
        for (int i = mReadRecord.pages.size() - 1; i >= 0; i--) {
            if (mReadRecord.pages.get(i).pageId == pageId) {
                return mReadRecord.pages.get(i);
            }
        }
        return null;
    }

    private void upload() {
        ReadRecord record = mReadRecord;
        mReadRecord = null;
        if (record == null || record.pages.isEmpty()) {
            return;
        }
        record.endTime = System.currentTimeMillis();
        String json = new Gson().toJson(record);
        LogUtils.d(TAG, "upload: " + json);
        VTNetworkProxy.instance().uploadReadRecord(json).subscribe(new BaseObserver<Object>() {
            @Override
            protected void onSuccess(BaseEntity<Object> value, long costMills) {
                mUploadCallback.onUploadReadRecordSuccess();
            }

            @Override
            protected void onFailure(int errorCode, String errorMsg) {
                mUploadCallback.onUploadReadRecordFail(errorCode, errorMsg);
            }
        });
    }

    /**
     * A record that fails to upload is dropped.
     */
    private UploadReadRecordCallback mUploadCallback = new UploadReadRecordCallback() {
        @Override
        public void onUploadReadRecordSuccess() {
            LogUtils.i(TAG, "read record uploaded");
        }

        @Override
        public void onUploadReadRecordFail(int errorCode, String describe) {
            LogUtils.w(TAG, "read record upload failed: code=" + errorCode + ", msg=" + describe);
        }
    };

    private static class ReadRecord {
        int bookId;
        long startTime;
        long endTime;
        List<PageRecord> pages = new ArrayList<>();

        ReadRecord(int bookId) {
            this.bookId = bookId;
            this.startTime = System.currentTimeMillis();
        }
    }

    private static class PageRecord {
        int pageId;
        int pageType;
        long readTime;
        long audioStartTime;
        long audioEndTime;

        PageRecord(int pageId, int pageType) {
            this.pageId = pageId;
            this.pageType = pageType;
            this.readTime = System.currentTimeMillis();
        }
    }
}
