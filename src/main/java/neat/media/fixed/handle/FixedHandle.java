package neat.media.fixed.handle;

import app.gfx.geom.Rect;
import neat.core.pool.PooledObject;
import neat.fixed.geom.Transform;
import neat.system.ObjectPool;

/**
 * A pooled handle that records hold; {@link #free()} gives it back to its pool.
 * It holds a transform, which readers take copies of.
 */
public class FixedHandle extends PooledObject {

    private static ObjectPool pool = new ObjectPool(FixedHandle.class);

    /** The transform the handle holds. */
    public final Transform transform = Transform.obtain();

    public static FixedHandle obtain() {
        return (FixedHandle) pool.obtain();
    }

    public void recycle() {
        pool.recycle(this);
    }

    /** The region that the handle clips to. */
    public final Rect area = Rect.obtain();

    /** A new copy of the region. */
    public Rect createArea() {
        Rect copy = Rect.obtain();
        copy.set(area);
        return copy;
    }

    /** A copy of the handle's transform, which the reader releases. */
    public Transform copy() {
        Transform copy = Transform.obtain();
        copy.set(transform);
        return copy;
    }

    public void clear() {
        super.clear();
        transform.reset();
        area.clear();
    }
}
