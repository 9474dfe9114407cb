package com.dravaren.basesdk.recognize;

import com.dravaren.basesdk.VTBaseConfigure;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.api.RecognizeCallback;
import com.dravaren.basesdk.network.entity.RecognizeEntity;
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

/** Frames to uploads: with finger reading off a finger-only upload is dropped and a new page is read. */
@RunWith(RobolectricTestRunner.class)
public class RecognizePresenterImplTest {

    private final RecognizePresenterImpl presenter = new RecognizePresenterImpl();
    private final List<Integer> pages = new ArrayList<>();
    private int uploads;

    @After
    public void tearDown() {
        VTBaseConfigure.setFingerDdEnable(true);
    }

    @Test
    public void withFingerReadingOffAFingerUploadsNothingAndANewPageItsOcr() {
        TestSupport.device();
        VTBaseConfigure.setFingerDdEnable(false);
        presenter.setupParams();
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
        frames(StubServer.pageFrameNv21(1001, 1, 640, 480));
        assertEquals(1, uploads);
        TestSupport.waitFor("page 1", 15000, () -> pages.contains(1));

        frames(StubServer.fingerFrameNv21(1001, 1, 100, 500, 640, 480));
        assertEquals(1, uploads);
        frames(StubServer.pageFrameNv21(1001, 2, 640, 480));
        assertEquals(2, uploads);
        TestSupport.waitFor("page 2", 15000, () -> pages.contains(2));
    }

    private void frames(byte[] frame) {
        presenter.recognizeFrame(frame);
        presenter.recognizeFrame(frame);
    }
}
