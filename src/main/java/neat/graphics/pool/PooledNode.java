package neat.graphics.pool;

import neat.core.pool.PooledObject;
import neat.core.pool.PoolRef;
import neat.system.ObjectPool;

/**
 * A reference to a child record of a widget config: a button's effect, a graphic's source.
 */
public class PooledNode extends PoolRef {

    private static final ObjectPool pool = new ObjectPool(PooledNode.class);

    public static PooledNode of(PooledObject target) {
        PooledNode node = (PooledNode) pool.obtain();
        node.setTarget(target);
        return node;
    }

    public void recycle() {
        pool.recycle(this);
    }
}
