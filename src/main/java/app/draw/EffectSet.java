package app.draw;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.ObjectMap;
import neat.util.PooledIterator;
import neat.util.PooledText;

/**
 * A pooled set of named effects, each with a bit of its own.
 */
public class EffectSet implements Poolable {

    private static final ObjectPool pool = new ObjectPool(EffectSet.class);

    private final ObjectMap bits = ObjectMap.obtain();

    public static EffectSet obtain() {
        return (EffectSet) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    /** The bit of the named effect; a new name takes the lowest free bit. */
    public long register(PooledText name) {
        Long bit = (Long) bits.get(name);
        if (bit == null) {
            long used = 0;
            PooledIterator keys = bits.iterator();
            while (keys.hasNext()) {
                used |= (Long) bits.get(keys.next());
            }
            keys.release();
            bit = Long.lowestOneBit(~used);
            if (bit == 0) {
                throw new IllegalStateException("no free effect bit for " + name);
            }
            bits.put(name.copy(), bit);
        }
        return bit;
    }

    /** Forgets the effects whose bits are in the mask. */
    public void unregister(long mask) {
        PooledIterator keys = bits.iterator();
        while (keys.hasNext()) {
            PooledText name = (PooledText) keys.next();
            if (((Long) bits.get(name) & mask) != 0) {
                bits.remove(name);
            }
        }
        keys.release();
    }

    public void dispose() {
        bits.clear();
    }
}
