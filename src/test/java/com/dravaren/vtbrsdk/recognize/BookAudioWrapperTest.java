/*
 * Tests BookAudioWrapper.checkBookAudioResUpdatable against book folders written under
 * PathUtils.getBookFilesPath and a BookInfoEntity parsed from JSON. By these tests, a pack is kept
 * only when audio_config.json and the unzip.txt marker both exist and the config parses. Even
 * then, it is fetched again when the server timestamp is greater than the config's. writeConfig
 * asserts that mkdirs succeeds, so each test uses a book id whose folder does not exist yet.
 */
package com.dravaren.vtbrsdk.recognize;

import android.app.Application;

import com.dravaren.basesdk.network.entity.BookInfoEntity;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The update check: a pack is fetched again unless it is fully unzipped and the server's is not newer. */
@RunWith(RobolectricTestRunner.class)
public class BookAudioWrapperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BookAudioWrapper wrapper = new BookAudioWrapper(app);

    @Test
    public void anIncompletePackIsAlwaysUpdated() throws Exception {
        // With no book folder at all, the pack is updatable.
        assertTrue(wrapper.checkBookAudioResUpdatable(server(1001, 5)));
        File book = writeConfig(1001, 5);
        // A config without the unzip.txt marker still counts as incomplete.
        assertTrue(wrapper.checkBookAudioResUpdatable(server(1001, 5)));
        assertTrue(new File(book, "audio_config.json").delete());
        assertTrue(new File(book, "unzip.txt").createNewFile());
        // The marker without a config is also incomplete.
        assertTrue(wrapper.checkBookAudioResUpdatable(server(1001, 5)));
    }

    @Test
    public void anUnzippedPackIsUpdatedOnlyWhenTheServerTimestampIsNewer() throws Exception {
        assertTrue(new File(writeConfig(1002, 5), "unzip.txt").createNewFile());
        // The local timestamp is 5, so server timestamps 4 and 5 keep the pack and only 6 fetches
        // it again.
        assertFalse(wrapper.checkBookAudioResUpdatable(server(1002, 4)));
        assertFalse(wrapper.checkBookAudioResUpdatable(server(1002, 5)));
        assertTrue(wrapper.checkBookAudioResUpdatable(server(1002, 6)));
    }

    @Test
    public void aTruncatedConfigIsUpdatedAndOneWithoutPagesIsKept() throws Exception {
        File book = writeConfig(1003, 5);
        assertTrue(new File(book, "unzip.txt").createNewFile());
        // A config cut off inside the pages array no longer parses, so the pack is fetched again
        // despite the marker and equal timestamps.
        Files.write(new File(book, "audio_config.json").toPath(), "{\"timestame\":5,\"pages\":[".getBytes(StandardCharsets.UTF_8));
        assertTrue(wrapper.checkBookAudioResUpdatable(server(1003, 5)));
        // A config that parses but has no pages field is kept.
        Files.write(new File(book, "audio_config.json").toPath(), "{\"timestame\":5}".getBytes(StandardCharsets.UTF_8));
        assertFalse(wrapper.checkBookAudioResUpdatable(server(1003, 5)));
    }

    private File writeConfig(int bookId, long timestamp) throws Exception {
        File book = new File(PathUtils.getBookFilesPath(app, bookId));
        assertTrue(book.mkdirs());
        Files.write(new File(book, "audio_config.json").toPath(), ("{\"timestame\":" + timestamp
                + ",\"pages\":[{\"pageId\":1,\"type\":1,\"voice\":[{\"fileName\":\"p1_voice.mp3\"}]}]}").getBytes(StandardCharsets.UTF_8));
        return book;
    }

    private static BookInfoEntity server(int bookId, long timestamp) {
        // Only bookId and timestamp are set; every other field keeps Gson's default.
        return new Gson().fromJson("{\"bookId\":" + bookId + ",\"timestamp\":" + timestamp + "}", BookInfoEntity.class);
    }
}
