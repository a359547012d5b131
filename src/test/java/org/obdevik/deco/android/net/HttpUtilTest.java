/*
 * Tests HttpUtil's fetch calls against an HTTP server started on a free loopback port before each
 * test and stopped after it, so every response depends only on the URL path. The tests check the
 * raw bytes returned, a decoded bitmap, the object passed in, a null bitmap for a body that is not
 * an image, and the IOException that a 404 raises. Native graphics mode makes Bitmap decoding
 * produce real pixels.
 */
package org.obdevik.deco.android.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * RemoteServicesManager.getControlSettings is HttpUtil.getResource(ApiConfig.CONTROL_SETTINGS_URL) and
 * then null: its fixed host is not called here; the same path runs against a local server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpUtilTest {

    private HttpServer server;
    private String base;

    /** /png answers a 3x2 PNG, /missing 404, anything else 200 with the path as text */
    @Before
    public void startServer() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(2, 1, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] out = path.equals("/png") ? png.toByteArray() : path.getBytes();
            // The body length is sent up front, so the client reads exactly out.length bytes.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getsBytesBitmapAndObject() throws Exception {
        assertArrayEquals("/ota/deco-control.xml".getBytes(), HttpUtil.getResource(base + "/ota/deco-control.xml"));
        Bitmap bitmap = HttpUtil.getResourceAsBitmap(base + "/png");
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(2, 1));
        Object object = new Object();
        // The check is on identity, not equality: on a 200 response the object passed in must come
        // back as the very same instance.
        assertTrue(object == HttpUtil.getResource(base + "/text", object));
    }

    @Test
    public void undecodableBodyGivesNullBitmap() throws Exception {
        // The body is the five bytes "/text", which no image decoder accepts.
        assertNull(HttpUtil.getResourceAsBitmap(base + "/text"));
    }

    @Test
    public void non200StatusThrows() throws Exception {
        // Each pass makes one of the three calls; fail runs only when that call returns without
        // throwing.
        for (int i = 0; i < 3; i++) {
            try {
                if (i == 0) HttpUtil.getResource(base + "/missing");
                if (i == 1) HttpUtil.getResourceAsBitmap(base + "/missing");
                if (i == 2) HttpUtil.getResource(base + "/missing", new Object());
                fail("no IOException for 404");
            } catch (IOException e) {
                assertEquals("statusCode=404", e.getMessage());
            }
        }
    }
}
