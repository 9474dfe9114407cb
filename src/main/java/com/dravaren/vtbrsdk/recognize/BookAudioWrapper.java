/*
 * Loads a book's local audio config into a map keyed by page id. It turns page audio into
 * PageAudio requests played through the VTAudioCtrl singleton, whether the audio comes from that
 * map, from an online recognition response or from a Himalaya lookup. loadAudioConfig fills the
 * shared state under a lock: current book id, resource path, config timestamp and page map.
 * checkBookAudioResUpdatable reloads that state before comparing timestamps, and
 * playPageAudioLocal plays nothing until a load has succeeded. prepare is the common builder: it
 * sorts each list, puts local file names under the book resource path, uses online names as URLs
 * and adds a system sound on cover pages.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.common.VTAudioBean;
import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaAudioCallback;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaAudioEntity;
import com.dravaren.vtbrsdk.model.audio.BookAudioBean;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * @Description 书籍音效播放管理者
 */
class BookAudioWrapper {
    private static final String TAG = "BookAudioWrapper";
    private static final int AUDIO_TYPE_LOCAL = 1;
    private static final int AUDIO_TYPE_ONLINE = 2;
    /**
     * One shared, prebuilt cover sound; prepare appends this same instance as the last effect item
     * whenever the page type is the cover type.
     */
    public static final AudioItem SYS_BR_EF_COVER = new AudioItem.Builder().setUrl("sys_br_ef_cover.mp3").setType(3).build();

    private Context mContext;
    private String mBookResPath;
    /**
     * Null until the first successful loadAudioConfig; afterwards it is only ever replaced by a
     * new map, never set back to null.
     */
    @Nullable
    private SparseArray<BookAudioBean.PagesBean> mBookAudios;
    private int mCurBookId;
    /**
     * Taken from the loaded config; checkTimeStamp compares the server value against it.
     */
    private long mCurResTimeStamp = 0;

    BookAudioWrapper(Context context) {
        mContext = context;
    }

    /**
     * 检测音效文件是否有更新版本可下载
     */
    boolean checkBookAudioResUpdatable(BookInfoEntity bookInfoEntity) {
        // Returns true, meaning an update should be downloaded, in four cases: the resource path
        // is null, the unzip.txt marker is missing, the config fails to load, or the server
        // timestamp is strictly newer. Example: server 1700 against local 1600 gives true; 1600
        // against 1600 gives false.
        int bookId = bookInfoEntity.getBookId();
        String bookResPath = PathUtils.getBookFilesPath(mContext, bookId);
        if (bookResPath != null) {
            File resFile = new File(bookResPath, "unzip.txt");
            if (resFile.exists()) {
                // A forced reload makes mCurResTimeStamp belong to this book rather than to
                // whichever book was loaded last. As a side effect, the cached page map now holds
                // this book.
                boolean result = loadAudioConfig(bookId, true);
                if (!result) {
                    return true;
                }
                LogUtils.i(TAG, "serverTimestamp=" + bookInfoEntity.getTimestamp() + ", localTimestamp=" + mCurResTimeStamp);
                return checkTimeStamp(bookInfoEntity.getTimestamp(), mCurResTimeStamp);

            } else {
                //标记文件不存在,说明res目录还不全, 需要更新
                return true;
            }
        }
        return true;
    }

