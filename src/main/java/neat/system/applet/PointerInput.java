package neat.system.applet;

import neat.system.ObjectPool;
import neat.system.input.InputBase;

/**
 * A mouse event at a point of the component.
 */
public abstract class PointerInput extends InputBase {

    public int x;

    public int y;

    static PointerInput take(ObjectPool pool, int x, int y) {
        PointerInput input = (PointerInput) pool.acquire();
        input.pool = pool;
        input.x = x;
        input.y = y;
        return input;
    }
}
