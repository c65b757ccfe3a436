package app.cache.settings;

import neat.core.pool.PooledObject;
import neat.fixed.FixedPoint;
import neat.system.ObjectPool;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The pooled record of a timed effect ({@link app.ui.TimedEffect}): its tracked points ({@link PointData}),
 * its value segments ({@link SegmentData}), the scale of its values, its duration in ms and its label.
 */
public class TrackedPoints extends PooledObject {

    private static final ObjectPool pool = new ObjectPool(TrackedPoints.class);

    public PooledList points, segments;
    public FixedPoint scale;
    public int duration;
    public PooledText label;

    public static TrackedPoints obtain() {
        return (TrackedPoints) pool.obtain();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        points = segments = null;
        scale = null;
        duration = 0;
        label = null;
    }
}
