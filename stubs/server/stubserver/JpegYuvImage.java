package stubserver;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * The device's JPEG encoder (Robolectric's YuvImage writes nothing): the luma of the rectangle as
 * a JPEG. Registered for every test and the launcher in robolectric.properties.
 */
@Implements(YuvImage.class)
public class JpegYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
        BufferedImage img = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                img.getRaster().setSample(x, y, 0, real.getYuvData()[(rect.top + y) * real.getWidth() + rect.left + x] & 0xff);
            }
        }
        return ImageIO.write(img, "jpg", stream);
    }
}
