package neat.common.pool;

import neat.core.pool.PooledObject;
import neat.util.pool.Source;

/**
 * A pooled record that a context keeps among its named nodes.
 */
public abstract class Node extends PooledObject {

    /** The content the node hands to its readers, or null. */
    public Source source;

    /** A copy of the node's content for one reader, who releases it; null when the node has none. */
    public Source getSource() {
        return source == null ? null : source.copy();
    }

    public void clear() {
        super.clear();
        source = null;
    }
}
