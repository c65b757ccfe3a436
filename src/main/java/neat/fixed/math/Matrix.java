package neat.fixed.math;

import java.awt.geom.AffineTransform;

import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 2D affine matrix that a drawing is transformed by; it starts as the identity.
 */
public class Matrix implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Matrix.class);

    public final AffineTransform transform = new AffineTransform();

    public static Matrix obtain() {
        return (Matrix) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        transform.setToIdentity();
    }
}
