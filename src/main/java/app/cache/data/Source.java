package app.cache.data;

import neat.core.pool.PooledObject;

/**
 * Makes a new pooled record, such as a page's data or a context, from the configs.
 */
public interface Source {

    public PooledObject create();
}
