package neat.system.input;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled input event; it goes back to the pool of its class on {@link #release()}.
 */
public abstract class InputBase implements Poolable {

    protected ObjectPool pool;

    public void release() {
        pool.release(this);
    }
}
