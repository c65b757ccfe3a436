package app.gfx.model;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * A pooled record of a group of images composed into one surface: its children, background colour and overlay.
 */
public class GroupNode extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(GroupNode.class);

    /** The {@link ChildSpec}s, or null. */
    public PooledList children;

    /** The colour that the group is filled with first; below 0 for none. */
    public int backgroundColor = -1;

    public PooledText overlayPath;

    public void clear() {
        if (children != null) {
            children.releaseElements();
            children.release();
            children = null;
        }
        backgroundColor = -1;
        overlayPath = null;
    }

    public static GroupNode obtain() {
        return (GroupNode) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }
}