    /**
     * 加载音频配置表
     *
     * @param checked true-表示强制检测
     */
    boolean loadAudioConfig(int bookId, boolean checked) {
        // Locking on the instance keeps id, path, timestamp and map updated together across
        // threads. The playback methods read these fields without taking the lock.
        synchronized (this) {
            // With checked false, a call for the book already loaded returns true without reading
            // the file; with checked true the file is always reread.
            if (checked || mCurBookId != bookId) {
                String filePath = PathUtils.getBookAudioConfigPath(mContext, bookId);
                if (filePath == null) {
                    LogUtils.e(TAG, "filePath is null");
                    return false;
                }

                LogUtils.d(TAG, "filePath=" + filePath);

                File configFile = new File(filePath);
                if (!configFile.exists()) {
                    LogUtils.e(TAG, "configFile isn't exist");
                    return false;
                }

                BookAudioBean bookAudioBean = null;
                // A malformed or truncated file leaves bookAudioBean null; the reader is closed on
                // every path.
                try (JsonReader reader = new JsonReader(new FileReader(configFile))) {
                    bookAudioBean = new Gson().fromJson(reader, BookAudioBean.class);
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, "exception: " + e.getMessage());
                }

                if (bookAudioBean != null) {
                    // All four fields change only after a successful parse, so a failed parse
                    // leaves the previous book's id, path, timestamp and map together.
                    mCurBookId = bookId;
                    mBookResPath = PathUtils.getBookFilesPath(mContext, bookId);
                    mCurResTimeStamp = bookAudioBean.getTimestame();
                    mBookAudios = new SparseArray<>();
                    // A config without a pages list loads as a book with no page audio.
                    if (bookAudioBean.getPages() != null) {
                        for (BookAudioBean.PagesBean pagesBean : bookAudioBean.getPages()) {
                            // SparseArray.put replaces any existing entry, so a duplicate pageId
                            // in the file keeps the last entry.
                            mBookAudios.put(pagesBean.getPageId(), pagesBean);
                        }
                    }
                }

                // A file that cannot be read or parses to nothing fails the load, even while an
                // earlier book's map is still cached.
                if (bookAudioBean == null) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 播放识别后本地音效配置中的内容
     */
    void playPageAudioLocal(int pageId, int pageType) {
        LogUtils.d(TAG, "pageId=" + pageId + ", pageType=" + pageType);
        // The lookup uses whichever book was loaded last, and an unknown page id plays nothing.
        if (mBookAudios == null) {
            return;
        }
        BookAudioBean.PagesBean pageAudio = mBookAudios.get(pageId);
        if (pageAudio == null) {
            return;
        }

        // Local items resolve to files under mBookResPath, which was set by the same load that
        // filled the map.
        PageAudio audioData = prepare(pageId, pageType, AUDIO_TYPE_LOCAL,
                pageAudio.getBgMusic(),
                pageAudio.getEffectSound(),
                pageAudio.getVoice());

        VTAudioCtrl.getInstance().playPageAudio(audioData);
    }

    /**
     * 播放网络返回的音效
     */
    void playPageAudioOnline(int pageId, int pageType, RecognizeEntity.BrsBean.DataBean.PageBean.AudiosBean audioData) {
        LogUtils.v("VTExoPlayer", "start play, pageId=" + pageId);
        // Entries from the recognition response use their file names directly as URLs (source type
        // 3) instead of joining them to the book folder.
        PageAudio pageAudio = prepare(pageId, pageType, AUDIO_TYPE_ONLINE,
                audioData.getBgMusic(),
                audioData.getEffectSound(),
                audioData.getVoice());

        VTAudioCtrl.getInstance().playPageAudio(pageAudio);
    }

    /**
     * 准备页面音频数据
     */
    private PageAudio prepare(int pageId, int pageType, int audioType,
                              @Nullable List<VTAudioBean> bgMusic,
                              @Nullable List<VTAudioBean> effectSound,
                              @Nullable List<VTAudioBean> pageText) {
        PageAudio audioData = new PageAudio();
        // Every PageAudio built here has the page-reading type and priority 600. A list passed as
        // null leaves the matching item array unassigned.
        audioData.type = VTAudioCtrl.TYPE_PAGE_READING_AUDIO;
        audioData.priority = 600;

        if (bgMusic != null) {
            // Sorts the caller's list in place by VTAudioBean's own ordering, so the item array
            // follows that order and the source list stays reordered.
            Collections.sort(bgMusic);
            AudioItem[] bgmItems = new AudioItem[bgMusic.size()];
            for (int i = 0; i < bgMusic.size(); i++) {
                VTAudioBean item = bgMusic.get(i);
                AudioItem.Builder builder = new AudioItem.Builder()
                        .setLoop(item.getLoop() == 1 ? true : false)
                        .setStartTime(item.getStartAt());
                if (audioType == AUDIO_TYPE_LOCAL) {
                    builder.setUrl(mBookResPath + File.separator + item.getFileName());
                    builder.setSrcType(2);
                } else {
                    builder.setUrl(item.getFileName());
                    builder.setSrcType(3);
                }
                bgmItems[i] = builder.build();
            }
            audioData.bgmItems = bgmItems;
        }

        if (effectSound != null) {
            Collections.sort(effectSound);
            int sfxItemsLen = effectSound.size();
            // On a cover page the array gets one extra slot for SYS_BR_EF_COVER. Example: two
            // effects on a cover page give length 3, with the effects at indexes 0 and 1 and the
            // cover sound at 2. The cover sound is added only when the effect list itself is not
            // null.
            if (pageType == VTRecognizeMgr.PAGE_TYPE_FENGMIAN) {
                sfxItemsLen += 1; //封面音效时增加一个系统音效
            }

            AudioItem[] sfxItems = new AudioItem[sfxItemsLen];
            for (int i = 0; i < effectSound.size(); i++) {
                VTAudioBean item = effectSound.get(i);
                AudioItem.Builder builder = new AudioItem.Builder().setStartTime(item.getStartAt());
                if (audioType == AUDIO_TYPE_LOCAL) {
                    builder.setUrl(mBookResPath + File.separator + item.getFileName());
                    builder.setSrcType(2);
                } else {
                    builder.setUrl(item.getFileName());
                    builder.setSrcType(3);
                }
                sfxItems[i] = builder.build();
            }

            //增加系统音效
            if (pageType == VTRecognizeMgr.PAGE_TYPE_FENGMIAN) {
                sfxItems[sfxItemsLen - 1] = SYS_BR_EF_COVER;
            }

            audioData.effectItems = sfxItems;
        }

        if (pageText != null) {
            Collections.sort(pageText);
            AudioItem[] pageTextItemArray = new AudioItem[pageText.size()];
            int index = 0;
            // Each voice item carries priority 600 and the page id as its id.
            for (VTAudioBean item : pageText) {
                AudioItem.Builder builder = new AudioItem.Builder()
                        .setStartTime(item.getStartAt())
                        .setPriority(600)
                        .setId(pageId);

                if (audioType == AUDIO_TYPE_LOCAL) {
                    builder.setUrl(mBookResPath + File.separator + item.getFileName());
                    builder.setSrcType(2);
                } else {
                    builder.setUrl(item.getFileName());
                    builder.setSrcType(3);
                }

                pageTextItemArray[index++] = builder.build();
            }

            audioData.voiceItems = pageTextItemArray;
        }

        return audioData;
    }

    /**
     * 播放喜马拉雅在线书籍音频
     */
    void playHimalayaPageAudio(String providerBookId, String tag) {
        // A null provider book id or tag ends the call without playing anything and without
        // reporting an error.
        if (providerBookId == null || tag == null) {
            return;
        }

        // The fetch answers through himalayaAudioCb, so playback happens later in the callback
        // rather than in this call.
        VTAudioCtrl.getInstance().getHimalayaAudio(providerBookId, tag, himalayaAudioCb);
    }

    /**
     * A single callback instance is reused for every lookup; on failure it only logs, and nothing
     * plays.
     */
    private HimalayaAudioCallback himalayaAudioCb = new HimalayaAudioCallback() {
        @Override
        public void onGetAudioSuccess(HimalayaAudioEntity entity) {
            playHimalayaPageAudioTruly(entity);
        }

        @Override
        public void onGetAudioFail(int code, String msg) {
            LogUtils.w(TAG, "code=" + code + ", msg=" + msg);
        }
    };

    /**
     * 播放喜马拉雅在线书籍音频
     */
    private void playHimalayaPageAudioTruly(HimalayaAudioEntity entity) {
        // Plays the returned URL as the only voice item, with no background music or effects, at
        // the page-reading type and priority 600.
        if (entity == null) return;

        PageAudio pageAudio = new PageAudio();
        pageAudio.type = VTAudioCtrl.TYPE_PAGE_READING_AUDIO;
        pageAudio.priority = 600;
        AudioItem urlAudioItem = new AudioItem.Builder()
                .setUrl(entity.getAudioUrl())
                .setSrcType(3)
                .setPriority(600)
                .build();

        pageAudio.voiceItems = new AudioItem[]{urlAudioItem};

        VTAudioCtrl.getInstance().playPageAudio(pageAudio);
    }

    private boolean checkTimeStamp(long serverTimestamp, long localTimestamp) {
        // The comparison is strict, so equal timestamps mean no update.
        return serverTimestamp > localTimestamp ? true : false;
    }

}
