/*
 * Mutable short fields for a frame's position, size and x, y deltas.
 */
package unnamed;

public final class FrameRect {

    public short x;
    public short y;
    public short width;
    public short height;
    public short dx;
    public short dy;
}
