package app.draw.gfx;

import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.system.Poolable;

/**
 * A pooled 3D box of fixed-point corners, placed by its centre and size or by its two corners.
 */
public class Layout implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Layout.class);

    public final Vec3 min = Vec3.obtain();

    public final Vec3 max = Vec3.obtain();

    private final Vec3 center = Vec3.obtain();

    public static Layout obtain() {
        return (Layout) pool.obtain();
    }

    public void setPosition(Vec3 position) {
        min.sub(center).add(position);
        max.sub(center).add(position);
        center.x.set(position.x);
        center.y.set(position.y);
        center.z.set(position.z);
    }

    /** Spans the size around the centre. */
    public void setSize(Vec3 size) {
        min.x.set(size.x).divideLong(-2).add(center.x);
        min.y.set(size.y).divideLong(-2).add(center.y);
        min.z.set(size.z).divideLong(-2).add(center.z);
        max.x.set(min.x).add(size.x);
        max.y.set(min.y).add(size.y);
        max.z.set(min.z).add(size.z);
    }

    public void setCorners(Vec3 from, Vec3 to) {
        min.x.set(from.x);
        min.y.set(from.y);
        min.z.set(from.z);
        max.x.set(to.x);
        max.y.set(to.y);
        max.z.set(to.z);
        update();
    }

    /** Takes the centre from the corners after they moved. */
    public void update() {
        center.x.set(min.x).add(max.x).divideLong(2);
        center.y.set(min.y).add(max.y).divideLong(2);
        center.z.set(min.z).add(max.z).divideLong(2);
    }

    /** Whether no corner lies past the other on any axis. */
    public boolean isValid() {
        return min.x.isLessOrEqual(max.x) && min.y.isLessOrEqual(max.y) && min.z.isLessOrEqual(max.z);
    }

    public void release() {
        pool.release(this);
    }

    public void reset() {
        min.reset();
        max.reset();
        center.reset();
    }

    public String toString() {
        return min + "-" + max;
    }
}
