package com.dravaren.basesdk.recognize.alg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

/** Mapping of finger points from the uploaded image onto the page through the location quad. */
@RunWith(RobolectricTestRunner.class)
public class LocNativeAPITest {

    @Test
    public void pointsOfAnUprightPageMapToPageUnits() {
        LocNativeAPI loc = located("[100,50, 300,50, 300,250, 100,250]");
        assertPoint(0, 0, loc, 100, 50);
        assertPoint(500, 250, loc, 200, 100);
        assertPoint(1000, 1000, loc, 300, 250);
    }

    @Test
    public void pointsOfATiltedPageMapThroughThePerspective() {
        // a page seen at a slant: its far edge is shorter; the crossing of the diagonals is the page's centre
        LocNativeAPI loc = located("[100,0, 300,0, 400,200, 0,200]");
        assertPoint(500, 500, loc, 200, 200 / 3f);
        assertPoint(500, 0, loc, 200, 0);
        assertPoint(0, 1000, loc, 0, 200);
    }

    @Test
    public void invalidLocationDataForgetsThePage() {
        LocNativeAPI loc = located("[100,50, 300,50, 300,250, 100,250]");
        assertEquals(-1, loc.locUnpack("{\"pageWidth\":1000,\"pageHeight\":1000,\"quad\":[1,2,3]}".getBytes(StandardCharsets.UTF_8)));
        assertPoint(200, 100, loc, 200, 100);
        assertEquals(-1, loc.locUnpack("not json".getBytes(StandardCharsets.UTF_8)));
    }

    private static LocNativeAPI located(String quad) {
        LocNativeAPI loc = new LocNativeAPI();
        String data = "{\"pageWidth\":1000,\"pageHeight\":1000,\"quad\":" + quad + "}";
        assertEquals(0, loc.locUnpack(data.getBytes(StandardCharsets.UTF_8)));
        return loc;
    }

    private static void assertPoint(float pageX, float pageY, LocNativeAPI loc, float x, float y) {
        Point2f p = loc.locPoint(new Point2f[]{new Point2f(x, y)})[0];
        assertEquals(pageX, p.x, 0.5);
        assertEquals(pageY, p.y, 0.5);
    }
}
