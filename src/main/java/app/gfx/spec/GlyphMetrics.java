package app.gfx.spec;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;

/**
 * A pooled record of one glyph of a bitmap font: its box in the glyph image, its origin and advance,
 * and its box in the secondary image.
 */
public class GlyphMetrics extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(GlyphMetrics.class);

    public int originX, originY, left, top, right, bottom, advanceX;

    public int secondaryLeft, secondaryTop, secondaryRight, secondaryBottom;

    public static GlyphMetrics obtain() {
        return (GlyphMetrics) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
