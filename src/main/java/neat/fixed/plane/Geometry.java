package neat.fixed.plane;

import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;

/**
 * Plane geometry on fixed-point values.
 */
public final class Geometry {

    private Geometry() {
    }

    /** The direction of the vector (x, y) in degrees, in [0, 360), as a new pooled value. */
    public static FixedPoint angleOf(FixedValue x, FixedValue y) {
        FixedPoint angle = FixedPoint.obtain();
        FixedPoint fx = FixedPoint.fromValue(x), fy = FixedPoint.fromValue(y);
        double degrees = Math.toDegrees(Math.atan2(fy.toDouble(), fx.toDouble()));
        fx.release();
        fy.release();
        angle.set(degrees < 0 ? degrees + 360 : degrees);
        return angle;
    }
}
