package neat.fixed.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import neat.fixed.FixedPoint;
import neat.fixed.math.Matrix;
import neat.fixed.plane.Vec2;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 2D transform: a matrix, then a move by x and y.
 */
public class Transform implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Transform.class);

    public final FixedPoint x = FixedPoint.obtain();

    public final FixedPoint y = FixedPoint.obtain();

    private final AffineTransform matrix = new AffineTransform();

    public static Transform obtain() {
        return (Transform) pool.obtain();
    }

    public void release() {
        pool.release(this);
    }

    public void setTranslation(int x, int y) {
        this.x.set(x);
        this.y.set(y);
    }

    /** Applies the matrix before this transform's own. */
    public void multiply(Matrix m) {
        matrix.concatenate(m.transform);
    }

    /** The whole transform as one affine transform. */
    public AffineTransform toAffine() {
        AffineTransform whole = AffineTransform.getTranslateInstance(x.toDouble(), y.toDouble());
        whole.concatenate(matrix);
        return whole;
    }

    /** Moves the point by the transform. */
    public void apply(Vec2 point) {
        Point2D p = toAffine().transform(new Point2D.Double(point.x.toDouble(), point.y.toDouble()), null);
        point.x.set(p.getX());
        point.y.set(p.getY());
    }

    /** Moves the point back by the transform. */
    public void revert(Vec2 point) {
        try {
            Point2D p = toAffine().inverseTransform(new Point2D.Double(point.x.toDouble(), point.y.toDouble()), null);
            point.x.set(p.getX());
            point.y.set(p.getY());
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the other transform's matrix and move. */
    public void set(Transform other) {
        x.set(other.x);
        y.set(other.y);
        matrix.setTransform(other.matrix);
    }

    /** A move by x and y after a turn by the angle, in degrees. */
    public void set(int x, int y, int degrees) {
        this.x.set(x);
        this.y.set(y);
        matrix.setToRotation(Math.toRadians(degrees));
    }

    /** Places this transform inside the other: the other applies after this one. */
    public void concat(Transform other) {
        AffineTransform whole = other.toAffine();
        whole.concatenate(toAffine());
        x.set(whole.getTranslateX());
        y.set(whole.getTranslateY());
        whole.preConcatenate(AffineTransform.getTranslateInstance(-whole.getTranslateX(), -whole.getTranslateY()));
        matrix.setTransform(whole);
    }

    /** The turn of the matrix, in degrees. */
    public float getDegrees() {
        return (float) Math.toDegrees(Math.atan2(matrix.getShearY(), matrix.getScaleX()));
    }

    public void reset() {
        x.set(0L);
        y.set(0L);
        matrix.setToIdentity();
    }
}
