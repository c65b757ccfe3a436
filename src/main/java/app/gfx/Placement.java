package app.gfx;

import app.gfx.geom.Rect;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled place of one glyph of a laid-out text: where it is drawn, its box in the glyph image, and the
 * same for its secondary glyph.
 */
public class Placement extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(Placement.class);

    public int x, y, secondaryX, secondaryY;

    public final Rect bounds = Rect.obtain();

    public boolean hasSecondary;

    /** Made when the glyph has a secondary one. */
    public Rect secondaryBounds;

    public static Placement obtain() {
        return (Placement) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        x = y = secondaryX = secondaryY = 0;
        bounds.clear();
        hasSecondary = false;
        if (secondaryBounds != null) {
            secondaryBounds.release();
            secondaryBounds = null;
        }
    }
}
