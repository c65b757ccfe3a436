package app.gfx.core;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled link that belongs to a {@link Linkable} owner and can be bound to one link of another owner;
 * binding tells both owners. Recycling it unbinds it.
 */
public class Gesture implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Gesture.class);

    private Linkable owner;

    private Gesture linked;

    public static Gesture create(Linkable owner) {
        Gesture g = (Gesture) pool.obtain();
        g.owner = owner;
        return g;
    }

    /** Binds this link to the other (after unbinding both from what they were bound to). */
    public void linkFirst(Gesture other) {
        unlink();
        other.unlink();
        linked = other;
        other.linked = this;
        owner.onLinkBound(this, other.owner);
        other.owner.onLinkAttached(other);
    }

    /** The link this one is bound to, or null. */
    public Gesture getLinked() {
        return linked;
    }

    private void unlink() {
        if (linked != null) {
            linked.linked = null;
            linked = null;
        }
    }

    public void recycle() {
        pool.release(this);
    }

    public void dispose() {
        unlink();
        owner = null;
    }
}
