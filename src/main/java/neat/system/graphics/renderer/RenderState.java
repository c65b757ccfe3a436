package neat.system.graphics.renderer;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * The drawing state that a layer renderer holds until its manager takes it back.
 */
public class RenderState implements Poolable {

    private static final ObjectPool pool = new ObjectPool(RenderState.class);

    static RenderState obtain() {
        return (RenderState) pool.acquire();
    }

    void recycle() {
        pool.release(this);
    }
}
