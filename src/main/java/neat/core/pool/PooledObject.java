package neat.core.pool;

import neat.system.Poolable;
import neat.util.resource.Entry;
import neat.util.PooledText;

/**
 * The base of pooled records. Each subclass gives itself back to its own pool in {@link #recycle()};
 * the pool runs {@link #reset()} when it hands a record out and {@link #dispose()} and {@link #cleanup()} when it
 * takes it back.
 * A record is also the value that a reference to it yields ({@link #getValue()}).
 */
public abstract class PooledObject implements Poolable, Entry {

    private PooledText name;

    /** The name the record is kept under. */
    public PooledText getName() {
        return name;
    }

    public void setName(PooledText name) {
        this.name = name;
    }

    /** Gives this record back to its pool. */
    public abstract void recycle();

    public void free() {
        recycle();
    }

    public void release() {
        recycle();
    }

    /** Runs {@link #resetState()} when the pool hands the record out. */
    public void reset() {
        resetState();
    }

    /** Puts the record's fields back to their defaults. */
    public void resetState() {
    }

    public void dispose() {
    }

    /** Runs {@link #clear()} when the pool takes the record back. */
    public void cleanup() {
        clear();
    }

    /** Lets go of what the record holds. */
    public void clear() {
        name = null;
    }

    /** The record that this one yields to its reader: the record itself. */
    public PooledObject getValue() {
        return this;
    }

    /** Hands the yielded record over to its reader, who now releases it. */
    public void detach() {
    }
}
