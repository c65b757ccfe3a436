package app.ui;

import neat.fixed.FixedPoint;
import neat.fixed.space.Vec3;

/**
 * Decides which points of a path ({@link LayerRenderer}) count as on the board.
 */
public interface CollisionChecker {

    public boolean accepts(LayerRenderer path, Vec3 point);

    /** On the board by at least the radius. */
    public boolean acceptsStrict(LayerRenderer path, Vec3 point, FixedPoint radius);

    /** On the board or within the radius of it. */
    public boolean acceptsWithin(LayerRenderer path, Vec3 point, FixedPoint radius);

    /** The path goes back to its pool. */
    public void detach(LayerRenderer path);
}
