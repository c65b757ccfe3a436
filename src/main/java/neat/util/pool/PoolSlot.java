package neat.util.pool;

import neat.core.pool.PooledObject;

/**
 * A place in a list of events that holds one pooled record.
 */
public interface PoolSlot {

    public PooledObject getItem();
}
