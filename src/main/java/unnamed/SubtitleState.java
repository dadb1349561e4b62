/*
 * Accumulates one frame's decoding state, filled in section by section before the bitmap can be
 * built.
 */
package unnamed;

/**
 * What the sections of one subtitle frame have set so far: palette, bitmap data, plane and
 * bitmap sizes and the bitmap's position on the plane.
 */
public final class SubtitleState {
    /**
     * Room for one entry per unsigned byte value, 0 to 255.
     */
    public final int[] colors = new int[256];
    public final ParsableByteArray bitmapData = new ParsableByteArray();
    public int planeWidth;
    public int planeHeight;
    public int bitmapX;
    public int bitmapY;
    public int bitmapWidth;
    public int bitmapHeight;
    /**
     * Tells whether a palette has been set for this frame.
     */
    public boolean colorsSet;
}
