package app.cache.settings;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledIterator;
import neat.util.PooledText;
import neat.util.pool.Source;

/**
 * The requests of a hint scheduler's node, keyed by name. A reader gets its own snapshot from the node
 * and releases it; the cells belong to the node's snapshot they were read from.
 */
public class Snapshot extends PooledObject implements Source {

    private static final ObjectPool pool = new ObjectPool(Snapshot.class);

    /** The cells ({@link CellData}) by name. */
    public ObjectMap cells;

    public static Snapshot obtain() {
        return (Snapshot) pool.take();
    }

    public void recycle() {
        pool.give(this);
    }

    public PooledIterator keys() {
        return cells.iterator();
    }

    public Object get(PooledText key) {
        return cells.get(key);
    }

    public Source copy() {
        Snapshot copy = obtain();
        copy.cells = cells;
        return copy;
    }

    @Override
    public void clear() {
        super.clear();
        cells = null;
    }
}
