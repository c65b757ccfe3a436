package app.ui;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The pooled state of one rule of the board's tiles ({@link TileLayer}): its key, the keys of the nodes it
 * makes visible and the weight it gives them.
 */
public class RuleState implements Poolable {

    private static final ObjectPool pool = new ObjectPool(RuleState.class);

    public PooledText key;
    public PooledList targets;
    public int weight;

    public static RuleState obtain() {
        return (RuleState) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        key = null;
        targets = null;
        weight = 0;
    }
}
