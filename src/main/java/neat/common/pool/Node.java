package neat.common.pool;

import neat.core.pool.PooledObject;

/**
 * A pooled record that a context keeps among its named nodes.
 */
public abstract class Node extends PooledObject {
}
