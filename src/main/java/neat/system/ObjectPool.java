/*
 * Keeps returned instances of one class in a free list and hands them out again, making new ones
 * by reflection only when the list is empty. Each pool adds itself to a shared list when built, so
 * cleanup can trim every pool at once. Instances that implement Poolable get reset then initialize
 * on hand-out, and dispose then cleanup on return; the other methods named obtain, take, recycle,
 * give, free and put just route to acquire or release.
 */
package neat.system;

import java.util.ArrayList;

/**
 * A pool of instances of one class, made through its no-arg constructor.
 */
public class ObjectPool {

    /** How many returned instances a pool keeps after a clean-up. */
    private static final int KEPT = 64;

    /**
     * Guarded by its own lock; cleanup holds it and then each pool's free-list lock, in that
     * order.
     */
    private static final ArrayList<ObjectPool> pools = new ArrayList<ObjectPool>();

    private final Class type;

    private final ArrayList<Object> free = new ArrayList<Object>();

    public ObjectPool(Class type) {
        this.type = type;
        synchronized (pools) {
            pools.add(this);
        }
    }

    /** Lets go of the returned instances that each pool keeps beyond its share. */
    public static void cleanup() {
        synchronized (pools) {
            for (ObjectPool pool : pools) {
                synchronized (pool.free) {
                    // Drops from the end, so the 64 instances returned earliest stay; a pool
                    // holding 70 loses its last 6.
                    while (pool.free.size() > KEPT) {
                        pool.free.remove(pool.free.size() - 1);
                    }
                }
            }
        }
    }

    public Object acquire() {
        Object item = null;
        // Taking from the list under the lock keeps two threads from getting the same instance;
        // construction and the hooks run outside it.
        synchronized (free) {
            if (!free.isEmpty()) {
                item = free.remove(free.size() - 1);
            }
        }
        if (item == null) {
            try {
                // setAccessible lets a class with a private no-arg constructor still be made; a
                // class without one fails with a RuntimeException wrapping the reflection error.
                java.lang.reflect.Constructor maker = type.getDeclaredConstructor();
                maker.setAccessible(true);
                item = maker.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        if (item instanceof Poolable) {
            ((Poolable) item).reset();
            ((Poolable) item).initialize();
        }
        return item;
    }

    public void release(Object item) {
        // The hooks run before the instance joins the free list, so no other thread can take it
        // while it is being cleared.
        if (item instanceof Poolable) {
            ((Poolable) item).dispose();
            ((Poolable) item).cleanup();
        }
        synchronized (free) {
            free.add(item);
        }
    }

    public Object obtain() {
        return acquire();
    }

    public void recycle(Object item) {
        release(item);
    }

    public Object take() {
        return acquire();
    }

    public void give(Object item) {
        release(item);
    }

    public void free(Object item) {
        release(item);
    }

    public void put(Object item) {
        release(item);
    }
}
