/*
 * Tests NewDownloader, which splits a file into byte ranges fetched on separate threads and joins
 * them into the target file. Progress goes through DownloadCallback. setUp reads the stub server's
 * 1001.zip as the reference bytes, then starts a raw socket server that serves those bytes with a
 * fault chosen by the request path. The download helper runs a downloader with index 7 and 3
 * parts, and waits up to 20 s for completion or error. The tests cover joining the parts, resuming
 * one part from its saved JSON state, and failing on bad answers.
 */
package com.dravaren.vtbrsdk.download;

import com.dravaren.vtbrsdk.download.listener.DownloadCallback;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
    private ServerSocket odd;
    private String oddUrl;

    @Before
    public void setUp() throws Exception {
        url = StubServer.start() + "files/1001.zip";
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        odd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        oddUrl = "http://127.0.0.1:" + odd.getLocalPort() + "/";
        // Accept loop; closing the socket in tearDown makes accept throw, which ends the loop.
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = odd.accept();
                    new Thread(() -> answerOddly(socket)).start();
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        odd.close();
    }

    /**
     * Serves the same file, whole to a request without Range. "whole" ignores Range, "unsized" sends
     * no length, "late" sends a part's last byte apart, "cut" closes halfway through a part and
     * "reset" resets the connection there.
     */
    private void answerOddly(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            // The request line reads "GET /path HTTP/1.1", so the second token is the path.
            String path = in.readLine().split(" ")[1];
            // A from of -1 means no Range header was seen, and to starts at the file's last byte.
            int from = -1, to = served.length - 1;
            // Reads header lines up to the blank line that ends the headers.
            for (String line; !(line = in.readLine()).isEmpty(); ) {
                if (line.matches("Range: bytes=\\d+-\\d+")) {
                    // "Range: bytes=" is 13 characters long, so "Range: bytes=100-199" gives from
                    // 100 and to 199, with to clipped to the file's end.
                    String[] range = line.substring(13).split("-");
                    from = Integer.parseInt(range[0]);
                    to = Math.min(Integer.parseInt(range[1]), to);
                }
            }
            OutputStream out = s.getOutputStream();
            if (from < 0 || path.equals("/whole")) {
                // Without Content-Length the response has Connection: close, so the body ends only
                // when the socket closes.
                String length = path.equals("/unsized") ? "" : "Content-Length: " + served.length + "\r\n";
                out.write(("HTTP/1.1 200 OK\r\n" + length + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(served);
                return;
            }
            out.write("HTTP/1.1 206 Partial Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // For the range 0-99, "late" writes 99 bytes at once and byte 99 after the pause,
            // while "cut" and "reset" write 50 bytes and then stop.
            out.write(served, from, path.equals("/late") ? to - from : (to - from + 1) / 2);
            out.flush();
            Thread.sleep(300);
            if (path.equals("/late")) {
                out.write(served, to, 1);
            } else if (path.equals("/reset")) {
                // A linger time of 0 makes the close send a reset instead of an orderly end of
                // stream.
                s.setSoLinger(true, 0);
            }
        } catch (Exception e) {
        }
    }

    /** Records what the downloader reports; done counts down on completion or error. */
    private static class Calls implements DownloadCallback {
        /**
         * Counted down by either onComplete or onError, whichever comes first.
         */
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Stays -1 until the downloader reports the file size.
         */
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
        // Fails the test if neither onComplete nor onError arrives within 20 s.
        assertTrue(calls.done.await(20, TimeUnit.SECONDS));
        return calls;
    }

    @Test
    public void threePartsGlueIntoTheServedFile() throws Exception {
        for (String from : new String[] {url, oddUrl + "whole", oddUrl + "late"}) {
            File folder = tmp.newFolder();
            Calls calls = download(from, folder);
            assertEquals(from, 7, calls.completed);
            assertEquals(served.length, calls.size);
            assertArrayEquals(from, served, Files.readAllBytes(new File(folder, "book.zip").toPath()));
            // The .tmp file exists only while the download runs and must be gone afterwards.
            assertFalse(new File(folder, "book.zip.tmp").exists());
            assertEquals(7, download(from, folder).completed);   // already there: done at once
        }
    }

    @Test
    public void aResumedPartContinuesWhereItStopped() throws Exception {
        File part = tmp.newFile();
        try (RandomAccessFile file = new RandomAccessFile(part, "rw")) {
            file.write(served, 0, 100);   // what came before the stop
        }
        // One part covering the whole file, saved to JSON and moved to position 100, as if it had
        // stopped after the 100 bytes already written.
        JsonObject saved = new NewDownloader.Downloader(url, part.getPath(), 0, served.length - 1).toJson();
        saved.addProperty("currentPosition", 100);
        saved.addProperty("downloadedSize", 100);
        NewDownloader.Downloader resumed = NewDownloader.Downloader.fromJson(saved);
        resumed.start();
        resumed.join(20000);
        // The downloaded size counts the 100 saved bytes plus the rest, which makes the file's
        // full length.
        assertEquals(served.length, resumed.getDownloadedSize());   // only the rest was fetched
        assertArrayEquals(served, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void aMissingUnsizedOrCutFileFails() throws Exception {
        // 9999 does not exist on the stub, "unsized" gives no length to split by, and "cut" and
        // "reset" end halfway through a part.
        for (String from : new String[] {url.replace("1001", "9999"), oddUrl + "unsized", oddUrl + "cut", oddUrl + "reset"}) {
            File folder = tmp.newFolder();
            Calls calls = download(from, folder);
            assertEquals(from, 7, calls.failed);
            // A failed download must not leave book.zip in the folder.
            assertFalse(new File(folder, "book.zip").exists());
        }
    }
}
