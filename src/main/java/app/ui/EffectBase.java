package app.ui;

import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.fixed.space.Vec3;
import neat.system.Poolable;

/**
 * The base of the pooled things that sit on a path of the game screen: the screen they belong to, the path
 * ({@link LayerRenderer}) they follow and their value, the place along that path. The pool's hand-out runs
 * {@link #init()}, its take-back {@link #dispose()}.
 */
public abstract class EffectBase implements Poolable {

    /** The screen this belongs to. */
    protected ScreenView screen;

    private LayerRenderer renderer;

    private FixedPoint value, angle;

    private Vec3 point;

    public void initialize() {
        init();
    }

    public void init() {
        value = FixedPoint.obtain();
        angle = FixedPoint.obtain();
        point = Vec3.obtain();
    }

    public void dispose() {
        renderer = null;
        value.release();
        value = null;
        angle.release();
        angle = null;
        point.release();
        point = null;
    }

    /** Puts this on the path. */
    public void setRenderer(LayerRenderer renderer) {
        this.renderer = renderer;
    }

    public LayerRenderer getRenderer() {
        return renderer;
    }

    /** The place along the path. */
    public FixedValue getValue() {
        return value;
    }

    public void applyValue(FixedValue v) {
        value.set(v);
    }

    /** Back to the start of the path. */
    protected void recycle() {
        value.set(0L);
    }

    /** Stops what runs; the base runs nothing. */
    void deactivate() {
    }

    /** Leaves the path. */
    public void destroy() {
        renderer = null;
    }

    /** The screen's clock, which this animates by. */
    public FixedValue getTime() {
        return screen.getCurrentValue();
    }

    /** The point of the path at this place, which this is drawn relative to. */
    public Vec3 getTransform() {
        renderer.evaluate(point, value);
        return point;
    }

    /** The index of the screen's lane whose path this follows, or -1. */
    public int getLayerId() {
        return screen.findLane(renderer.getKind());
    }

    /** The place along the path that this measures from. */
    public FixedValue getOffset() {
        return value;
    }

    /** The place along the path, to compare with limits. */
    public FixedPoint getThreshold() {
        return value;
    }

    /** The direction of the path at this place, in degrees. */
    public FixedValue getPosition() {
        renderer.evaluateAngle(angle, value);
        return angle;
    }
}
