package app.cache.settings;

import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledList;

/**
 * The pooled layout record of the board's tiles ({@link app.ui.TileLayer}): the node graph, the background
 * and overlay images, where a node's content sits in its tile and the tile size, the slot images (and
 * their alternates) handed out in turn, the glyph images by character and the rules by key.
 */
public class LayoutSpec extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(LayoutSpec.class);

    public PoolHandle graphRef, backgroundRef, overlayRef;

    public int offsetX, offsetY, tileWidth, tileHeight;

    /** Lists of image handles. */
    public PooledList slotRefs, altSlotRefs;

    /** Image handles by their one-character key, and rule handles by key. */
    public ObjectMap glyphRefs, altGlyphRefs, ruleRefs;

    public static LayoutSpec obtain() {
        return (LayoutSpec) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        graphRef = backgroundRef = overlayRef = null;
        offsetX = offsetY = tileWidth = tileHeight = 0;
        slotRefs = altSlotRefs = null;
        glyphRefs = altGlyphRefs = ruleRefs = null;
    }
}
