package app.ui;

import app.gfx.SceneView;
import app.gfx.ViewComponent;
import neat.core.pool.PooledObject;
import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.util.PooledList;

/**
 * A lane of the game screen: the path ({@link LayerRenderer}) its layers travel on, the scene that chains
 * them in the order they joined, and the view components it lends them to mark their active, enabled and
 * pressed states. It keeps the lane's limits: a layer past the lower limit is on the board, one past the
 * upper limit has arrived.
 */
public class LayerHost {

    private final ScreenView screen;

    private final Scene scene;

    private final LayerRenderer path;

    private final SceneView view;

    private final PooledObject activeImage, enabledImage, stateImage;

    private final PooledList layers = PooledList.obtain(), onBoard = PooledList.obtain(), arrived = PooledList.obtain();

    private final FixedPoint offset = FixedPoint.obtain(), lowerLimit = FixedPoint.obtain(),
            upperLimit = FixedPoint.obtain(), handleAngle = FixedPoint.obtain();

    private int joined;

    /** How far, in pixels, a layer swings aside when the one before it meets it. */
    private static final FixedPoint SWING = FixedPoint.fromInt(8);

    /**
     * A lane on the path, whose layers move by the step per frame (at most the cap per update); the
     * images are the records of the components that mark a layer's states (null for none), made in the view.
     */
    public LayerHost(ScreenView screen, LayerRenderer path, FixedValue step, FixedValue cap, SceneView view,
            PooledObject activeImage, PooledObject enabledImage, PooledObject stateImage) {
        this.screen = screen;
        this.path = path;
        this.view = view;
        this.activeImage = activeImage;
        this.enabledImage = enabledImage;
        this.stateImage = stateImage;
        scene = new Scene(step, cap);
        lowerLimit.set(path.getStartMarks());
        upperLimit.set(path.getEndMarks());
    }

    public ScreenView getScreen() {
        return screen;
    }

    public Scene getScene() {
        return scene;
    }

    public LayerRenderer getPath() {
        return path;
    }

    /** Takes the layer onto the lane's path and scene; returns its index among the lane's layers. */
    int attach(SceneLayer layer) {
        layer.setRenderer(path);
        if (layer instanceof PooledItemView) {
            ((PooledItemView) layer).setIndex(joined);
        }
        layers.add(layer);
        scene.attach(layer);
        return joined++;
    }

    /** Takes the layer off the lane and sends it back to its pool. */
    void remove(SceneLayer layer) {
        if (!layers.remove(layer)) {
            return;
        }
        onBoard.remove(layer);
        arrived.remove(layer);
        layer.container = null;
        if (layer.scene != null) {
            scene.detachNode(layer);
        }
        if (layer instanceof PooledView) {
            ((PooledView) layer).recycle();
        }
    }

    public int size() {
        return layers.size();
    }

    public SceneLayer get(int index) {
        return (SceneLayer) layers.get(index);
    }

    /** The distance the lane's layers have moved in all. */
    FixedValue getOffset() {
        return offset;
    }

    void applyOffset(FixedValue moved) {
        offset.add(moved);
    }

    /** A layer's views must be placed again. */
    void refresh(SceneLayer layer) {
        layer.onDirty();
    }

    private ViewComponent lend(PooledObject image) {
        return image == null || view == null ? null : view.createComponent(image, null);
    }

    private void takeBack(ViewComponent c) {
        if (c != null) {
            c.dispose();
        }
    }

    ViewComponent acquireActive(PooledView layer) {
        return lend(activeImage);
    }

    void releaseActive(ViewComponent c) {
        takeBack(c);
    }

    ViewComponent acquireEnabled(PooledView layer) {
        return lend(enabledImage);
    }

    void releaseEnabled(ViewComponent c) {
        takeBack(c);
    }

    ViewComponent acquireState(PooledView layer) {
        return lend(stateImage);
    }

    void releaseState(ViewComponent c) {
        takeBack(c);
    }

    /** The turn, in degrees, of the state components against the direction to the neighbour. */
    FixedValue getHandleAngle() {
        return handleAngle;
    }

    FixedValue getLowerLimit() {
        return lowerLimit;
    }

