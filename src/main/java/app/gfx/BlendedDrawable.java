/*
 * Draws a shape with two blend weights, either straight to a canvas when the engine is immediate
 * or by recording pooled nodes when it is retained; if the engine reports both modes, one paint
 * call does both. The weights are read from the model at layout start and change through
 * setWeights and its presets, and each change invalidates the view. In retained mode, onPaintBegin
 * moves the last recorded nodes into a cache, paint records new nodes that reuse cached ones,
 * onPaintStart assigns draw indices, and onPaintEnd releases cached nodes that were not reused.
 * Subclasses steer the weights, clip, node type and indexing through protected hooks.
 */
package app.gfx;

import app.gfx.primitives.Canvas;
import app.gfx.geom.Rect;
import app.gfx.model.Params;

import neat.util.PooledList;
import neat.fixed.math.Matrix;
import neat.fixed.geom.Transform;

public abstract class BlendedDrawable extends ViewComponent {
    /**
     * Applied as the X weight of each drawn layout or node through computeWeightA.
     */
    protected float weightA;

    protected float weightB;

    /**
     * Recorded nodes in draw order; only slots below nodeCount are live, and the list exists only
     * between allocate and releaseNodes.
     */
    private PooledList nodes = null;

    /**
     * Stores unused nodes for reuse
     */
    private PooledList cache = null;

    /**
     * Count of live nodes; addNode writes the next node at this slot and then increments it.
     */
    private int nodeCount;

    /**
     * Passed to Engine.allocateIndex at the start of the next layoutNodes pass, which stores the
     * first index it assigns here; -1 after allocate.
     */
    private int pendingIndex;

    /**
     * nodeCount, taken after the increment, when the first node with a non-null nodeRef was added;
     * -1 when there is none.
     */
    private int firstGroupIndex;

    /**
     * nodeCount when the first node with a null nodeRef was added after a group had started; -1
     * until then.
     */
    private int lastGroupIndex;

    /**
     * The model must be a Params; the weights are assigned directly, so this does not invalidate
     * the view the way setWeights does.
     */
    private void syncFromModel() {
        clearState();

        Params p = (Params) this.source;

        weightA = p.weightA;
        weightB = p.weightB;
    }

    private void clearState() {
    }

    public void setPrimary() {
        setWeights(1, 0);
    }

    /**
     * Splits the weight between the two values, e.g. f = 0.25 gives (0.25, 0.75).
     */
    public void setBlend(float f) {
        setWeights(f, 1 - f);
    }

    /**
     * For example, f = 0.5 gives (-0.5, 1).
     */
    public void setOffset(float f) {
        setWeights(-f, 1);
    }

    /**
     * For example, f = 0.5 gives (0.5, -1).
     */
    public void setMirror(float f) {
        setWeights(f, -1);
    }

    /**
     * Invalidates only when a value differs under exact float comparison, so repeating the current
     * weights does nothing, while a NaN weight counts as a change every time.
     */
    public void setWeights(float a, float b) {
        if (weightA != a || weightB != b) {
            weightA = a;
            weightB = b;
            invalidateAll();
        }
    }

    public float getWeightA() {
        return weightA;
    }

    public float getWeightB() {
        return weightB;
    }

    /**
     * All drawing goes through here; the matrix m is used only by the retained path.
     */
    protected final void paint(
            Object nodeRef,
            LayoutResult layout,
            Canvas canvas,
            Matrix m,
            float rotDegrees,
            float scaleX,
            float scaleY,
            int width,
            int height,
            Rect clipRect
    ) {
        if (Engine.isRetained()) {
            addNode(nodeRef, layout, canvas, m, rotDegrees, scaleX, scaleY, width, height, clipRect);
        }

        if (Engine.isImmediate()) {
            paintInternal(nodeRef, layout, canvas, rotDegrees, scaleX, scaleY, width, height, Engine.getClipLayout(), clipRect);
        }
    }

    /**
     * Any null argument, including the engine's clip layout, or the immediateDisabled switch skips
     * drawing. Rotation and scale stay set on the layout afterwards; only its weights are put
     * back.
     */
    private void paintInternal(
            Object nodeRef,
            LayoutResult layout,
            Canvas canvas,
            float rotDegrees,
            float scaleX,
            float scaleY,
            int width,
            int height,
            LayoutResult clipLayout,
            Rect clipRect
    ) {
        if (layout == null || canvas == null || clipLayout == null || clipRect == null) {
            return;
        }

        if (SceneView.immediateDisabled) {
            return;
        }

        layout.setRotation(rotDegrees);
        layout.setScale(scaleX, scaleY);

        float w = layout.getWeightX();
        float h = layout.getWeightY();

        // With a null nodeRef, the layout's own X weight is scaled by weight A (e.g. 2 × 0.5 = 1),
        // and the default computeWeightB returns 1 for Y; otherwise weight A replaces the X
        // weight.
        float weightX = (nodeRef == null) ? computeWeightA(nodeRef) * w : computeWeightA(nodeRef);
        float weightY = computeWeightB(nodeRef);

        layout.setWeights(weightX, weightY);

        layout.draw(canvas, clipLayout, clipRect);

        // Puts back the weights read above, so the change lasts only for this draw.
        layout.setWeights(w, h);
    }

