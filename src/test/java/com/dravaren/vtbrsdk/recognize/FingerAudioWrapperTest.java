/*
 * Copies a finger_config.json into book 1001's folder, loads it, and probes preparePlay with
 * points and page ids before and after loading.
 */
package com.dravaren.vtbrsdk.recognize;

import android.app.Application;

import com.dravaren.vtbrsdk.model.audio.FingerAudioBean.PagesBean.FramesBean;
import com.dravaren.vtbrsdk.utils.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** preparePlay: null when the page has no frames, empty when the point hits none, else the frames hit. */
@RunWith(RobolectricTestRunner.class)
public class FingerAudioWrapperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final FingerAudioWrapper wrapper = new FingerAudioWrapper(app);

    @Test
    public void framesOfThePageThatHoldThePoint() throws Exception {
        // Before any config is loaded, preparePlay gives null.
        assertNull(wrapper.preparePlay(100, 500, 2));
        File book = new File(PathUtils.getBookFilesPath(app, 1001));
        assertTrue(book.mkdirs());
        // This relative path resolves against the test run's working directory.
        Files.copy(new File("stubs/catalogue/1001/finger_config.json").toPath(), new File(book, "finger_config.json").toPath());
        assertTrue(wrapper.loadFingerAudioConfig(1001));

        // Page 3 has no frames in this config, so the result is null.
        assertNull(wrapper.preparePlay(100, 500, 3));
        // A point on page 2 that falls in no frame gives an empty array, not null.
        assertEquals(0, wrapper.preparePlay(500, 500, 2).length);
        FramesBean[] hen = wrapper.preparePlay(100, 500, 2);
        assertEquals(1, hen.length);
        assertEquals(1, hen[0].getFrameId());
        // Here getFrameId is 2 but getIndex is 1, so the two numbers are separate.
        FramesBean[] chick = wrapper.preparePlay(980, 300, 2);
        assertEquals(2, chick[0].getFrameId());
        assertEquals(1, chick[0].getIndex());
    }
}