    FixedValue getUpperLimit() {
        return upperLimit;
    }

    void updateActive(PooledItemView item, boolean on) {
        if (on && !onBoard.contains(item)) {
            onBoard.add(item);
        }
    }

    void updateVisible(PooledItemView item) {
        if (!arrived.contains(item)) {
            arrived.add(item);
        }
    }

    /** The items that passed the lower limit and are still on the lane. */
    public PooledList getOnBoard() {
        return onBoard;
    }

    /** The items that passed the upper limit and are still on the lane. */
    public PooledList getArrived() {
        return arrived;
    }

    void notifyBegin(PooledItemView item) {
        updateActive(item, true);
    }

    FixedValue getDefaultValue() {
        return lowerLimit;
    }

    FixedValue getClipValue() {
        return upperLimit;
    }

    FixedValue getOffsetValue() {
        return offset;
    }

    FixedValue getPrimaryValue() {
        return upperLimit;
    }

    FixedValue getSecondaryValue() {
        return offset;
    }

    // --- The lane as the pacing engine (Sequencer) reads it ---

    private boolean dragging;

    /** How far the lane's layers move per frame. */
    FixedValue getSpeed() {
        return scene.getStep();
    }

    /** The number of the lane's layers before the distance along the path. */
    int countSteps(FixedPoint distance) {
        int n = 0;
        for (int i = 0; i < layers.size(); i++) {
            if (distance.isGreaterThan(get(i).getValue())) {
                n++;
            }
        }
        return n;
    }

    /** The number of the lane's items on the board. */
    int countOnBoard() {
        return onBoard.size();
    }

    /** The place of the lane's front layer (the one furthest along), 0 with none, into out. */
    void fillPoint(FixedPoint out) {
        out.set(0L);
        for (int i = 0; i < layers.size(); i++) {
            if (get(i).getValue().rawValue() > out.rawValue()) {
                out.set(get(i).getValue());
            }
        }
    }

    /** The distance left from the front layer to the upper limit, into out. */
    void writeResult(FixedPoint out) {
        FixedPoint front = FixedPoint.obtain();
        fillPoint(front);
        out.set(upperLimit).subtract(front);
        front.release();
    }

    /** Whether the pointer drags the lane. */
    boolean isDragging() {
        return dragging;
    }

    void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /** How far the lane has moved in all, into out. */
    void fillDelta(FixedPoint out) {
        out.set(offset);
    }

    // --- The lane as the timed effects (TimedEffect) read it ---

    /** How far the front layer is past the place, into out; false when none has reached it. */
    boolean sampleValue(FixedPoint out, FixedPoint at) {
        fillPoint(out);
        if (layers.isEmpty() || out.isLessThan(at)) {
            return false;
        }
        out.subtract(at);
        return true;
    }

    /** How far the place is ahead of the nearest layer before it, into out; false when none is before it. */
    boolean sampleLimit(FixedPoint out, FixedPoint at) {
        SceneLayer nearest = null;
        for (int i = 0; i < layers.size(); i++) {
            FixedValue v = get(i).getValue();
            if (at.isGreaterOrEqual(v) && (nearest == null || v.rawValue() > nearest.getValue().rawValue())) {
                nearest = get(i);
            }
        }
        if (nearest == null) {
            return false;
        }
        out.set(at).subtract(nearest.getValue());
        return true;
    }

    /** Puts the layer at the place on the path and places its views there. */
    public void move(SceneLayer layer, FixedValue to) {
        layer.applyValue(to);
        layer.addDirtyRegion(to);
    }

    /**
     * One update: each layer that touches the next one on the path is paired with it (the next one swings
     * when they meet), a pair that parted is undone; then the lane's scene moves the layers.
     */
    public void update(int frames) {
        for (int i = 0; i + 1 < layers.size(); i++) {
            SceneLayer a = get(i), b = get(i + 1);
            boolean touching = path.intersects(a.getValue(), FixedPoint.HALF, b.getValue(), FixedPoint.HALF);
            if (touching && !a.isActive()) {
                a.activate();
                b.startAnimation(SWING, 20);
            } else if (!touching && a.isActive()) {
                a.deactivate();
            }
        }
        scene.update(frames);
    }
}
