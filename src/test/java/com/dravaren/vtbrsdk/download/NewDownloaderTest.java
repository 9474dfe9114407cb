package com.dravaren.vtbrsdk.download;

import com.dravaren.vtbrsdk.download.listener.DownloadCallback;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String url;
    private byte[] served;

    @Before
    public void setUp() throws Exception {
        url = StubServer.start() + "files/1001.zip";
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
    }

    /** Records what the downloader reports; done counts down on completion or error. */
    private static class Calls implements DownloadCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile long size = -1;
        volatile int completed = -1;
        volatile int failed = -1;

        @Override
        public void onProgress(int index, int percent) {
        }

        @Override
        public void onComplete(int index) {
            completed = index;
            done.countDown();
        }

        @Override
        public void onError(int index, int type) {
            failed = index;
            done.countDown();
        }

        @Override
        public void onFileSize(int index, long size) {
            this.size = size;
        }
    }

    private Calls download(String from, File folder) throws InterruptedException {
        Calls calls = new Calls();
        NewDownloader downloader = new NewDownloader(7, from, folder.getPath(), "book.zip");
        downloader.setDownloadCallback(calls);
        downloader.start(3);
        assertTrue(calls.done.await(20, TimeUnit.SECONDS));
        return calls;
    }

    @Test
    public void threePartsGlueIntoTheServedFile() throws Exception {
        File folder = tmp.newFolder();
        Calls calls = download(url, folder);
        assertEquals(7, calls.completed);
        assertEquals(served.length, calls.size);
        assertArrayEquals(served, Files.readAllBytes(new File(folder, "book.zip").toPath()));
        assertFalse(new File(folder, "book.zip.tmp").exists());
    }

    @Test
    public void aResumedPartContinuesWhereItStopped() throws Exception {
        File part = tmp.newFile();
        try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
            file.write(served, 0, 100);   // what came before the stop
        }
        JsonObject saved = new NewDownloader.Downloader(url, part.getPath(), 0, served.length - 1).toJson();
        saved.addProperty("currentPosition", 100);
        saved.addProperty("downloadedSize", 100);
        NewDownloader.Downloader resumed = NewDownloader.Downloader.fromJson(saved);
        resumed.start();
        resumed.join(20000);
        assertEquals(served.length, resumed.getDownloadedSize());   // only the rest was fetched
        assertArrayEquals(served, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void aMissingFileFails() throws Exception {
        File folder = tmp.newFolder();
        Calls calls = download(url.replace("1001", "9999"), folder);
        assertEquals(7, calls.failed);
        assertFalse(new File(folder, "book.zip").exists());
    }
}
