package app.cache.data;

import neat.common.pool.Token;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A run of the program: the token that it starts from.
 */
public class Session implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Session.class);

    public Token source;

    public static Session obtain() {
        return (Session) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void dispose() {
        source = null;
    }
}
