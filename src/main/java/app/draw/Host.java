package app.draw;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledText;

/**
 * A pooled node of a {@link ShadowList}: its key and value and its neighbours.
 */
public class Host implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Host.class);

    ShadowList list;

    Host previous, next;

    PooledText key;

    Object value;

    static Host obtain() {
        return (Host) pool.obtain();
    }

    public Object getValue() {
        return value;
    }

    public PooledText getKey() {
        return key;
    }

    public Host next() {
        return next;
    }

    public Host previous() {
        return previous;
    }

    /** Takes the node out of its list and returns it to its pool. */
    public void remove() {
        list.unlink(this);
        pool.release(this);
    }

    public void dispose() {
        list = null;
        previous = next = null;
        key = null;
        value = null;
    }
}
