package com.dravaren.basesdk.recognize.alg;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The upload table: 0 none, 1 OCR, 2 finger only, 3 both; dstate 0 first, 1 moving, 2 new, 3 changed, 4 still. */
public class VTAlgorithmContextTest {

    private final VTAlgorithmContext context = new VTAlgorithmContext();

    private int upload(int dstate, int deviceState, int brsState) {
        return context.getUploadDst(dstate, deviceState, brsState);
    }

    @Test
    public void beforeAPageIsKnownOnlySettledFramesUploadAnOcr() {
        assertEquals(0, upload(0, 1, 1));
        assertEquals(0, upload(1, 1, 1));
        assertEquals(1, upload(2, 1, 1));
        assertEquals(0, upload(4, 1, 1));
        assertEquals(1, upload(3, 1, 1));
    }

    @Test
    public void aKnownPageUploadsBothOnANewPageAndTheFingerOnlyOnASmallChange() {
        assertEquals(1, upload(2, 1, 1));
        assertEquals(3, upload(2, 1, 4));
        assertEquals(2, upload(3, 1, 1));
        assertEquals(0, upload(4, 1, 1));
        assertEquals(0, upload(1, 1, 1));
    }

    @Test
    public void aFailureOrAReRecognitionOwesOneOcrAtTheNextStillFrame() {
        upload(2, 1, 1);
        assertEquals(0, upload(4, 1, 4));
        assertEquals(0, upload(1, 1, 2));
        assertEquals(1, upload(4, 1, 1));
        assertEquals(0, upload(4, 1, 1));
        assertEquals(0, upload(4, 1, 4));
        assertEquals(1, upload(4, 2, 1));
        assertEquals(0, upload(4, 1, 1));
        assertEquals(1, upload(3, 1, 1));
    }
}
