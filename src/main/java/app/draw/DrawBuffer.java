package app.draw;

import app.gfx.geom.Rect;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledList;

/**
 * A pooled grid over the screen that dirty regions snap to: its size, its cell size, the most regions
 * a {@link Dirty} keeps apart, and the outlines of what is drawn on it.
 */
public class DrawBuffer implements Poolable {

    private static final ObjectPool pool = new ObjectPool(DrawBuffer.class);

    int width, height, cellWidth = 1, cellHeight = 1, limit = 1;

    final PooledList outlines = PooledList.obtain();

    public static DrawBuffer obtain() {
        return (DrawBuffer) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The cell size; 0 or less is one pixel. */
    public void setCellSize(int cellWidth, int cellHeight) {
        this.cellWidth = Math.max(cellWidth, 1);
        this.cellHeight = Math.max(cellHeight, 1);
    }

    public void setLimit(int limit) {
        this.limit = Math.max(limit, 1);
    }

    /** Forgets the outlines. */
    public void reset() {
        for (int i = 0; i < outlines.size(); i++) {
            ((Rect) outlines.get(i)).release();
        }
        outlines.clear();
    }

    /** Adds the outline of something drawn on the buffer. */
    public void addRect(Rect outline) {
        outlines.add(outline.copy());
    }

    /** Grows the rectangle out to whole cells and cuts it to the buffer. */
    void snap(Rect r) {
        r.left = Math.max(Math.floorDiv(r.left, cellWidth) * cellWidth, 0);
        r.top = Math.max(Math.floorDiv(r.top, cellHeight) * cellHeight, 0);
        r.right = Math.min(-Math.floorDiv(-r.right, cellWidth) * cellWidth, width);
        r.bottom = Math.min(-Math.floorDiv(-r.bottom, cellHeight) * cellHeight, height);
    }

    public void dispose() {
        reset();
        width = height = 0;
        cellWidth = cellHeight = limit = 1;
    }
}