    /**
     * Releases any earlier lists before it obtains fresh ones and resets the counters.
     */
    protected final void allocate() {
        releaseNodes();

        nodes = PooledList.obtain();
        cache = PooledList.obtain();

        nodeCount = 0;
        pendingIndex = -1;
        firstGroupIndex = -1;
        lastGroupIndex = -1;
    }

    /**
     * Calls onReset even when no lists exist; afterwards flushPending and layoutNodes return
     * early.
     */
    protected final void releaseNodes() {
        onReset();

        if (nodes != null) {
            nodes.releaseElements();
            nodes.release();
            nodes = null;
        }

        if (cache != null) {
            cache.releaseElements();
            cache.release();
            cache = null;
        }
    }

    /**
     * Without a cache, the live nodes are released instead of being kept. The group markers are
     * reset even when no nodes were recorded, and pendingIndex is kept for the next layoutNodes
     * pass.
     */
    private void flushPending() {
        if (nodes == null) {
            return;
        }

        if (nodeCount > 0) {
            onReset();

            if (cache != null) {
                for (int i = 0; i < nodeCount; ++i) {
                    cache.add(nodes.get(i));
                }

                nodes.clear();
            } else {
                nodes.releaseElements();
            }

            nodeCount = 0;
        }

        firstGroupIndex = -1;
        lastGroupIndex = -1;
    }

    /**
     * Drops the cached nodes that addNode did not take during this paint.
     */
    private void resetCache() {
        if (cache != null) {
            cache.releaseElements();
        }
    }

    /**
     * A null shape, canvas or clipRect, or the retainedDisabled switch, adds nothing. Otherwise
     * the node receives the shape's layout state, clip, canvas, transform, rotation, scale and
     * weights.
     */
    private void addNode(
            Object nodeRef,
            LayoutResult shape,
            Canvas canvas,
            Matrix m,
            float rotDegrees,
            float scaleX,
            float scaleY,
            int width,
            int height,
            Rect clipRect
    ) {
        if (shape == null || canvas == null || clipRect == null) {
            return;
        }

        if (SceneView.retainedDisabled) {
            return;
        }

        Node n = null;

        Engine engine = Engine.getInstance();

        // In simple mode the node popped from the cache is reused whatever its type.
        if (engine.isSimpleMode()) {
            if (cache != null) {
                if (!cache.isEmpty()) {
                    n = (Node) cache.pop();
                }
            }

            if (n == null) {
                n = Engine.newNode();
            }
        } else {
            // Otherwise the cache is searched for a node of the type chosen by the subclass; a
            // type of -1, or no match, falls back to the first cached node. For example, cached
            // types [2, 5] with nodeType 5 take index 1, and with nodeType 7 take index 0. Either
            // way the node is given the new type.
            int nodeType = selectType(nodeRef);

            if (cache != null) {
                int foundIndex = 0;

                if (nodeType != -1) {
                    foundIndex = -1;

                    for (int i = 0; i < cache.size(); ++i) {
                        Node test = (Node) cache.get(i);
                        if (test.getType() == nodeType) {
                            foundIndex = i;
                            break;
                        }
                    }

                    if (foundIndex < 0) {
                        foundIndex = 0;
                    }
                }

                // The emptiness check comes after the search because index 0 is valid only when
                // the cache holds a node.
                if (!cache.isEmpty()) {
                    n = (Node) cache.remove(foundIndex);
                }
            }

            if (n == null) {
                n = Engine.newNode();
            }

            n.setType(nodeType);
        }

        nodes.set(nodeCount, n);

        ++nodeCount;

        n.setLayer(shape);
        n.copyLayoutState(shape);
        n.setVisible(true);

        // A clip from the subclass that is not valid is treated as no clip.
        Rect clipStyle = selectClip(nodeRef);

        if (clipStyle != null) {
            if (!clipStyle.isValid()) {
                clipStyle = null;
            }
        }

        if (clipStyle == null) {
            n.clearClip();
        } else {
            n.setClip(clipStyle);
        }

        // The canvas is bound with a size only when both sizes are non-negative and no clip
        // applies; onPaintRect passes -1 sizes to avoid this.
        if (width >= 0 && height >= 0 && clipStyle == null) {
            n.bindCanvas(canvas, width, height);
        } else {
            n.setCanvas(canvas);
        }

        n.setTarget(canvas);

        // The clip's top-left corner is made relative to the engine's parent clip and then
        // multiplied by m when m is given; e.g. a clip at (30, 40) inside a parent at (10, 10)
        // gives a translation of (20, 30).
        Transform q = Transform.obtain();

        q.setTranslation(clipRect.left, clipRect.top);

        Rect parentClip = Engine.getParentClip();

        q.x.subtractInt(parentClip.left);
        q.y.subtractInt(parentClip.top);

        if (m != null) {
            q.multiply(m);
        }

        n.setTransform(q);

        q.release();

        n.setRotation(rotDegrees);
        n.setScale(scaleX, scaleY);

        float w = shape.getWeightX();
        shape.getWeightY();

        float weightX = (nodeRef == null) ? computeWeightA(nodeRef) * w : computeWeightA(nodeRef);
        float weightY = computeWeightB(nodeRef);

        n.setWeights(weightX, weightY);

        // The first node with a non-null nodeRef sets firstGroupIndex, and every such node is
        // reported to onNodeLaid; the first node with a null ref after that sets lastGroupIndex.
        // Both store nodeCount after the increment, one past the node's slot.
        if (nodeRef != null) {
            if (firstGroupIndex < 0) {
                firstGroupIndex = nodeCount;
            }

            onNodeLaid(nodeRef, n, nodeCount);
        } else if (lastGroupIndex < 0 && firstGroupIndex >= 0) {
            lastGroupIndex = nodeCount;
        }
    }

