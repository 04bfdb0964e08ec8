/*
 * Tests how the Lynx image element turns a source string into a shown bitmap and a page event. A
 * data URI, base64 or percent-encoded, is decoded inside setSource itself. An http source is
 * fetched from a MockWebServer, and its answer is posted to the main looper, where awaitAnswer
 * runs it. Each test checks both the bitmap on the element's view through shown() and the events
 * the page received, read from Robolectric's ShadowLog. Mapping object-fit to scale types, scaled
 * decoding and the GIF view's rounded clip are tested separately.
 */
package com.bytedance.sdk.openadsdk.core.lynx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.lynx.tasm.EventEmitter;
import com.lynx.tasm.behavior.LynxContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class LynxUiImageTest {

    private final MockWebServer server = new MockWebServer();
    private LynxUiImage ui;

    @Before
    public void setUp() {
        // The test plays the renderer: it creates the element on a page listening for "load".
        ui = new LynxUiImage();
        // The 7 given here is the sign that every expected event carries, as in "load sign=7
        // {...}".
        ui.initialize(new LynxContext(RuntimeEnvironment.getApplication()), 7);
        // Only "load" is registered, yet the bad-data test still expects error events, so error
        // events do not depend on this map.
        ui.setEvents(Collections.singletonMap("load", "bindload"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A 24-bit BMP whose bytes all stay below 0x80, so it survives percent-decoding as text. */
    private static byte[] bmp(int width, int height) {
        // Rounds each pixel row up to a multiple of 4 bytes as BMP requires: width 3 gives 9+3=12,
        // which stays 12, and width 5 gives 15+3=18, which is masked down to 16.
        int row = (width * 3 + 3) & ~3;
        // The 54 header bytes are the 14-byte file header plus the 40-byte info header; allocate
        // leaves the pixel rows zero, so the image is black.
        ByteBuffer b = ByteBuffer.allocate(54 + row * height).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: signature, file size, reserved, pixel offset 54, info header size 40,
        // width, height, one plane, 24 bits per pixel, no compression, pixel data size, then
        // resolution and palette counts left at zero.
        b.put((byte) 'B').put((byte) 'M').putInt(54 + row * height).putInt(0).putInt(54)
                .putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(row * height).putInt(0).putInt(0).putInt(0).putInt(0);
        return b.array();
    }

    private static byte[] gif(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "gif", out);
        return out.toByteArray();
    }

    private static String base64Uri(byte[] data) {
        return "data:image/bmp;base64," + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The events the page was sent, as the event emitter stand-in logged them. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventEmitter.TAG)) {
            events.add(item.msg);
        }
        return events;
    }

    private Bitmap shown() {
        Drawable drawable = ui.getView().getDrawable();
        // Null when the view has no drawable, which is how a failed source shows; any other
        // drawable must be a BitmapDrawable or the cast throws.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    /** Waits for the loader's answer to reach the main thread, then runs it. */
    private static void awaitAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // An idle main looper means the answer has not been posted yet; the loop checks every 10
        // ms and fails after 30 seconds.
        while (shadowMainLooper().isIdle()) {
            assertTrue("no answer from the loader", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        shadowMainLooper().idle();
    }

    private String serve(byte[] body) throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // The path includes the number of requests served so far, so the URLs differ: the first is
        // /img-0, and the next is /img-1 once one request has been answered.
        return server.url("/img-" + server.getRequestCount()).toString();
    }

    @Test
    public void dataUrisReachTheViewWithALoadEvent() {
        // No looper step is needed here, because the data URI is decoded within setSource and the
        // bitmap is on the view right away.
        ui.setSource(base64Uri(bmp(3, 2)));
        assertEquals(3, shown().getWidth());
        assertEquals(2, shown().getHeight());

        StringBuilder percent = new StringBuilder("data:image/bmp,");
        for (byte b : bmp(5, 4)) {
            // Masking with 0xff formats each byte as two hex digits rather than a sign-extended
            // negative; %% writes a literal percent sign.
            percent.append(String.format("%%%02X", b & 0xff));
        }
        ui.setSource(percent.toString());
        assertEquals(5, shown().getWidth());
        assertEquals(4, shown().getHeight());
        assertEquals(List.of("load sign=7 {height=2, width=3}", "load sign=7 {height=4, width=5}"), events());
    }

    @Test
    public void httpImagesReachTheViewAsBitmapOrGif() throws Exception {
        server.start();
        ui.setSource(serve(bmp(6, 3)));
        awaitAnswer();
        assertEquals(6, shown().getWidth());
        assertEquals(List.of("load sign=7 {height=3, width=6}"), events());

        ui.setSource(serve(gif(4, 9)));
        awaitAnswer();
        // The GIF view shows the GIF's frame; that path sends no load event.
        assertEquals(4, shown().getWidth());
        assertEquals(9, shown().getHeight());
        // Still only the event from the BMP.
        assertEquals(1, events().size());
    }

    @Test
    public void badDataOrAMissingCommaGiveAnErrorAndAnEmptyImage() {
        // The first source has a single base64 character, too short to decode; the second has no
        // comma between the header and the data.
        for (String bad : new String[]{"data:image/png;base64,A", "data:image/png;base64"}) {
            // A valid 1x1 image is loaded first, so the null check below proves the bad source
            // cleared the view.
            ui.setSource(base64Uri(bmp(1, 1)));
            assertNotNull(shown());
            ui.setSource(bad);
            assertNull(shown());
            String last = events().get(events().size() - 1);
            assertTrue(last, last.startsWith("error sign=7 {errMsg="));
        }
    }

    @Test
    public void aStaleResponseIsDropped() throws Exception {
        server.start();
        ui.setSource(serve(bmp(6, 3)));
        ui.setSource(base64Uri(bmp(2, 2)));
        Bitmap current = shown();
        awaitAnswer();
        // The late http answer leaves the data URI's bitmap in place and sends no event, so only
        // one load is logged.
        assertSame(current, shown());
        assertEquals(1, events().size());
    }

    @Test
    public void anUnsupportedSchemeLeavesTheView() {
        ui.setSource(base64Uri(bmp(2, 2)));
        Bitmap current = shown();
        ui.setSource("ftp://example.invalid/a.png");
        // An ftp source neither clears the current bitmap nor sends an error.
        assertSame(current, shown());
        assertEquals(1, events().size());
    }

    @Test
    public void objectFitMapsToScaleTypes() {
        String[] fits = {"aspectFit", "aspectFill", "center", "cover", null};
        ImageView.ScaleType[] types = {ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.CENTER_CROP,
                ImageView.ScaleType.CENTER, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_XY};
        for (int i = 0; i < fits.length; i++) {
            ui.setObjectFit(fits[i]);
            // The object-fit value is the failure message, so a mismatch names its case; null
            // falls back to FIT_XY, as "cover" does.
            assertEquals(fits[i], types[i], ui.getView().getScaleType());
        }
    }

    @Test
    public void decodeScaledBitmapSizes() {
        byte[] data = bmp(200, 100);
        Bitmap fitXy = LynxUiImage.decodeScaledBitmap(30, 30, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, data);
        Bitmap crop = LynxUiImage.decodeScaledBitmap(30, 30, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, data);
        Bitmap fit = LynxUiImage.decodeScaledBitmap(30, 30, ImageView.ScaleType.FIT_CENTER, Bitmap.Config.ARGB_8888, data);
        Bitmap natural = LynxUiImage.decodeScaledBitmap(0, 0, ImageView.ScaleType.FIT_XY, Bitmap.Config.ARGB_8888, data);
        // For a 200x100 source and a 30x30 target: FIT_XY stretches to 30x30, CENTER_CROP scales
        // by the larger ratio, max(30/200, 30/100) = 0.3, giving 60x30, FIT_CENTER scales by the
        // smaller, 0.15, giving 30x15, and a 0x0 target keeps 200x100.
        assertEquals("30x30", fitXy.getWidth() + "x" + fitXy.getHeight());
        assertEquals("60x30", crop.getWidth() + "x" + crop.getHeight());
        assertEquals("30x15", fit.getWidth() + "x" + fit.getHeight());
        assertEquals("200x100", natural.getWidth() + "x" + natural.getHeight());
    }

    @Test
    public void gifViewIsClippedToTheRoundedBorder() {
        ui.setBorderRadius(8);
        LynxGifView view = ui.getView();
        view.setImageBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 40, 20);
        final List<RectF> clips = new ArrayList<>();
        // Records the bounds of each path the view clips to, then clips as usual.
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipPath(Path path) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                clips.add(bounds);
                return super.clipPath(path);
            }
        };
        int saveCount = canvas.getSaveCount();
        view.draw(canvas);
        // Exactly one clip, bounded by the whole 40x20 view; the rounded corners lie within those
        // bounds.
        assertEquals(List.of(new RectF(0, 0, 40, 20)), clips);
        // An unchanged save count shows that the view restored every save it made around the clip.
        assertEquals(saveCount, canvas.getSaveCount());
    }
}
