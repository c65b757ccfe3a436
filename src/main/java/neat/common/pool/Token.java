package neat.common.pool;

import neat.core.pool.PooledObject;

/**
 * A pooled record that a session starts from; it resolves to the record it stands for.
 */
public abstract class Token extends PooledObject {

    /** The record this token stands for: the token itself. */
    public Token resolve() {
        return this;
    }
}
