/*
 * Drives VTRecognizeMgr by calling its onRecognizeSuccess directly with BrsBean objects that
 * page() builds from JSON, after TestSupport.device() starts StubServer. The listener records each
 * onGetBookInfoSuccess as the book id plus "download" or "local". A dynamic proxy serves as the
 * IDownloadListener and flags when onUnzipComplete arrives. VTAudioCtrl is a singleton, so it is
 * initialised before the recognizer and released in finally. The test reads its mCurrentPageAudio
 * field reflectively to see what was played.
 */
package com.dravaren.vtbrsdk.recognize;

import android.app.Application;

import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.google.gson.Gson;
import com.solvevex.huiben.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** New book, new page and same page, fed at the recognizer's callback from the recognition server. */
@RunWith(RobolectricTestRunner.class)
public class VTRecognizeMgrTest {

    @Test
    public void aNewBookDownloadsEvenInsideANewPagePlaysWithoutDownloadTheSamePageDoesNotReplay() {
        Application app = TestSupport.device();
        VTAudioCtrl.getInstance().init(app);
        VTRecognizeMgr recognizer = new VTRecognizeMgr(app);
        recognizer.init();
        List<String> bookInfos = new ArrayList<>();
        recognizer.setRecognizeListener(new IRecognizeListener() {
            public boolean onRecognizeSuccess(VTBRBookDataModel data) {
                return false;
            }

            public void onRecognizeFail(int code, String msg) {
            }

            public boolean onGetBookInfoSuccess(int bookId, boolean download) {
                bookInfos.add(bookId + (download ? " download" : " local"));
                return false;
            }

            public void onGetBookInfoFail(int code, String msg) {
            }
        });
        AtomicBoolean unzipped = new AtomicBoolean();
        // The proxy answers every IDownloadListener call with null. That works only while those
        // methods return void or an object type, because a primitive return type would fail to
        // unbox null.
        recognizer.setDownloadListener((IDownloadListener) Proxy.newProxyInstance(IDownloadListener.class.getClassLoader(),
                new Class<?>[]{IDownloadListener.class}, (proxy, method, args) -> {
                    // compareAndSet from false latches the flag: once onUnzipComplete has set it
                    // to true, later calls expect false and leave it alone.
                    unzipped.compareAndSet(false, method.getName().equals("onUnzipComplete"));
                    return null;
                }));
        recognizer.startRecognize();
        File book = new File(PathUtils.getBookFilesPath(app, 1001));
        try {
            // Book 1001 has no local folder yet, so its first page leads to a book-info call with
            // download, then the pack is fetched and unzipped.
            recognizer.onRecognizeSuccess(page(1001, 2, 5), 0);
            TestSupport.waitFor("the unzipped pack", 20000, unzipped::get);
            assertTrue(new File(book, "unzip.txt").exists());
            assertEquals(List.of("1001 download"), bookInfos);

            // Page 3 of the now-local book plays with no further book-info call, and its voice URL
            // is the book folder plus p3_voice.mp3.
            recognizer.onRecognizeSuccess(page(1001, 3, 5), 0);
            PageAudio played = ReflectionHelpers.getField(VTAudioCtrl.getInstance(), "mCurrentPageAudio");
            assertEquals(book + "/p3_voice.mp3", played.voiceItems[0].getUrl());
            // Seeing the same page again leaves the same PageAudio object current, so playback is
            // not restarted.
            recognizer.onRecognizeSuccess(page(1001, 3, 5), 0);
            assertSame(played, ReflectionHelpers.getField(VTAudioCtrl.getInstance(), "mCurrentPageAudio"));
            // Half a second of looper time gives any late book-info callback a chance to arrive
            // before the list is checked.
            TestSupport.idle(500);
            assertEquals(List.of("1001 download"), bookInfos);

            // a provider book whose page names no provider falls back to the book's info
            RecognizeEntity.BrsBean noProviders = page(1002, 2, 5);
            // extraData is set reflectively because page() leaves it empty; the book names a
            // provider, while the page's {} names none.
            ReflectionHelpers.setField(noProviders.getData().getBook(), "extraData",
                    "{\"useProvider\":\"himalaya\",\"providers\":[{\"name\":\"himalaya\",\"bookId\":\"album-1002\"}]}");
            ReflectionHelpers.setField(noProviders.getData().getPage(), "extraData", "{}");
            recognizer.onRecognizeSuccess(noProviders, 0);
            TestSupport.waitFor("book info of 1002", 20000, () -> bookInfos.contains("1002 download"));
        } finally {
            recognizer.stopRecognize();
            VTAudioCtrl.getInstance().release();
        }
    }

    /**
     * bookId also serves as securityId, and type is written into the page object unchanged.
     */
    private static RecognizeEntity.BrsBean page(int bookId, int pageId, int type) {
        return new Gson().fromJson("{\"code\":0,\"data\":{\"book\":{\"bookId\":" + bookId + ",\"securityId\":\"" + bookId
                + "\",\"extraData\":\"\"},\"page\":{\"bookId\":" + bookId + ",\"pageId\":" + pageId + ",\"type\":" + type
                + ",\"extraData\":\"\"}}}", RecognizeEntity.BrsBean.class);
    }
}
