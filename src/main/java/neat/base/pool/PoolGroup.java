package neat.base.pool;

import neat.core.pool.PooledObject;
import neat.system.ObjectPool;
import neat.util.ObjectMap;
import neat.util.PooledText;

/**
 * A pooled group that a settings record holds: texts by name. {@link #free()} gives it back to its pool.
 */
public class PoolGroup extends PooledObject {

    private static ObjectPool pool = new ObjectPool(PoolGroup.class);

    /** The group's texts by name. */
    public final ObjectMap texts = ObjectMap.obtain();

    public static PoolGroup obtain() {
        return (PoolGroup) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }

    /** The text of that name, or null. */
    public PooledText lookup(PooledText name) {
        return (PooledText) texts.get(name);
    }

    public void clear() {
        super.clear();
        texts.clear();
    }
}
