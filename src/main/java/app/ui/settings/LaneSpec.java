package app.ui.settings;

import neat.core.pool.PooledObject;
import neat.fixed.FixedPoint;
import neat.system.ObjectPool;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The pooled record of a lane of the game screen ({@link app.ui.LayerHost}): its path ({@link app.ui.LayerRenderer}:
 * kind, start point, moves, head and tail counts, whether smoothed, length limit), the step per frame of its
 * layers and the cap per update, the records of the components that mark a layer's active, enabled and
 * pressed states (null for none), and the records of the timed effects on it (TrackedPoints), or null.
 */
public class LaneSpec extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(LaneSpec.class);

    public int kind, x, y, head, tail, limit;

    public PooledText moves;

    public boolean smooth;

    public FixedPoint step, cap;

    public PooledObject activeImage, enabledImage, stateImage;

    public PooledList effects;

    public static LaneSpec obtain() {
        return (LaneSpec) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        kind = x = y = head = tail = limit = 0;
        moves = null;
        smooth = false;
        step = cap = null;
        activeImage = enabledImage = stateImage = null;
        effects = null;
    }
}
