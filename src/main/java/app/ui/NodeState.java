package app.ui;

import app.gfx.LayoutResult;
import neat.fixed.plane.Vec2;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The pooled state of one node of the board's tiles ({@link TileLayer}): its key, content and where that
 * sits, its tile, images and slot images, whether it is hidden, its level and weight in the choice of the
 * visible nodes, the nodes it conflicts with, and the slot it was handed (-1 for none yet).
 */
public class NodeState implements Poolable {

    private static final ObjectPool pool = new ObjectPool(NodeState.class);

    public PooledText key;
    public LayoutResult content, tile, image, selectedImage, slot, altSlot;
    public Vec2 offset;
    public boolean hidden;
    public int level, weight, slotIndex;
    public PooledList conflicts;

    public static NodeState obtain() {
        return (NodeState) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        key = null;
        content = tile = image = selectedImage = slot = altSlot = null;
        offset = null;
        hidden = false;
        level = weight = 0;
        slotIndex = -1;
        conflicts = null;
    }
}
