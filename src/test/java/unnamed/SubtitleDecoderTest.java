package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubtitleDecoderTest {

    private static final int GRAY = 0xFF808080;
    // Red 306 and blue -98 are clamped to 0..255.
    private static final int ORANGE = 0xFFFF5100;
    // Palette 1 = gray, 2 = orange (Y, Cr, Cb, alpha); index 0 stays transparent.
    private static final int[] PALETTE = {20, 0, 12, 0, 0, 1, 128, 128, 128, 255, 2, 128, 255, 0, 255};
    // A 4x2 bitmap: 1, 2, a run of two 1s, line end; then four of colour 0 in the long form.
    private static final int[] BITMAP = {21, 0, 23, 0, 0, 0, 0xC0, 0, 0, 16, 0, 4, 0, 2,
            1, 2, 0, 0x82, 1, 0, 0, 0, 0x40, 4, 0, 0};
    // Plane 40x20, bitmap at x 10, y 5.
    private static final int[] PRESENTATION = {22, 0, 19, 0, 40, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 5};
    private static final int[] END = {128, 0, 0};

    private final ReadingReminderPlugin decoder = new ReadingReminderPlugin(6);

    private static byte[] frame(int[]... sections) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] section : sections) {
            for (int b : section) out.write(b);
        }
        return out.toByteArray();
    }

    private List<SubtitleCue> decode(byte[] data, int offset, int length) {
        List<DelegatingSubtitleDecoder> results = new ArrayList<>();
        decoder.decodeFrame(data, offset, length, new SubtitleInputBuffer(), results::add);
        assertEquals(1, results.size());
        return results.get(0).cues;
    }

    private static void assertCue(List<SubtitleCue> cues) {
        assertEquals(1, cues.size());
        SubtitleCue cue = cues.get(0);
        Bitmap bitmap = cue.bitmap;
        assertEquals(4, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
        int[] pixels = new int[8];
        bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 2);
        assertArrayEquals(new int[]{GRAY, ORANGE, GRAY, GRAY, 0, 0, 0, 0}, pixels);
        assertEquals(0.25f, cue.position, 0f);
        assertEquals(0.25f, cue.line, 0f);
        assertEquals(0.1f, cue.size, 1e-6f);
        assertEquals(0.1f, cue.bitmapHeight, 1e-6f);
    }

    @Test
    public void decodesAFrameIntoOneBitmapCue() {
        byte[] data = frame(PALETTE, BITMAP, PRESENTATION, END);
        assertCue(decode(data, 0, data.length));
    }

    @Test
    public void compressedAndOffsetFramesGiveTheSameCue() throws Exception {
        byte[] plain = frame(PALETTE, BITMAP, PRESENTATION, END);
        // An ignored section of 200 zeros makes the output outgrow its first buffer.
        int[] padding = new int[203];
        padding[0] = 23;
        padding[2] = 200;
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(frame(padding, PALETTE, BITMAP, PRESENTATION, END));
        }
        byte[] compressed = zlib.toByteArray();
        assertCue(decode(compressed, 0, compressed.length));
        assertCue(decode(compressed, 0, compressed.length));
        // A zlib byte and an overlong section header before offset are not read.
        byte[] framed = frame(new int[]{0x78, 0xFF, 0xFF}, PALETTE, BITMAP, PRESENTATION, END);
        assertCue(decode(framed, 3, plain.length));
    }

    @Test
    public void incompleteFramesGiveNoCue() {
        byte[] noPalette = frame(BITMAP, PRESENTATION, END);
        assertTrue(decode(noPalette, 0, noPalette.length).isEmpty());
        byte[] overlong = frame(PALETTE, BITMAP, PRESENTATION, new int[]{21, 0xFF, 0xFF, 0}, END);
        assertTrue(decode(overlong, 0, overlong.length).isEmpty());
    }
}
