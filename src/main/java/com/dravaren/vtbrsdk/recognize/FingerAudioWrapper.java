package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.common.VTAudioBean;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.dravaren.vtbrsdk.utils.ShapeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description 指尖点读音频管理者
 * <p>
 * Holds the finger-audio config of one book and plays the audio of the frame a finger points at.
 * A frame is hit when the page-relative point lies in the rectangle of its first two shape points,
 * the same rectangle the finger debug screen draws.
 */
class FingerAudioWrapper {
    private static final String TAG = "FingerAudioWrapper";
    private static final int FINGER_AUDIO_PRIORITY = 600;

    private Context mContext;
    private int mBookId = -1;
    @Nullable
    private FingerAudioBean mFingerAudioBean;

    FingerAudioWrapper(Context context) {
        mContext = context;
    }

    /**
     * Forgets any config loaded before.
     */
    synchronized void init() {
        mBookId = -1;
        mFingerAudioBean = null;
    }

    /**
     * Loads the book's finger_config.json. The config of the book before is dropped first, so a
     * book without a config has no frames.
     *
     * @return true if the config was loaded
     */
    synchronized boolean loadFingerAudioConfig(int bookId) {
        mBookId = bookId;
        mFingerAudioBean = null;
        String jsonPath = PathUtils.getFingerAudioConfigPath(mContext, bookId);
        if (jsonPath == null) {
            return false;
        }
        File jsonFile = new File(jsonPath);
        if (!jsonFile.exists()) {
            LogUtils.w(TAG, "finger config isn't exist: " + jsonPath);
            return false;
        }
        try (JsonReader reader = new JsonReader(new FileReader(jsonFile))) {
            mFingerAudioBean = new Gson().fromJson(reader, FingerAudioBean.class);
        } catch (IOException | JsonParseException e) {
            LogUtils.e(TAG, "exception: " + e.getMessage());
            return false;
        }
        if (mFingerAudioBean == null || mFingerAudioBean.getPages() == null) {
            return false;
        }
        // A frame's index is its place in its page's frame list; it is handed to the listener.
        for (FingerAudioBean.PagesBean page : mFingerAudioBean.getPages()) {
            if (page.getFrames() != null) {
                for (int i = 0; i < page.getFrames().size(); i++) {
                    page.getFrames().get(i).setIndex(i);
                }
            }
        }
        return true;
    }

    /**
     * @return the frames of the page that hold the point: null if the page is unknown (play
     * nothing), an empty array if no frame holds it (play effect 2)
     */
    @Nullable
    synchronized FingerAudioBean.PagesBean.FramesBean[] preparePlay(float relX, float relY, int pageId) {
        if (mFingerAudioBean == null || mFingerAudioBean.getPages() == null) {
            return null;
        }
        for (FingerAudioBean.PagesBean page : mFingerAudioBean.getPages()) {
            if (page.getPageId() != pageId) {
                continue;
            }
            List<FingerAudioBean.PagesBean.FramesBean> hits = new ArrayList<>();
            if (page.getFrames() != null) {
                for (FingerAudioBean.PagesBean.FramesBean frame : page.getFrames()) {
                    if (isInFrame(frame, relX, relY)) {
                        hits.add(frame);
                    }
                }
            }
            return hits.toArray(new FingerAudioBean.PagesBean.FramesBean[0]);
        }
        return null;
    }

    /**
     * Plays the frame's audio from the book's folder, interrupting the page audio.
     */
    void playFingerAudio(FingerAudioBean.PagesBean.FramesBean frame) {
        String bookPath = PathUtils.getBookFilesPath(mContext, mBookId);
        FingerAudioBean.PagesBean.FramesBean.AudiosBean audios = frame.getAudios();
        if (bookPath == null || audios == null) {
            return;
        }
        PageAudio pageAudio = new PageAudio();
        pageAudio.type = VTAudioCtrl.TYPE_PAGE_FINGER_AUDIO;
        pageAudio.priority = FINGER_AUDIO_PRIORITY;
        pageAudio.bgmItems = toAudioItems(bookPath, audios.getBgMusic(), frame.getFrameId());
        pageAudio.effectItems = toAudioItems(bookPath, audios.getEffectSound(), frame.getFrameId());
        pageAudio.voiceItems = toAudioItems(bookPath, audios.getVoice(), frame.getFrameId());
        VTAudioCtrl.getInstance().playPageAudio(pageAudio);
    }

    /**
     * Plays finger effect n, the asset sys_br_ef_finger_n.mp3 (2: the finger points at no frame).
     * Type 4, the click channel, leaves the type of the voice being read unchanged.
     */
    void playFingerEffect(int effect) {
        VTAudioCtrl.getInstance().playSysAudio(new AudioItem.Builder()
                .setUrl("sys_br_ef_finger_" + effect + ".mp3")
                .setType(4)
                .build());
    }

    private boolean isInFrame(FingerAudioBean.PagesBean.FramesBean frame, float x, float y) {
        if (frame.getPosition() == null) {
            return false;
        }
        List<FingerAudioBean.Shape> shapes = frame.getPosition().getShape();
        if (shapes == null || shapes.size() < 2 || !ShapeUtils.isRect(shapes.get(0), shapes.get(1))) {
            return false;
        }
        return x >= shapes.get(0).getX() && x <= shapes.get(1).getX()
                && y >= shapes.get(0).getY() && y <= shapes.get(1).getY();
    }

    @Nullable
    private AudioItem[] toAudioItems(String bookPath, @Nullable List<VTAudioBean> audios, int id) {
        if (audios == null) {
            return null;
        }
        Collections.sort(audios);
        AudioItem[] items = new AudioItem[audios.size()];
        for (int i = 0; i < audios.size(); i++) {
            VTAudioBean audio = audios.get(i);
            items[i] = new AudioItem.Builder()
                    .setUrl(bookPath + File.separator + audio.getFileName())
                    .setSrcType(2)
                    .setLoop(audio.getLoop() == 1)
                    .setStartTime(audio.getStartAt())
                    .setPriority(FINGER_AUDIO_PRIORITY)
                    .setId(id)
                    .build();
        }
        return items;
    }
}
