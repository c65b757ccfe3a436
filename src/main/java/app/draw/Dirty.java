package app.draw;

import app.gfx.geom.Rect;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledList;

/**
 * A pooled dirty region of a {@link DrawBuffer}: the rectangles that must be painted again, snapped to
 * the buffer's cells.
 */
public class Dirty implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Dirty.class);

    private DrawBuffer buffer;

    private final PooledList rects = PooledList.obtain();

    public static Dirty obtain(DrawBuffer buffer) {
        Dirty dirty = (Dirty) pool.obtain();
        dirty.buffer = buffer;
        return dirty;
    }

    public void release() {
        pool.release(this);
    }

    public boolean hasRegion() {
        return !rects.isEmpty();
    }

    /** Adds the area; past the buffer's limit all the areas become their union. */
    public void include(Rect area) {
        Rect r = area.copy();
        buffer.snap(r);
        if (!r.isValid()) {
            r.release();
            return;
        }
        rects.add(r);
        if (rects.size() > buffer.limit) {
            Rect all = (Rect) rects.get(0);
            while (rects.size() > 1) {
                Rect other = (Rect) rects.pop();
                all.union(other);
                other.release();
            }
        }
    }

    /** Makes the area the whole region. */
    public void set(Rect area) {
        clear();
        include(area);
    }

    /**
     * Settles the region: each rectangle grows to the outlines on the buffer that it touches, and
     * rectangles that overlap become one.
     */
    public void commit() {
        for (int i = 0; i < rects.size(); i++) {
            Rect r = (Rect) rects.get(i);
            for (int j = 0; j < buffer.outlines.size(); j++) {
                Rect outline = (Rect) buffer.outlines.get(j);
                if (overlaps(r, outline)) {
                    r.union(outline);
                }
            }
            buffer.snap(r);
        }
        for (int i = rects.size() - 1; i > 0; i--) {
            Rect r = (Rect) rects.get(i);
            for (int j = 0; j < i; j++) {
                Rect other = (Rect) rects.get(j);
                if (overlaps(r, other)) {
                    other.union(r);
                    rects.remove(i);
                    r.release();
                    break;
                }
            }
        }
    }

    private static boolean overlaps(Rect a, Rect b) {
        return a.left < b.right && b.left < a.right && a.top < b.bottom && b.top < a.bottom;
    }

    public boolean intersects(Rect area) {
        for (int i = 0; i < rects.size(); i++) {
            if (overlaps((Rect) rects.get(i), area)) {
                return true;
            }
        }
        return false;
    }

    /** Cuts the area to the bounds of the parts of the region that it overlaps. */
    public void clip(Rect area) {
        Rect hit = null;
        for (int i = 0; i < rects.size(); i++) {
            Rect r = (Rect) rects.get(i);
            if (overlaps(r, area)) {
                if (hit == null) {
                    hit = r.copy();
                } else {
                    hit.union(r);
                }
            }
        }
        if (hit == null) {
            area.clear();
            return;
        }
        area.intersect(hit);
        hit.release();
    }

    public void clear() {
        for (int i = 0; i < rects.size(); i++) {
            ((Rect) rects.get(i)).release();
        }
        rects.clear();
    }

    public void dispose() {
        clear();
        buffer = null;
    }
}