    /**
     * Walks the nodes from last to first. A fresh index is requested before the first node and
     * after any change, so consecutive nodes that keep the same index need no new allocation.
     */
    private void layoutNodes() {
        if (nodes == null) {
            return;
        }

        boolean dirtyInd = true;
        int ind = pendingIndex;
        pendingIndex = -1;

        onLayoutBegin();

        for (int i = nodeCount - 1; i >= 0; --i) {
            Node n = (Node) nodes.get(i);

            if (dirtyInd) {
                ind = Engine.allocateIndex(ind);
                dirtyInd = false;
            }

            int prevInd = ind;

            n.setIndex(ind);

            // pendingIndex was cleared above, so this keeps the first index assigned in this pass.
            if (pendingIndex < 0) {
                pendingIndex = ind;
            }

            ind = nextIndex(ind, n, i);

            if (ind != prevInd) {
                dirtyInd = true;
            }

            // At either group marker, the index steps by one and is reallocated for the next node
            // down.
            if (i == firstGroupIndex || i == lastGroupIndex) {
                ++ind;
                dirtyInd = true;
            }
        }

        onLayoutFinish();
    }

    /**
     * The default hooks give weight A to every node and weight B only to non-null refs (1
     * otherwise), no clip, type -1, and an unchanged index from nextIndex.
     */
    protected float computeWeightA(Object nodeRef) {
        return weightA;
    }

    protected float computeWeightB(Object nodeRef) {
        return (nodeRef == null) ? 1 : weightB;
    }

    protected Rect selectClip(Object nodeRef) {
        return null;
    }

    protected int selectType(Object nodeRef) {
        return -1;
    }

    protected void onReset() {
    }

    protected void onNodeLaid(Object nodeRef, Node n, int i) {
    }

    protected void onLayoutBegin() {
    }

    /**
     * Returning a different value makes layoutNodes allocate a new index for the next node.
     */
    protected int nextIndex(int currInd, Node n, int i) {
        return currInd;
    }

    protected void onLayoutFinish() {
    }

    /**
     * The weights are read from the model before the node lists are allocated.
     */
    @Override
    protected void onLayoutStart() {
        super.onLayoutStart();

        syncFromModel();

        allocate();
    }

    @Override
    protected void onLayoutEnd() {
        super.onLayoutEnd();

        releaseNodes();

        clearState();
    }

    @Override
    protected final void onPaintBegin() {
        if (Engine.isRetained()) {
            flushPending();
        }
    }

    @Override
    protected final void onPaintEnd() {
        if (Engine.isRetained()) {
            resetCache();
        }
    }

    @Override
    protected final void onPaintStart() {
        if (Engine.isRetained()) {
            layoutNodes();
        }
    }

    /**
     * Uses a temporary canvas clipped to paintRect, no matrix, zero rotation, unit scale and sizes
     * of -1.
     */
    protected void onPaintRect(Rect paintRect) {
        Canvas canvas = Canvas.obtain();
        canvas.setClip(paintRect);

        paint(this, Engine.getDefaultLayout(), canvas, null, 0, 1, 1, -1, -1, paintRect);

        canvas.release();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public abstract void recycle();
}
