package neat.system.graphics.renderer;

import neat.system.Poolable;
import neat.system.applet.ResourceSource;

/**
 * A pooled thing that the renderer draws or plays, with an id of its own and the source that owns it.
 */
public abstract class RenderNode implements Poolable {

    private static int lastId;

    private int id;

    private ResourceSource owner;

    public int getId() {
        return id;
    }

    public void setOwner(ResourceSource owner) {
        this.owner = owner;
    }

    /** Returns the node to its pool. */
    public abstract void recycle();

    public void release() {
        recycle();
    }

    public void reset() {
        synchronized (RenderNode.class) {
            id = ++lastId;
        }
    }

    public void dispose() {
        owner = null;
    }
}
