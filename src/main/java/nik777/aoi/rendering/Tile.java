package nik777.aoi.rendering;

/**
 * The part of a frame a renderer draws, added as row spans. A renderer reads only the bounds of
 * the spans.
 */
public class Tile {
    protected byte type;		// kind of tile
    /**
     * The extremes let the first add set every bound. Before any add, width() and height() are
     * negative infinity.
     */
    protected float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
    protected float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;

    public Tile(byte type) {
        this.type = type;
    }

    /**
     * Adds the span of length pixels that starts at (x, y). The bounds run from the lowest x to the
     * furthest span end, and from the lowest y to the highest, so spans at y = 0 and y = h give a
     * height of h.
     */
    public void add(float x, float y, int length) {
        left   = Math.min(left, x);
        top    = Math.min(top, y);
        // A span at x 10 of length 5 ends at 15. Alone, it gives left 10 and width 5.
        right  = Math.max(right, x + length);
        bottom = Math.max(bottom, y);
    }

    public float left()   { return left; }
    public float top()    { return top; }
    public float width()  { return right - left; }
    public float height() { return bottom - top; }
}
