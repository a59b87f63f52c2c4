// Stand-in for the map tile servers https://mt0..3.google.cn/vt/lyrs=... and
// https://wprd01.is.autonavi.com/appmaptile?...: every request gets the same plain 256x256 PNG tile.
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class TileServer extends Dispatcher {
    /** The placeholder tile: 256x256 PNG of one solid colour. */
    public static final byte[] TILE = makeTile(new Color(0x9C, 0xC0, 0xF9));

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The request is not read: any method, path or query gets 200 and the tile.
        return new MockResponse()
                .setResponseCode(200)
                .setHeader("Content-Type", "image/png")
                .setBody(new Buffer().write(TILE));
    }

    private static byte[] makeTile(Color color) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
