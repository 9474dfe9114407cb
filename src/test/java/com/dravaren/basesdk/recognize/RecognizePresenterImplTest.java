/*
 * Drives RecognizePresenterImpl with server config and camera frames. Gson parses the config into
 * the process-wide DeviceConfig. The camera frames are NV21 images built by StubServer. The first
 * test checks that setupParams reads the project params and that image parameters are looked up by
 * device id. The second counts onImageData calls on a proxied FingerDebugCallback as uploads, and
 * collects recognised page ids through RecognizeCallback. tearDown resets the static switches and
 * config, because DeviceConfig and VTBaseConfigure keep their state between tests.
 */
package com.dravaren.basesdk.recognize;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
import com.google.gson.Gson;
import com.solvevex.huiben.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Frames to uploads: with finger reading off a finger-only upload is dropped and a new page is read. */
@RunWith(RobolectricTestRunner.class)
public class RecognizePresenterImplTest {

    private final RecognizePresenterImpl presenter = new RecognizePresenterImpl();
    private final List<Integer> pages = new ArrayList<>();
    private int uploads;

    @After
    public void tearDown() {
        // Turns finger reading back on and installs an empty config, so a test that switched them
        // does not leak into the next one.
        VTBaseConfigure.setFingerDdEnable(true);
        DeviceConfig.setConfig(new DeviceConfigEntity());
    }

    @Test
    public void setupParamsTakesTheServersProjectParamsAndTheImageConfigOfItsType() {
        TestSupport.device();
        // projectParams is itself a JSON string, hence the escaped quotes. With id 22 as the only
        // entry, the lookup for DEVICE_ID_DEFAULT returns its parameters "one".
        DeviceConfig.setConfig(new Gson().fromJson("{\"projectParams\": \"{\\\"isFinger\\\": true}\","
                + " \"imageConfigParam\": [{\"id\": 22, \"parameters\": \"one\"}]}", DeviceConfigEntity.class));
        presenter.setupParams();
        assertTrue(DeviceConfig.isSupportFinger());
        assertEquals("one", DeviceConfig.getImageParams(DeviceConfig.DEVICE_ID_DEFAULT));
        // With entries 177 and 176 present, DEVICE_ID_DEFAULT and DEVICE_ID_NONE each find their
        // own entry, "default" and "none".
        DeviceConfig.setConfig(new Gson().fromJson("{\"imageConfigParam\": [{\"id\": 177, \"parameters\": \"default\"},"
                + " {\"id\": 176, \"parameters\": \"none\"}]}", DeviceConfigEntity.class));
        assertEquals("default", DeviceConfig.getImageParams(DeviceConfig.DEVICE_ID_DEFAULT));
        assertEquals("none", DeviceConfig.getImageParams(DeviceConfig.DEVICE_ID_NONE));
    }

    @Test
    public void withFingerReadingOffAFingerUploadsNothingAndANewPageItsOcr() {
        TestSupport.device();
        VTBaseConfigure.setFingerDdEnable(false);
        presenter.setupParams();
        // The proxy returns null for every callback and adds one to uploads only for onImageData.
        presenter.setFingerDebugCb((FingerDebugCallback) Proxy.newProxyInstance(FingerDebugCallback.class.getClassLoader(),
                new Class<?>[]{FingerDebugCallback.class}, (proxy, method, args) -> {
                    uploads += method.getName().equals("onImageData") ? 1 : 0;
                    return null;
                }));
        presenter.setRecognizeCallback(new RecognizeCallback() {
            public void onRecognizeSuccess(RecognizeEntity.BrsBean brs, long elapsed) {
                pages.add(brs.getData().getPage().getPageId());
            }

            public void onRecognizeFail(int code, String msg) {
            }
        });
        // One new page, fed as a pair of identical frames, gives exactly one upload, and its OCR
        // answer then reports page 1.
        frames(StubServer.pageFrameNv21(1001, 1, 640, 480));
        assertEquals(1, uploads);
        TestSupport.waitFor("page 1", 15000, () -> pages.contains(1));

        // With finger reading off, a finger frame adds no upload, so the count stays at 1.
        frames(StubServer.fingerFrameNv21(1001, 1, 100, 500, 640, 480));
        assertEquals(1, uploads);
        // A different page id, 2, is new content and uploads again, which takes the count to 2.
        frames(StubServer.pageFrameNv21(1001, 2, 640, 480));
        assertEquals(2, uploads);
        TestSupport.waitFor("page 2", 15000, () -> pages.contains(2));
    }

    /**
     * Feeds the same frame twice in a row, and the upload counts above are per such pair.
     */
    private void frames(byte[] frame) {
        presenter.recognizeFrame(frame);
        presenter.recognizeFrame(frame);
    }
}
