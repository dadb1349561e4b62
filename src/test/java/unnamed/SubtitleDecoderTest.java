/*
 * Robolectric tests for the subtitle decoder. They build frames from palette, bitmap, presentation
 * and end sections, pass them to ReadingReminderPlugin.decodeFrame, and check the single bitmap
 * cue's pixels and its placement on the plane. Further cases cover a frame without a palette,
 * zlib-compressed input, a start offset, and a section that claims more bytes than the frame
 * holds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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

    // Palette 1 = gray, 2 = orange (Y, Cr, Cb, alpha; red 306, blue -98 clamped); 0 stays clear.
    private static final int[] PALETTE = {20, 0, 12, 0, 0, 1, 128, 128, 128, 255, 2, 128, 255, 0, 255};
    // A 4x2 bitmap: 1, 2, a run of two 1s, line end; then four of colour 0 in the long form.
    private static final int[] BITMAP = {21, 0, 23, 0, 0, 0, 0xC0, 0, 0, 16, 0, 4, 0, 2,
            1, 2, 0, 0x82, 1, 0, 0, 0, 0x40, 4, 0, 0};
    // Plane 40x20, bitmap at x 10, y 5.
    private static final int[] PRESENTATION = {22, 0, 19, 0, 40, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 5};
    private static final int[] END = {128, 0, 0};

    /**
     * Joins the sections in the order given, writing each int as one byte (its low eight bits).
     */
    private static byte[] frame(int[]... sections) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[] section : sections) {
            for (int b : section) out.write(b);
        }
        return out.toByteArray();
    }

    private static List<SubtitleCue> decode(byte[] data, int offset) {
        List<SubtitleCue> cues = new ArrayList<>();
        // The cues are read as soon as decodeFrame returns, so the test relies on the callback
        // running during that call.
        new ReadingReminderPlugin(6).decodeFrame(data, offset, data.length - offset, null, result -> cues.addAll(result.cues));
        return cues;
    }

    private static void assertCue(List<SubtitleCue> cues) {
        SubtitleCue cue = cues.get(0);
        // Reading the 4x2 bitmap with stride 4 puts the top row in indices 0 to 3 and the bottom
        // row in indices 4 to 7.
        int[] pixels = new int[8];
        cue.bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 2);
        int gray = 0xFF808080;
        assertArrayEquals(new int[]{gray, 0xFFFF5100, gray, gray, 0, 0, 0, 0}, pixels);
        assertEquals(Arrays.asList(1, 4, 2, 0.25f, 0.25f, 0.1f, 0.1f), Arrays.asList(cues.size(),
                cue.bitmap.getWidth(), cue.bitmap.getHeight(), cue.position, cue.line, cue.size, cue.bitmapHeight));
    }

    @Test
    public void decodesAFrameIntoOneBitmapCue() {
        assertCue(decode(frame(PALETTE, BITMAP, PRESENTATION, END), 0));
        // Without a palette section, the same bitmap and presentation give no cue at all.
        assertEquals(List.of(), decode(frame(BITMAP, PRESENTATION, END), 0));
    }

    @Test
    public void readsZlibAndOffsetFramesAndStopsAtOverlongSections() throws Exception {
        // 200 ignored bytes make the inflated frame outgrow its first buffer.
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate data before toByteArray reads it. Without that,
        // the compressed frame would be incomplete.
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(frame(new int[]{23, 0, 200}, new int[200], PALETTE, BITMAP, PRESENTATION, END));
        }
        assertCue(decode(zlib.toByteArray(), 0));
        // A zlib byte and an overlong section header before offset are not read.
        assertCue(decode(frame(new int[]{0x78, 0xFF, 0xFF}, PALETTE, BITMAP, PRESENTATION, END), 3));
        // The complete sections before the overlong one would make a cue, yet none comes out, so
        // the overlong section stops the whole frame.
        assertEquals(List.of(), decode(frame(PALETTE, BITMAP, PRESENTATION, new int[]{21, 0xFF, 0xFF, 0}, END), 0));
    }
}
