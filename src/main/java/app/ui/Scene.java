package app.ui;

import app.gfx.nodes.Host;
import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.util.PooledIterator;
import neat.util.PooledList;

/**
 * A chain of scene nodes in the order they joined: it gives each node its link cell, runs while started,
 * and each update advances its layers, adds up their movement, flushes it and re-places what changed.
 */
public class Scene {

    private final PooledList cells = PooledList.obtain();

    private final FixedPoint step = FixedPoint.obtain(), cap = FixedPoint.obtain();

    private Host last;

    private boolean running;

    /** A scene whose nodes move by the step per frame, at most by the cap in one update. */
    public Scene(FixedValue step, FixedValue cap) {
        this.step.set(step);
        this.cap.set(cap);
    }

    /** Brings the node into this scene, at the end of the chain. */
    public void attach(SceneNode node) {
        node.attachScene(this);
    }

    void addNode(SceneNode node) {
        last = new Host(node, last);
        cells.add(last);
        node.setOwner(last);
    }

    void removeNode(SceneNode node) {
        for (int i = 0; i < cells.size(); i++) {
            if (((Host) cells.get(i)).getNode() == node) {
                cells.remove(i);
                break;
            }
        }
        last = cells.isEmpty() ? null : (Host) cells.get(cells.size() - 1);
    }

    void detachNode(SceneNode node) {
        node.detachScene(this);
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public FixedValue getStep() {
        return step;
    }

    public FixedValue getCap() {
        return cap;
    }

    public int size() {
        return cells.size();
    }

    public SceneNode get(int index) {
        return (SceneNode) ((Host) cells.get(index)).getNode();
    }

    /** One update of all nodes by the frames passed. */
    public void update(int frames) {
        PooledIterator it = cells.iterator();
        while (it.hasNext()) {
            Host cell = (Host) it.next();
            SceneNode node = (SceneNode) cell.getNode();
            if (node instanceof SceneLayer) {
                ((SceneLayer) node).advanceAnimation(frames);
            }
            node.accumulate(frames);
            node.flushPending();
            if (node instanceof SceneLayer) {
                SceneLayer layer = (SceneLayer) node;
                if (cell.takeChanged()) {
                    layer.onDirty();
                }
                layer.onReset();
            }
        }
        it.release();
    }
}
