/*
 * Manages one pooled scene view bound to a render manager. setDocument takes a scene description
 * and builds, in order: a layer set, a named item cache, projection values from its text layout
 * source, an ordered paint list, an effect set, an optional request node, the screen layout with
 * its dirty regions and draw buffer, and finally the document's components; clearDocument tears
 * these down. Each update runs a back pass (phase 1) that repaints regions added through
 * addDirtyRect into the root layer, then a front pass (phase 2) that tracks changed components in
 * two dirty regions, walking the paint list forward to update and backward to paint. During a
 * pass, components reach shared state through accessors that throw outside a pass, and through
 * nextIndex while indices are assigned; projection methods turn 3D points into screen positions
 * and compareEntries and compareZ give the paint order.
 */
package app.gfx;

import app.core.AbstractGame;
import app.draw.Dirty;
import app.draw.DrawBuffer;
import app.draw.EffectSet;
import app.draw.shadow.GroupBase;
import app.draw.Host;
import app.draw.gfx.Layout;
import app.gfx.geom.Rect;
import app.draw.ShadowList;
import app.gfx.model.ComponentSource;
import app.gfx.model.ItemSource;
import app.gfx.model.LayoutSource;
import app.gfx.model.Point;
import app.gfx.model.SceneConfig;
import app.gfx.model.SceneSource;
import app.gfx.model.TextSource;

import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.fixed.plane.Vec2;
import neat.fixed.geom.Transform;
import neat.fixed.space.Vec3;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.graphics.renderer.Renderer;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.ObjectMap;
import neat.util.PooledText;
import neat.util.TextBuilder;
import neat.util.TextUtil;
import neat.core.pool.PooledObject;

/**
 * Instances come from a static pool through obtain and go back through release. Most per-document
 * fields are pool objects obtained in an init method and released and nulled in the matching clear
 * method. Each init calls its clear first, so a second init does not leave an earlier set behind.
 */
public class SceneView implements Poolable {
    /**
     * Render manager given to obtain; layout lookups, layer creation and batching delegate to it,
     * and dispose reports back to it through verifyCommand.
     */
    private RenderManager source = null;
    private AbstractGame game = null;
    private boolean active;
    /**
     * Suffix built in initialize from the shared counter and appended to every generated component
     * name; it differs between views obtained while the counter has not wrapped past 99.
     */
    private PooledText cachedRef = null;

    /**
     * Sentinel name: passing it to createComponent asks for a generated name instead of an
     * explicit one.
     */
    public static final PooledText autoRef;
    /**
     * Shared by all instances; initialize moves it through 1 to 99 and then back to 1.
     */
    private static int idCounter = 1;

    private SceneSource document = null;

    /**
     * Nodes handed out by createHandle; each one is refreshed when the active flag changes and
     * updated after every update.
     */
    private PooledList layerSet = null;
    /**
     * Exists only while a document with back drawing enabled and a non-null node name is bound.
     */
    private Node requestNode = null;
    private PooledText currentRef = null;
    /**
     * Layout found for the document's node layer item; clearRequest releases it.
     */
    private LayoutResult hitResult = null;

    /**
     * Items in creation order; itemMap holds the same handles keyed by name, so acquireItem can
     * return an existing one.
     */
    private PooledList itemSet = null;
    private ObjectMap itemMap = null;

    /**
     * Components keyed by name, alongside componentSet in creation order; both exist only between
     * initComponents and clearComponents.
     */
    private ObjectMap componentMap = null;
    private PooledList componentSet = null;
    /**
     * Numeric part of the next generated name; restarts at 1 for each document.
     */
    private int nextRequestId = 0;
    private PooledList pendingItems = null;

    private static final PooledText sceneTag;
    public static final PooledText flagOne;
    public static final PooledText flagTwo;
    public static final PooledText flagThree;
    public static final PooledText flagFour;
    public static final PooledText flagFive;
    public static final PooledText flagSix;
    public static final PooledText emptyRef;

    private TextSource textSource = null;
    /**
     * Projection per unit of depth, with x and y taken from the text source origin.
     */
    private Vec3 layoutOrigin = null;
    /**
     * Starts as the origin's x and y. compareEntries reads its signs for direction and treats a
     * zero axis as carrying no order.
     */
    private Vec2 layoutRange = null;
    private Vec2 offsetRange = null;
    /**
     * Depth multiplier used by the default projection and by layoutSprite.
     */
    private FixedPoint spacing = null;
    /**
     * Scratch value that each resolvePosition and layoutSprite call overwrites.
     */
    private FixedPoint scale = null;
    /**
     * Work vector of layoutSprite; scratchRange2 is obtained and released alongside it.
     */
    private Vec2 scratchRange = null;
    private Vec2 scratchRange2 = null;
    /**
     * Paint list of components. Forward walks update and index them, backward walks gather dirty
     * regions and paint them.
     */
    private ShadowList shadows = null;
    private EffectSet effects = null;
    /**
     * Bits returned by the effect registration; clearPaint unregisters them together.
     */
    private long effectMask = 0L;
    /**
     * Set once flushPending has run for the current layout; initHits resets it.
     */
    private boolean outlinesBuilt = false;
    private PooledList outlines = null;
    /**
     * True only from the end of a successful layoutAll until the next clearLayout; dirty rect
     * intake and both passes do nothing while it is false.
     */
    private boolean ready = false;

    private SceneConfig config = null;
    private Rect viewRect = null;
    private Rect screenRect = null;
    private Rect paddedRect = null;
    /**
     * Back layer, created only when back drawing is enabled; phase 1 draws into it.
     */
    private LayoutResult rootLayer = null;
    private DrawBuffer drawBuffer = null;
    /**
     * 0 when idle, 1 during the back pass, 2 during the front pass; isBusy and every in-pass
     * accessor read it.
     */
    private int phase = 0;
    private boolean inPhase2 = false;
    private boolean inPhase1 = false;
    /**
     * Area the current pass may draw in. The view owns it and resetPhase releases it.
     */
    private Rect pendingRect = null;
    private LayoutResult activeLayer = null;
    /**
     * Collects rects from addDirtyRect until the next back pass paints and clears them.
     */
    private Dirty dirtyMain = null;
    /**
     * Last index handed out by nextIndex. It is -1 outside the index walk of commitPhase, and
     * nextIndex throws while it is -1.
     */
    private int cursor = 0;
    /**
     * Front pass regions. This one and dirtySecondary exist only when front and back drawing are
     * both enabled.
     */
    private Dirty dirtyPrimary = null;
    private Dirty dirtySecondary = null;
    private PooledList tempSet = null;
    /**
     * Index settings copied from the document. baseIndex starts each index walk, range bounds how
     * far nextIndex may jump ahead, and step is the jump used when a request goes beyond that.
     */
    private int baseIndex = 0;
    private int step = 0;
    private int range = 0;

    public static final PooledText filterRef;
    public static int count = 0;
    /**
     * Gate for skipBack and skipFront: while it is false, every component and every pass is
     * processed.
     */
    public static boolean filterEnabled = false;
    public static boolean skipBack = false;
    public static boolean skipFront = false;
    public static boolean paused = false;
    public static boolean shown = false;
    public static boolean locked = false;
    public static boolean frozen = false;
    public static boolean busy = false;
    public static boolean pinned = false;
    public static boolean hidden = false;
    public static boolean snapped = false;
    public static boolean muted = false;

    private static ObjectPool viewPool;
    public static boolean immediateDisabled = false, retainedDisabled = false;

    /**
     * Called by obtain. It caches the source's context, which getGame, isAccelerated,
     * pickCandidate and layoutAll read for the renderer.
     */
    private void bindSource(RenderManager source) {
        this.source = source;
        this.game = source.getContext();
        return;
    }

    protected final AbstractGame getGame() {
        return this.game;
    }

    /**
     * Only a real change triggers refreshState; a repeated call with the same value does nothing.
     */
    public void setActive(boolean active) {
        if (this.active == active)
            return;
        this.active = active;
        refreshState();
        return;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Pushes the active flag out: the request node's enabled state is recomputed, then every layer
     * host and every component is refreshed.
     */
    private void refreshState() {
        refreshRequestNode();
        notifyBeforeLayout();
        paintAll();
        return;
    }

    public void start() {
        update();
        return;
    }

    /**
     * One frame: the back pass, then the front pass, then each layer host's update. Both passes
     * return early unless a layout is ready.
     */
    public void update() {
        handleMeasure();
        handleLayout();
        notifyAfterLayout();
        return;
    }

    public boolean isAccelerated() {
        return this.game.getRenderer().isAccelerated();
    }

    /**
     * A null item is ignored. A value that is not a scene description throws before anything
     * changes, and the item is detached only after the document is bound.
     */
    public void fetchItem(PooledObject item) {
        if (item == null)
            return;
        PooledObject value = item.getValue();
        if (!(value instanceof SceneSource))
            throw new RuntimeException(texts[24] + item);
        setDocument((SceneSource)value);
        item.detach();
        return;
    }

    /**
     * Order matters here. The paint list from initCache must exist before initComponents creates
     * components, since addPaintEntry throws without it. layoutAll runs while no component list
     * exists, so its rebuildComponents call does nothing. A null document leaves the view cleared.
     */
    public void setDocument(SceneSource document) {
        clearDocument();
        if (document == null)
            return;
        this.document = document;
        onDocumentBound();
        initLayerSet();
        initItemsCache();
        applyDocument(document.layout);
        initCache();
        initPaint();
        beginRequest(document.nodeName, document.nodeLayer);
        layoutAll();
        initComponents();
        return;
    }

    /**
     * Runs roughly in reverse of setDocument, components first while the paint list, layout and
     * layers still exist. Each clear step accepts fields that are already null, so a second call
     * only repeats empty checks; the document itself is released last.
     */
    public void clearDocument() {
        clearComponents();
        clearLayout();
        clearRequest();
        clearPaint();
        clearCache();
        clearLayoutObjects();
        clearItems();
        clearLayerSet();
        onDocumentUnbound();
        if (this.document != null) {
            this.document.release();
            this.document = null;
        }
        return;
    }

    private void onDocumentBound() {
        onDocumentUnbound();
        return;
    }

    private void onDocumentUnbound() {
        return;
    }

    /**
     * For a non-null item, answers with the result of the source's acquire call; null gives false.
     */
    public boolean containsItem(PooledObject item) {
        if (item == null)
            return false;
        return this.source.acquire(item);
    }

    public RenderManager getSource() {
        return this.source;
    }

    public LayoutResult lookupLayout(PooledObject item) {
        if (item == null)
            return null;
        return this.source.findJob(item);
    }

    public LayoutResult findLayoutAt(Point point) {
        if (point == null)
            return null;
        return this.source.buildJob(point);
    }

    /**
     * Creates a layer of the given size through the source; layoutAll uses it for the own layer
     * and the root layer, both with flipped true.
     */
    public LayoutResult getLayoutAt(int width, int height, boolean flipped) {
        return this.source.createJobAt(width, height, flipped);
    }

    public void enableBatching() {
        this.source.enableBatching();
    }

    public void flushBatch() {
        this.source.flushBatch();
    }

    /**
     * The layer set is replaced for each document; handles from an earlier set are not carried
     * over.
     */
    private void initLayerSet() {
        clearLayerSet();
        this.layerSet = PooledList.obtain();
        return;
    }

    private void clearLayerSet() {
        if (this.layerSet != null) {
            this.layerSet.clear();
            this.layerSet.release();
            this.layerSet = null;
        }
        return;
    }

    /**
     * Depends on a bound document: layerSet is null outside initLayerSet and clearLayerSet, and
     * add then throws a NullPointerException.
     */
    public Node createHandle() {
        Node node = Node.obtain(this);
        this.layerSet.add(node);
        return node;
    }

    /**
     * Removes the layer from the set. A null layer, or one not in the set, throws, so each layer
     * can be removed only once.
     */
    void verifyLayer(LayerHost layer) {
        if (layer == null)
            throw new RuntimeException(texts[18]);
        if (!this.layerSet.remove(layer))
            throw new RuntimeException(texts[19] + layer);
        return;
    }

    /**
     * Calls refresh on every layer host; the loop body is empty because the call sits in the for
     * update clause. The pooled iterator is released afterwards.
     */
    private void notifyBeforeLayout() {
        if (this.layerSet == null) return;
        PooledIterator iter = this.layerSet.iterator();
        for (; iter.hasNext(); ((LayerHost)iter.next()).refresh())
            ;
        iter.release();
        return;
    }

    private void notifyAfterLayout() {
        if (this.layerSet == null) return;
        PooledIterator iter = this.layerSet.iterator();
        for (; iter.hasNext(); ((LayerHost)iter.next()).update())
            ;
        iter.release();
        return;
    }

    /**
     * The name is kept even when back drawing is off, so getCurrentRef still answers, but the node
     * needs back drawing. When an item is given and resolves to a layout, that layout becomes the
     * node's first layer and bounds layer; clearRequest releases it later.
     */
    private void beginRequest(PooledText ref, PooledObject item) {
        clearRequest();
        if (ref == null)
            return;
        this.currentRef = ref.copy();
        if (!this.document.backEnabled)
            return;
        this.requestNode = createHandle();
        this.requestNode.setName(this.currentRef);
        this.requestNode.setEnabled(isActive());
        if (item != null) {
            this.hitResult = lookupLayout(item);
            if (this.hitResult != null) {
                this.requestNode.setLayer(this.hitResult);
                this.requestNode.setBoundsLayer(this.hitResult);
            }
        }
        return;
    }

    private void clearRequest() {
        if (this.requestNode != null) {
            this.requestNode.release();
            this.requestNode = null;
        }
        if (this.currentRef != null) {
            this.currentRef.release();
            this.currentRef = null;
        }
        if (this.hitResult != null) {
            this.hitResult.release();
            this.hitResult = null;
        }
        return;
    }

    /**
     * Called after a completed back pass with the root layer and the screen rect. It places the
     * node at the rect's top left corner and reruns refreshRequestNode, so a node that had no
     * layer can now be enabled.
     */
    private void finishRequest(LayoutResult layout, Rect rect) {
        if (this.requestNode == null)
            return;
        this.requestNode.setLayer(layout);
        this.requestNode.setBoundsLayer(layout);
        this.requestNode.setPosition(rect.left, rect.top);
        this.requestNode.update();
        refreshRequestNode();
        return;
    }

    /**
     * Drops the bounds layer and disables the node while the layout is cleared; the node's layer
     * is not reset here.
     */
    private void hideRequestNode() {
        if (this.requestNode != null) {
            this.requestNode.getLayer();
            this.requestNode.clearBoundsLayer();
            this.requestNode.setEnabled(false);
        }
        return;
    }

    /**
     * The node is enabled only if the view is active and the node has a layer. It is set to the
     * opposite value first and then to the target, so it ends in the target state after passing
     * through the other one.
     */
    private void refreshRequestNode() {
        if (this.requestNode != null) {
            boolean enabled = isActive();
            if (this.requestNode.getLayer() == null)
                enabled = false;
            this.requestNode.setEnabled(!enabled);
            this.requestNode.setEnabled(enabled);
        }
        return;
    }

    public PooledText getCurrentRef() {
        return this.currentRef;
    }

    private void initItemsCache() {
        clearItems();
        this.itemSet = PooledList.obtain();
        this.itemMap = ObjectMap.obtain();
        return;
    }

    /**
     * Null-safe, so it serves both before a new cache is made and at teardown.
     */
    private void clearItems() {
        if (this.itemSet != null) {
            this.itemSet.clear();
            this.itemSet.release();
            this.itemSet = null;
        }
        if (this.itemMap != null) {
            this.itemMap.clear();
            this.itemMap.release();
            this.itemMap = null;
        }
        return;
    }

    /**
     * Items are unique by name. The item is detached first; if the name is already cached, the new
     * source is released and the cached handle returned. Otherwise a handle is registered in both
     * collections, with the map keyed by name.copy(). A null item or value gives null, and a value
     * of the wrong type throws.
     */
    public SceneItem acquireItem(PooledObject item) {
        if (item == null)
            return null;
        PooledObject value = item.getValue();
        if (value == null)
            return null;
        if (!(value instanceof ItemSource))
            throw new RuntimeException(texts[21] + item);
        ItemSource source = (ItemSource)value;
        item.detach();
        PooledText ref = source.getName();
        SceneItem existing = (SceneItem)this.itemMap.get(ref);
        if (existing != null) {
            source.release();
            return existing;
        }
        SceneItem handle = SceneItem.obtain(this);
        this.itemSet.add(handle);
        this.itemMap.put(ref.copy(), handle);
        handle.setName(ref);
        handle.setSource(source);
        return handle;
    }

    /**
     * Throws a NullPointerException when no document is bound, since the map is then null.
     */
    public SceneItem getItem(PooledText ref) {
        return (SceneItem)this.itemMap.get(ref);
    }

    /**
     * A null item, or one not in the list, throws before the map is touched; the map entry is then
     * removed by the item's name.
     */
    void removeItem(SceneItem item) {
        if (item == null)
            throw new RuntimeException(texts[8]);
        if (!this.itemSet.remove(item))
            throw new RuntimeException(texts[7] + item);
        this.itemMap.remove(item.getName());
        return;
    }

    /**
     * Every document component gets a generated name, numbered from 1 in document order. A
     * component that cannot be created throws, and the ones created before it stay registered.
     */
    private void initComponents() {
        clearComponents();
        this.componentMap = ObjectMap.obtain();
        this.componentSet = PooledList.obtain();
        this.nextRequestId = 1;
        if (this.document.components == null)
            return;
        PooledIterator iter = this.document.components.iterator();
        for (PooledObject item = null; iter.hasNext(); item = null) {
            item = (PooledObject)iter.next();
            if (createDefaultComponent(item) == null)
                throw new RuntimeException(texts[17] + item);
        }
        iter.release();
        return;
    }

    /**
     * The map's values are cleared only together with the component list, before the map itself is
     * cleared and released.
     */
    private void clearComponents() {
        if (this.componentSet != null) {
            this.componentSet.clear();
            this.componentSet.release();
            this.componentSet = null;
            if (this.componentMap != null)
                this.componentMap.clearValues();
        }
        if (this.componentMap != null) {
            this.componentMap.clear();
            this.componentMap.release();
            this.componentMap = null;
        }
        return;
    }

    /**
     * Builds scene tag, then counter, then view suffix. With nextRequestId at 3, the result is the
     * tag followed by 3 and cachedRef, and the counter moves to 4.
     */
    public PooledText newRequestRef() {
        TextBuilder builder = TextBuilder.obtain();
        builder.append(sceneTag);
        builder.appendInt(this.nextRequestId++);
        builder.append(this.cachedRef);
        return builder.build();
    }

    private void releaseRef(PooledText ref) {
        if (ref == null)
            throw new RuntimeException(texts[16]);
        ref.release();
        return;
    }

    /**
     * Returns null before initComponents has made the lists, for a null item, or for an item with
     * no value; a value of the wrong type throws.
     */
    public ViewComponent createComponent(PooledObject item, PooledText ref) {
        if (this.componentSet == null)
            return null;
        if (item == null)
            return null;
        PooledObject value = item.getValue();
        if (value == null)
            return null;
        if (!(value instanceof ComponentSource))
            throw new RuntimeException(texts[5] + item);
        ComponentSource source = (ComponentSource)value;
        // newRef keeps the caller's argument, so the check at the end still sees the sentinel
        // after ref has been replaced by the generated name.
        PooledText newRef = ref;
        if (autoRef.equals(newRef))
            ref = newRequestRef();
        else {
            if (ref == null)
                ref = source.getName();
            // An explicit name starting with a non-empty scene tag throws, because that prefix
            // marks generated names. An existing component with the same explicit name is returned
            // instead of a second one.
            if (sceneTag.length() > 0 && ref.startsWith(sceneTag))
                throw new RuntimeException(texts[4] + sceneTag + texts[2] + ref);
            ViewComponent old = getComponent(ref);
            if (old != null)
                return old;
        }
        // The source creates the handle, which is registered under ref.copy() and only then
        // checked. The check throws when the document does not allow the handle's front or back
        // kind.
        ViewComponent handle = source.create(this);
        this.componentSet.add(handle);
        this.componentMap.put(ref.copy(), handle);
        handle.setName(ref);
        handle.setSource(source);

        if (handle.isFront()) {
            if (this.document.frontEnabled == false)
                throw new RuntimeException(texts[1] + item);
        } else if (this.document.backEnabled == false)
            throw new RuntimeException(texts[3] + item);
        // The generated text is released here; the map key is the copy made above.
        if (autoRef.equals(newRef))
            ref.release();
        return handle;
    }

    public ViewComponent createDefaultComponent(PooledObject item) {
        return createComponent(item, autoRef);
    }

    /**
     * A null name throws, even when no component list exists.
     */
    public ViewComponent getComponent(PooledText ref) {
        if (ref == null)
            throw new RuntimeException(texts[13]);
        if (this.componentSet == null)
            return null;
        return (ViewComponent)this.componentMap.get(ref);
    }

    /**
     * Checks that the map entry under the component's name is this very component and that the
     * list held it, and throws otherwise. The name copy taken first serves as the map key and is
     * released at the end on both branches.
     */
    final void removeComponent(ViewComponent component) {
        if (this.componentSet == null)
            return;
        if (component == null)
            throw new RuntimeException(texts[23]);
        PooledText ref = component.getName().copy();
        if ((ViewComponent)this.componentMap.get(ref) != component)
            throw new RuntimeException(texts[22] + component);
        if (this.componentSet.remove(component) == false)
            throw new RuntimeException(texts[22] + component);
        this.componentMap.remove(ref);
        if (ref.startsWith(sceneTag))
            releaseRef(ref);
        else
            ref.release();
        return;
    }

    /**
     * Calls prepare on every component after a new layout.
     */
    private void rebuildComponents() {
        if (this.componentSet == null)
            return;
        PooledIterator iter = this.componentSet.iterator();
        for (; iter.hasNext(); ((ViewComponent)iter.next()).prepare())
            ;
        iter.release();
        return;
    }

    /**
     * Phase 2 looks only at front components, phase 1 only at back components, and any other value
     * at all of them. It answers true at the first pending one, and the iterator is released on
     * both the early and the normal exit.
     */
    private boolean hasActiveEntries(int phase) {
        if (this.componentSet == null)
            return false;
        PooledIterator iter = this.componentSet.iterator();
        for (; iter.hasNext(); ) {
            ViewComponent component = (ViewComponent)iter.next();
            if (phase == 2) {
                if (component.isFront() == false)
                    continue;
            } else if (phase == 1) {
                if (component.isFront() != false)
                    continue;
            }
            if (component.isPending()) {
                iter.release();
                return true;
            }
        }
        iter.release();
        return false;
    }

    private void paintAll() {
        if (this.componentSet == null) return;
        PooledIterator iter = this.componentSet.iterator();
        for (; iter.hasNext(); ((ViewComponent)iter.next()).refresh())
            ;
        iter.release();
        return;
    }

    /**
     * Only a text layout source is accepted: another kind of layout source throws, as does a value
     * that is no layout source at all. A null item leaves textSource null, and the projection
     * methods then copy x and y as given.
     */
    private void applyDocument(PooledObject item) {
        clearLayoutObjects();
        if (item == null)
            return;
        PooledObject source = item.getValue();
        if (!(source instanceof LayoutSource))
            throw new RuntimeException(texts[25] + item);
        if (source instanceof TextSource) {
            this.textSource = (TextSource)source;
            this.layoutOrigin = Vec3.obtain();
            // Origin parts that the source leaves null are not set here.
            if (this.textSource.originX != null)
                this.layoutOrigin.x.set(this.textSource.originX);
            if (this.textSource.originY != null)
                this.layoutOrigin.y.set(this.textSource.originY);
            this.layoutOrigin.z.set(1L);
            this.layoutRange = Vec2.obtain();
            this.layoutRange.x.set(this.layoutOrigin.x);
            this.layoutRange.y.set(this.layoutOrigin.y);
            this.spacing = FixedPoint.obtain();
            if (this.textSource.spacing != null)
                this.spacing.set(this.textSource.spacing);
            this.offsetRange = Vec2.obtain();
            if (this.textSource.offsetX != null)
                this.offsetRange.x.set(this.textSource.offsetX);
            if (this.textSource.offsetY != null)
                this.offsetRange.y.set(this.textSource.offsetY);
            // Scratch objects are made once per document and reused on every projection call
            // instead of being obtained each time.
            this.scale = FixedPoint.obtain();
            this.scratchRange = Vec2.obtain();
            this.scratchRange2 = Vec2.obtain();
        } else {
            throw new RuntimeException(texts[26] + source);
        }
        return;
    }

    /**
     * Releases the text source together with every value derived from it.
     */
    private void clearLayoutObjects() {
        if (this.textSource != null) {
            this.textSource.release();
            this.textSource = null;
        }
        if (this.layoutOrigin != null) {
            this.layoutOrigin.release();
            this.layoutOrigin = null;
        }
        if (this.layoutRange != null) {
            this.layoutRange.release();
            this.layoutRange = null;
        }
        if (this.spacing != null) {
            this.spacing.release();
            this.spacing = null;
        }
        if (this.offsetRange != null) {
            this.offsetRange.release();
            this.offsetRange = null;
        }
        if (this.scale != null) {
            this.scale.release();
            this.scale = null;
        }
        if (this.scratchRange != null) {
            this.scratchRange.release();
            this.scratchRange = null;
        }
        if (this.scratchRange2 != null) {
            this.scratchRange2.release();
            this.scratchRange2 = null;
        }
        return;
    }

    /**
     * Projects a 3D point. With a text layout and absolute false, x = origin.x * (z * scale) +
     * point.x + offset.x, and likewise for y. For origin (2, 1), z 3, scale 0.5, point (10, 4) and
     * offset (0, 0), the factor is 1.5 and the result (13, 5.5). Otherwise x and y are copied. The
     * result comes from the pool and the caller releases it.
     */
    public Vec2 resolvePosition(Vec3 point, FixedValue scale, boolean absolute) {
        if (point == null || scale == null)
            throw new RuntimeException(texts[6] + point + texts[31] + scale);
        Vec2 output = Vec2.obtain();
        if (this.textSource != null && !absolute) {
            this.scale.set(point.getZ()).multiply(scale);
            output.x.setProduct(this.layoutOrigin.x, this.scale).add(point.getX());
            output.y.setProduct(this.layoutOrigin.y, this.scale).add(point.getY());
            output.add(this.offsetRange);
        } else {
            output.x.set(point.getX());
            output.y.set(point.getY());
        }
        return output;
    }

    /**
     * Projects with spacing as the scale. The other path passes a pooled zero because
     * resolvePosition throws on a null scale, and releases it right after.
     */
    public Vec2 resolveDefaultPosition(Vec3 point, boolean absolute) {
        Vec2 output = null;
        if (this.textSource != null && !absolute)
            output = resolvePosition(point, this.spacing, false);
        else {
            FixedPoint zero = FixedPoint.obtain();
            zero.set(0L);
            output = resolvePosition(point, zero, true);
            zero.release();
        }
        return output;
    }

    public void layoutSprite(Rect rect, FixedValue scale, Vec3 point, boolean absolute) {
        layoutSprite(rect, scale, point, null, absolute);
        return;
    }

    /**
     * Same projection as resolvePosition, except the factor is (scale + z) * spacing, with a null
     * scale or point counting as 0. For scale 1, z 1, spacing 2, origin (2, 1) and point (10, 4),
     * the factor is 4 and the position (18, 8). The optional transform is applied, round is called
     * on both coordinates, they become the rect's position, and the transform is reverted on the
     * vector.
     */
    public void layoutSprite(Rect rect, FixedValue scale, Vec3 point, Transform offset, boolean absolute) {
        if (rect == null)
            throw new RuntimeException(texts[6] + rect);
        if (this.textSource != null && !absolute) {
            this.scratchRange.set(0L, 0L);

            if (point != null) {
                this.scratchRange.x.add(point.getX());
                this.scratchRange.y.add(point.getY());
            }

            if (scale != null)
                this.scale.set(scale);
            else
                this.scale.set(0L);

            if (point != null)
                this.scale.add(point.getZ());

            this.scale.multiply(this.spacing);

            this.scratchRange.x.addProduct(this.layoutOrigin.x, this.scale);
            this.scratchRange.y.addProduct(this.layoutOrigin.y, this.scale);
            this.scratchRange.add(this.offsetRange);

            if (offset != null)
                offset.apply(this.scratchRange);

            this.scratchRange.x.round();
            int left = (int)this.scratchRange.x.toLong();
            this.scratchRange.y.round();
            rect.setPosition(left, (int)this.scratchRange.y.toLong());

            if (offset != null)
                offset.revert(this.scratchRange);
        } else {
            // the scratch vector comes with a layout; without one, a vector of its own
            Vec2 at = Vec2.obtain();
            // Without a layout, only the point's x and y and the optional transform decide the
            // position.
            at.set(0L, 0L);

            if (point != null) {
                at.x.add(point.getX());
                at.y.add(point.getY());
            }

            if (offset != null)
                offset.apply(at);

            at.x.round();
            int left = (int)at.x.toLong();
            at.y.round();
            rect.setPosition(left, (int)at.y.toLong());

            if (offset != null)
                offset.revert(at);
            at.release();
        }
        return;
    }

    /**
     * Orders two layout boxes for painting as -1, 0 or 1. With no text layout everything ties, and
     * an invalid box throws.
     */
    public int compareEntries(Layout left, Layout right) {
        if (this.textSource == null)
            return 0;
        if (left.isValid() == false || right.isValid() == false)
            throw new RuntimeException(texts[10] + left + texts[9] + right);

        // Horizontal ordering
        int hOrder;
        // Each axis gets 1 when the right box lies wholly past the left on that axis, -1 when
        // wholly before it, 0 when they overlap, and 2 when the range has no extent on that axis.
        if (this.layoutRange.x.isZero()) {
            hOrder = 2;
        } else if (right.min.x.greaterThan(left.max.x)) {
            hOrder = 1;
        } else if (right.max.x.lessThan(left.min.x)) {
            hOrder = -1;
        } else {
            hOrder = 0;
        }

        // Vertical ordering
        int vOrder;
        if (this.layoutRange.y.isZero()) {
            vOrder = 2;
        } else if (right.min.y.greaterThan(left.max.y)) {
            vOrder = 1;
        } else if (right.max.y.lessThan(left.min.y)) {
            vOrder = -1;
        } else {
            vOrder = 0;
        }

        // Boxes apart in depth are ordered by depth alone
        if (right.min.z.greaterThan(left.max.z)) {
            return -1;
        } else if (right.max.z.lessThan(left.min.z)) {
            return 1;
        }

        // Neither axis carries a direction
        if (hOrder + vOrder == 4)
            return 0;

        // Overlapping on both axes: compare the far depth
        if (hOrder == 0 && vOrder == 0) {
            // When the boxes overlap on both axes, the right box paints first (-1) if it reaches
            // at least as far in depth as the left.
            if (right.max.z.greaterOrEqual(left.max.z))
                return -1;
            else
                return 1;
        }

        // An axis without direction does not decide
        if (hOrder == 2)
            hOrder = 0;
        if (vOrder == 2)
            vOrder = 0;

        // The horizontal axis takes precedence
        if (hOrder != 0) {
            // Worked case: range x 2, left box x from 0 to 10, right box x from 15 to 20, depths
            // overlapping. hOrder is 1 and the direction 1, so the result is 1; with range x -2 it
            // is -1. With one axis undirected and the other overlapping, the result is 0.
            int direction = this.layoutRange.x.isNegative() ? -1 : 1;
            return hOrder * direction;
        } else {
            int direction = this.layoutRange.y.isNegative() ? -1 : 1;
            return vOrder * direction;
        }
    }

    private void initCache() {
        clearCache();
        this.shadows = ShadowList.obtain();
        return;
    }

    private void clearCache() {
        if (this.shadows != null) {
            this.shadows.release();
            this.shadows = null;
        }
        return;
    }

    /**
     * Only components that are also GroupBase may join. The value returned by inserting under the
     * component's name is stored as its shadow, and the call throws when no paint list exists.
     */
    final void addPaintEntry(ViewComponent entry) {
        if (entry == null || this.shadows == null)
            throw new RuntimeException(texts[12] + entry);
        if (!(entry instanceof GroupBase))
            throw new RuntimeException(texts[15] + entry);
        entry.setShadow(this.shadows.insert(entry.getName(), entry));
        return;
    }

    /**
     * Only clears the component's shadow; the paint list itself is not searched here.
     */
    final void releaseEntry(ViewComponent entry) {
        if (entry == null || this.shadows == null)
            throw new RuntimeException(texts[12] + entry);
        entry.clearShadow();
        return;
    }

    /**
     * Depth breaks a tie only when the layer masks share a bit. Masks 1 and 2 stay tied at 0;
     * masks 3 and 2 compare depths, so depths 4 and 7 give -1.
     */
    public int compareZ(ViewComponent a, ViewComponent b) {
        int order = compareEntries(a.getLayout(), b.getLayout());
        if (order != 0)
            return order;
        if ((a.getLayerMask() & b.getLayerMask()) != 0) {
            int depthA = a.getDepth();
            int depthB = b.getDepth();
            if (depthA < depthB)
                return -1;
            if (depthA > depthB)
                return 1;
        }
        return 0;
    }

    /**
     * Chooses the value whose comma-separated key fits best. Tokens set bits in flagsA, tested
     * against limit, and in flagsB, tested against the renderer mask: 4 for accelerated, 2 for
     * enhanced, 1 otherwise. A key passes if either side shares a bit, and it scores one point for
     * each side that is neither 0 nor its all-bits value, 3 or 7. Returns null for a null map or
     * when no key passes.
     */
    public PooledObject pickCandidate(ObjectMap candidates, int limit) {
        if (candidates == null)
            return null;
        Renderer renderer = this.game.getRenderer();
        int matchMask = 0;
        if (renderer.isAccelerated())
            matchMask = 4;
        else if (this.game.isEnhanced())
            matchMask = 2;
        else
            matchMask = 1;

        PooledObject best = null;
        int bestScore = 0;
        PooledIterator keys = candidates.iterator();
        while (keys.hasNext()) {
            PooledText key = (PooledText)keys.next();
            PooledObject value = (PooledObject) candidates.get(key);

            // Parse comma-separated flags
            PooledList parts = TextUtil.split(key, ',');
            if (parts == null)
                continue;
            int flagsA = 0;
            int flagsB = 0;
            PooledIterator iter = parts.iterator();
            for (PooledText flag = null; iter.hasNext(); ) {
                flag = (PooledText)iter.next();
                // Flags match by containment, so a token holding a flag's text anywhere counts.
                if (flag.indexOf(flagOne) >= 0)
                    flagsA |= 1;
                if (flag.indexOf(flagTwo) >= 0)
                    flagsA |= 2;
                // flagSix fills every bit on both sides, so such a key passes any limit or mask
                // but scores nothing.
                if (flag.indexOf(flagSix) >= 0)
                    flagsA |= 3;
                if (flag.indexOf(flagThree) >= 0)
                    flagsB |= 1;
                if (flag.indexOf(flagFive) >= 0)
                    flagsB |= 2;
                if (flag.indexOf(flagFour) >= 0)
                    flagsB |= 4;
                if (flag.indexOf(flagSix) >= 0)
                    flagsB |= 7;
            }
            iter.release();
            parts.clear();
            parts.release();

            // Skip entries that match neither the limit nor the renderer mask
            if ((flagsA & limit) == 0 && (flagsB & matchMask) == 0)
                continue;

            // For a key whose tokens contain only flagOne's and flagFour's texts, flagsA is 1 and
            // flagsB is 4. On an accelerated renderer with limit 0, it passes through flagsB and
            // scores 2, which ends the search.
            int score = 0;
            if (flagsA != 3 && flagsA != 0)
                score += 1;
            if (flagsB != 7 && flagsB != 0)
                score += 1;
            // The first passing key is taken; a later one replaces it only with a strictly higher
            // score.
            if (best == null || bestScore < score) {
                best = value;
                bestScore = score;
                if (bestScore >= 2)
                    break;
            }
        }
        keys.release();
        return best;
    }

    /**
     * The mask starts at zero so that only bits from this view's own registration are unregistered
     * later.
     */
    private void initPaint() {
        clearPaint();
        this.effects = EffectSet.obtain();
        this.effectMask = 0L;
        this.effectMask |= this.effects.register(emptyRef);
        return;
    }

    /**
     * Unregisters the mask before the effect set is released, and only when some bits were
     * recorded.
     */
    private void clearPaint() {
        if (this.effectMask != 0L) {
            if (this.effects != null)
                this.effects.unregister(this.effectMask);
            this.effectMask = 0L;
        }
        if (this.effects != null) {
            this.effects.release();
            this.effects = null;
        }
        return;
    }

    private void initHits() {
        clearHits();
        this.outlinesBuilt = false;
        this.outlines = PooledList.obtain();
        return;
    }

    private void clearHits() {
        if (this.outlines != null) {
            this.outlines.clear();
            this.outlines.release();
            this.outlines = null;
        }
        return;
    }

    /**
     * Runs once per layout, from the first runPhase that finds the view ready. The draw buffer is
     * reset and fed the bounds of each back component that has bounds; the dirty regions are
     * committed; then every component commits its bounds. The next node is read before the entry
     * is used.
     */
    private void flushPending() {
        if (this.outlinesBuilt == false) {
            this.outlinesBuilt = true;
            this.drawBuffer.reset();
            Host node = this.shadows.first();
            for (; node != null; ) {
                ViewComponent entry = (ViewComponent)node.getValue();
                node = node.next();
                if (entry.isFront())
                    continue;
                Rect rect = entry.getBounds();
                if (rect == null)
                    continue;
                this.drawBuffer.addRect(rect);
            }
            commitLayers();
            node = this.shadows.first();
            for (; node != null; ) {
                ViewComponent entry = (ViewComponent)node.getValue();
                node = node.next();
                entry.commitBounds();
            }
        }
        return;
    }

    private void finishPending() {
        Rect result = null;
        Host node = this.shadows.first();
        for (; node != null; ) {
            ViewComponent entry = (ViewComponent)node.getValue();
            node = node.next();
            if (filterEnabled != false && passesFilter(entry) == false) {
            }
        }
        if (result != null) {
            result.release();
            result = null;
        }
        return;
    }

    /**
     * Builds the screen layout for the current document. Without configs it stops with ready still
     * false, and a configs map with no fitting candidate throws.
     */
    private void layoutAll() {
        clearLayout();
        if (this.document == null)
            return;
        if (this.document.configs == null)
            return;
        // With limit 0, the flagsA side never matches, so only the renderer bits of each key
        // decide.
        this.config = (SceneConfig)pickCandidate(this.document.configs, 0);
        if (this.config == null)
            throw new RuntimeException(texts[29]);
        Renderer renderer = this.game.getRenderer();
        int width = renderer.getWidth();
        int height = renderer.getHeight();
        this.screenRect = Rect.obtain();
        this.screenRect.set(0, 0, width, height);
        // An invalid bounds rect, or bounds whose intersection with the screen is not valid,
        // throws.
        if (this.config.bounds != null) {
            Rect rect = this.config.bounds.copy();
            if (rect.isValid() == false)
                throw new RuntimeException(texts[30]);
            this.screenRect.intersect(rect);
            if (this.screenRect.isValid() == false)
                throw new RuntimeException(texts[30]);
            rect.release();
        }
        this.paddedRect = Rect.obtain();
        this.paddedRect.set(0, 32, width, height);
        this.viewRect = Rect.obtain();
        // The view rect starts as the screen rect and is offset by the screen rect's own left and
        // top; insetX and insetY are its width and height.
        this.viewRect.set(this.screenRect);
        this.viewRect.offset(this.screenRect.left, this.screenRect.top);
        int insetX = this.viewRect.right - this.viewRect.left;
        int insetY = this.viewRect.bottom - this.viewRect.top;
        // Exactly one of ownLayer and sharedLayer must be set. The own layer is created hidden as
        // the active layer, and the next resetPhase, back pass or clearLayout releases it.
        if (this.config.ownLayer) {
            if (this.config.sharedLayer)
                throw new RuntimeException(texts[27]);
            this.activeLayer = getLayoutAt(insetX, insetY, true);
            this.activeLayer.setVisible(false);
        } else {
            if (this.config.sharedLayer == false)
                throw new RuntimeException(texts[28]);
        }
        this.drawBuffer = DrawBuffer.obtain();
        this.drawBuffer.setSize(width, height);
        this.drawBuffer.setCellSize(this.config.cellWidth, this.config.cellHeight);
        this.drawBuffer.setLimit(5);
        // The root layer and dirtyMain exist only with back drawing. The root layer is created
        // hidden and filled over its full size with -1.
        if (this.document.backEnabled) {
            this.rootLayer = getLayoutAt(insetX, insetY, true);
            this.rootLayer.setVisible(false);
            this.rootLayer.fill(0, 0, insetX, insetY, -1);
            this.dirtyMain = Dirty.obtain(this.drawBuffer);
        }
        this.phase = 0;
        this.cursor = -1;
        // The two front regions are made only when both drawing kinds are enabled.
        if (this.document.frontEnabled) {
            if (this.document.backEnabled) {
                this.dirtyPrimary = Dirty.obtain(this.drawBuffer);
                this.dirtySecondary = Dirty.obtain(this.drawBuffer);
            }
        }
        // ready is set only after every layout object exists, so the passes and addDirtyRect never
        // see a half-built layout.
        this.tempSet = PooledList.obtain();
        this.baseIndex = this.document.baseIndex;
        this.step = this.document.indexStep;
        this.range = this.document.indexRange;
        this.ready = true;
        initHits();
        rebuildComponents();
        onBeforePaint();
        return;
    }

    /**
     * Reverses layoutAll. The active layer is released only when it is not the root layer, which
     * is released separately, so neither is released twice. The request node is hidden rather than
     * removed.
     */
    private void clearLayout() {
        onAfterPaint();
        clearHits();
        hideRequestNode();
        this.ready = false;
        if (this.pendingRect != null) {
            this.pendingRect.release();
            this.pendingRect = null;
        }
        if (this.activeLayer != null && this.activeLayer != this.rootLayer)
            this.activeLayer.release();
        this.activeLayer = null;
        if (this.dirtyMain != null) {
            this.dirtyMain.release();
            this.dirtyMain = null;
        }
        if (this.rootLayer != null) {
            this.rootLayer.release();
            this.rootLayer = null;
        }
        if (this.viewRect != null) {
            this.viewRect.release();
            this.viewRect = null;
        }
        if (this.screenRect != null) {
            this.screenRect.release();
            this.screenRect = null;
        }
        if (this.paddedRect != null) {
            this.paddedRect.release();
            this.paddedRect = null;
        }
        if (this.dirtyPrimary != null) {
            this.dirtyPrimary.release();
            this.dirtyPrimary = null;
        }
        if (this.dirtySecondary != null) {
            this.dirtySecondary.release();
            this.dirtySecondary = null;
        }
        if (this.tempSet != null) {
            this.tempSet.release();
            this.tempSet = null;
        }
        if (this.drawBuffer != null) {
            this.drawBuffer.release();
            this.drawBuffer = null;
        }
        this.config = null;
        return;
    }

    /**
     * Ignored until a layout is ready, when back drawing is off, or for a null or invalid rect.
     * The first rect sets the region and later ones are included into it, until the back pass
     * clears it.
     */
    public final void addDirtyRect(Rect rect) {
        if (this.ready == false)
            return;
        if (this.document.backEnabled == false)
            return;
        if (rect == null)
            return;
        if (rect.isValid() == false)
            return;
        boolean hasRegion = this.dirtyMain.hasRegion();
        if (hasRegion)
            this.dirtyMain.include(rect);
        else
            this.dirtyMain.set(rect);
        return;
    }

    private void commitLayers() {
        if (this.dirtyMain != null)
            this.dirtyMain.commit();
        if (this.dirtyPrimary != null)
            this.dirtyPrimary.commit();
        if (this.dirtySecondary != null)
            this.dirtySecondary.commit();
        return;
    }

    /**
     * Overrides the document's base index for later index walks; a new layout resets it to the
     * document value.
     */
    public void setTargetIndex(int index) {
        this.baseIndex = index;
        return;
    }

    /**
     * Starts the back pass: beginAction throws if a pass is running and sets the pending rect to
     * the whole view. The pass runs only when rects were added or a back component is pending;
     * otherwise resetPhase releases the rect that beginAction took.
     */
    private final void handleMeasure() {
        if (this.ready == false)
            return;
        if (this.document.backEnabled == false)
            return;
        beginAction();
        if (this.dirtyMain.hasRegion() || hasActiveEntries(1))
            runPhase(1);
        else
            resetPhase();
        return;
    }

    /**
     * Runs unconditionally; runPhase returns early without a ready layout or with front drawing
     * off.
     */
    private final void handleLayout() {
        runPhase(2);
        return;
    }

    /**
     * flushPending runs before the kind check, so outlines are built on the first ready call even
     * when that pass's kind is disabled.
     */
    private final void runPhase(int phase) {
        if (this.ready == false)
            return;
        flushPending();
        if (phase == 1) {
            if (this.document.backEnabled == false)
                return;
        } else {
            if (this.document.frontEnabled == false)
                return;
        }
        this.phase = phase;
        this.inPhase2 = false;
        this.inPhase1 = false;

        // The config clip is used only when no rect is pending. After beginAction the back pass
        // starts from the whole view, while the front pass starts from the clip when there is one.
        // Either way the rect is cut to the view, and an invalid result ends the pass.
        if (this.pendingRect == null) {
            if (this.config.clip != null) {
                this.pendingRect = this.config.clip.copy();
            }
        }
        if (this.pendingRect == null) {
            this.pendingRect = Rect.obtain();
            this.pendingRect.set(this.viewRect);
        } else {
            this.pendingRect.intersect(this.viewRect);
        }
        if (this.pendingRect.isValid() == false) {
            resetPhase();
            return;
        }
        // The back pass always draws into the root layer, releasing any other active layer first.
        if (this.phase == 1) {
            if (this.activeLayer != null && this.activeLayer != this.rootLayer)
                this.activeLayer.release();
            this.activeLayer = this.rootLayer;
            this.inPhase1 = true;
        } else if (this.phase == 2)
            this.inPhase2 = true;

        onFrame();
        // A phase skipped by the filter still counts as done
        boolean done = false;
        if (filterEnabled != false)
            done = canPaintLayers() == false;
        // Components are updated forward, dirty regions are gathered backward, then everything is
        // painted. commitPhase returns false in the back pass when nothing was dirty, so the
        // request node is placed only after a back pass that painted or was skipped by the filter.
        if (done == false) {
            updateComponents();
            updateDirty();
            finishDirty();
            done = commitPhase();
        }
        if (this.phase == 1) {
            if (done != false)
                finishRequest(this.rootLayer, this.screenRect);
        }
        resetPhase();
        return;
    }

    /**
     * Returns the view to idle, so isBusy is false and beginAction may run again.
     */
    private void resetPhase() {
        this.phase = 0;
        if (this.activeLayer != null && this.activeLayer != this.rootLayer)
            this.activeLayer.release();
        this.activeLayer = null;
        if (this.pendingRect != null) {
            this.pendingRect.release();
            this.pendingRect = null;
        }
        return;
    }

    /**
     * Throws while a pass runs; otherwise it reuses or obtains the pending rect and sets it to the
     * view rect.
     */
    public final void beginAction() {
        if (isBusy())
            throw new RuntimeException(texts[0]);
        if (this.pendingRect == null)
            this.pendingRect = Rect.obtain();
        this.pendingRect.set(this.viewRect);
        return;
    }

    public final LayoutResult getRootLayer() {
        return this.rootLayer;
    }

    public final boolean isBusy() {
        return this.phase != 0;
    }

    /**
     * Like the other in-pass accessors below, this throws when no pass is running.
     */
    public final int getBusyState() {
        if (!isBusy())
            throw new RuntimeException(texts[11]);
        return this.phase;
    }

    public final boolean isFrontPass() {
        if (!isBusy())
            throw new RuntimeException(texts[11]);
        return this.inPhase2;
    }

    public final boolean isBackPass() {
        if (!isBusy())
            throw new RuntimeException(texts[11]);
        return this.inPhase1;
    }

    public final LayoutResult getActiveLayer() {
        if (!isBusy())
            throw new RuntimeException(texts[11]);
        return this.activeLayer;
    }

    public final Rect getPendingRect() {
        if (!isBusy())
            throw new RuntimeException(texts[11]);
        return this.pendingRect;
    }

    public final Rect getScreenRect() {
        return this.screenRect;
    }

    /**
     * Projects the center with the default spacing and tests the coordinates, converted through
     * toLong, against the screen rect. The pooled position is released before returning.
     */
    public final boolean hitTest(Vec3 center) {
        if (this.screenRect == null)
            return false;
        Vec2 delta = resolveDefaultPosition(center, false);
        if (delta == null)
            return false;
        boolean hit = this.screenRect.contains(
            (int)delta.getX().toLong(),
            (int)delta.getY().toLong()
        );
        delta.release();
        return hit;
    }

    /**
     * Same projection as hitTest, but tests whether a circle of the given radius meets the screen
     * rect.
     */
    public final boolean containsPoint(Vec3 center, FixedValue radius) {
        if (this.screenRect == null)
            return false;
        Vec2 delta = resolveDefaultPosition(center, false);
        if (delta == null)
            return false;
        boolean hit = this.screenRect.intersectsCircle(
            (int)delta.getX().toLong(),
            (int)delta.getY().toLong(),
            (int)radius.toLong()
        );
        delta.release();
        return hit;
    }

    /**
     * Tests the circle against paddedRect, which layoutAll sets from y 32 to the full renderer
     * height and across its full width.
     */
    public final boolean containsPadded(Vec3 center, FixedValue radius) {
        if (this.screenRect == null)
            return false;
        Vec2 delta = resolveDefaultPosition(center, false);
        if (delta == null)
            return false;
        boolean hit = this.paddedRect.containsCircle(
            (int)delta.getX().toLong(),
            (int)delta.getY().toLong(),
            (int)radius.toLong()
        );
        delta.release();
        return hit;
    }

    /**
     * Works only during commitPhase's updateIndex walk and throws otherwise. An index not ahead of
     * the cursor becomes cursor + 1, one at or past cursor + range becomes cursor + step, and the
     * result becomes the new cursor. With cursor 10, range 5 and step 3: 8 gives 11, 16 gives 13,
     * and 12 stays 12.
     */
    public final int nextIndex(int index) {
        if (isBusy() == false)
            throw new RuntimeException(texts[11]);
        if (this.cursor == -1)
            throw new RuntimeException(texts[14]);
        if (index <= this.cursor)
            index = this.cursor + 1;
        else if (index >= this.cursor + this.range)
            index = this.cursor + this.step;
        this.cursor = index;
        return index;
    }

    /**
     * Forward walk: each component that passes the filter updates, and in the back pass it also
     * updates its background.
     */
    private void updateComponents() {
        Host node = this.shadows.first();
        for (; node != null; ) {
            ViewComponent entry = (ViewComponent)node.getValue();
            node = node.next();
            if (filterEnabled != false && passesFilter(entry) == false)
                continue;
            entry.update();
            if (this.phase == 1)
                entry.updateBackground();
        }
        finishPending();
        return;
    }

    /**
     * Only the front pass does work here. Both front regions are cleared; then, walking backward,
     * each changed component accepts its change and marks its area in the primary region and its
     * bounds in the secondary one. Every passing component then collects from the primary region.
     */
    private void updateDirty() {
        if (this.phase == 2) {
            if (this.dirtyPrimary != null)
                this.dirtyPrimary.clear();
            if (this.dirtySecondary != null)
                this.dirtySecondary.clear();
        }
        Host node = this.shadows.last();
        for (; node != null; ) {
            ViewComponent entry = (ViewComponent)node.getValue();
            node = node.previous();
            if (filterEnabled != false && passesFilter(entry) == false)
                continue;
            if (this.phase != 2)
                continue;
            if (entry.isChanged()) {
                entry.acceptChange();
                if (this.dirtyPrimary != null)
                    entry.markArea(this.dirtyPrimary);
                if (this.dirtySecondary != null)
                    entry.markBounds(this.dirtySecondary);
            }
            if (this.dirtyPrimary != null)
                entry.collectDirty(this.dirtyPrimary);
        }
        return;
    }

    /**
     * A second backward walk in the front pass marks into the secondary region the area of each
     * component still reported as changed.
     */
    private void finishDirty() {
        if (this.dirtySecondary == null)
            return;
        if (this.phase != 2)
            return;
        Host node = this.shadows.last();
        for (; node != null; ) {
            ViewComponent entry = (ViewComponent)node.getValue();
            node = node.previous();
            if (filterEnabled != false && passesFilter(entry) == false)
                continue;
            if (entry.isChanged()) {
                entry.markArea(this.dirtySecondary);
            }
        }
        return;
    }

    /**
     * The back pass paints with dirtyMain as the region and clears it afterwards; the front pass
     * paints with a null region. After the backward paint walk, the cursor is set to the base
     * index for the forward updateIndex walk, during which nextIndex works, and then reset to -1.
     */
    private boolean commitPhase() {
        Dirty region = null;
        if (this.phase == 1) {
            if (this.dirtyMain.hasRegion() == false)
                return false;
            region = this.dirtyMain;
        }
        Host node = this.shadows.last();
        for (; node != null; ) {
            ViewComponent entry = (ViewComponent)node.getValue();
            node = node.previous();
            if (filterEnabled != false && passesFilter(entry) == false)
                continue;
            entry.paint(region);
        }
        if (this.phase == 1) {
            this.dirtyMain.clear();
        }
        this.cursor = this.baseIndex;
        node = this.shadows.first();
        for (; node != null; ) {
            ViewComponent entry = (ViewComponent)node.getValue();
            node = node.next();
            if (filterEnabled != false && passesFilter(entry) == false)
                continue;
            entry.updateIndex();
        }
        this.cursor = -1;
        return true;
    }

    private final void onBeforePaint() {
        return;
    }

    private final void onAfterPaint() {
        return;
    }

    public final void onFrame() {
        return;
    }

    public final boolean isBusyEnabled() {
        return false;
    }

    /**
     * Returns false when isBusyEnabled does. Past that, a filterRef with text must contain the
     * component's name.
     */
    public final boolean acceptsComponent(ViewComponent entry) {
        if (!isBusyEnabled())
            return false;
        if (filterRef.length() != 0) {
            if (filterRef.indexOf(entry.getName()) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * With the filter on, the current pass is refused when its kind is skipped. It must be called
     * during a pass, since getBusyState throws otherwise.
     */
    public final boolean canPaintLayers() {
        if (!filterEnabled)
            return true;
        if (getBusyState() == 2) {
            if (skipFront)
                return false;
        } else if (getBusyState() == 1) {
            if (skipBack)
                return false;
        }
        return true;
    }

    /**
     * With the filter on, a component is skipped when its own kind, front or back, is skipped.
     */
    public final boolean passesFilter(ViewComponent entry) {
        if (!filterEnabled)
            return true;
        if (entry.isFront()) {
            if (skipFront)
                return false;
        } else {
            if (skipBack)
                return false;
        }
        return true;
    }

    /**
     * Every pooled view must be bound to a source before use; obtain does this right after
     * acquiring.
     */
    public static SceneView obtain(RenderManager source) {
        SceneView object = (SceneView)viewPool.acquire();
        object.bindSource(source);
        return object;
    }

    public void release() {
        viewPool.free(this);
        return;
    }

    /**
     * Gives the instance a new suffix from texts[20] and the shared counter, which wraps from 99
     * back to 1, and starts the view active and not ready.
     */
    public void initialize() {
        TextBuilder builder = TextBuilder.obtain();
        builder.appendString(texts[20]);
        builder.appendInt(idCounter);
        builder.appendString("");
        this.cachedRef = builder.build();
        idCounter = idCounter + 1;
        if (idCounter >= 100)
            idCounter = 1;
        this.active = true;
        this.ready = false;
        return;
    }

    /**
     * Releases the document and everything built from it, then reports to the source through
     * verifyCommand before dropping the references. obtain must bind a source again before the
     * instance is reused.
     */
    public void dispose() {
        clearDocument();
        this.source.verifyCommand(this);
        this.source = null;
        this.game = null;
        if (this.cachedRef != null) {
            this.cachedRef.release();
            this.cachedRef = null;
        }
        return;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error rather than a checked exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // First step of unmasking the message texts
    private static char[] prepare(String text) {
        // Input of zero characters, or of two or more, comes back unchanged. A single-character
        // input has that character XORed with a fixed constant.
        char[] chars = text.toCharArray();
        if (chars.length == 0) return chars;
        char[] current = chars;
        int length;
        char[] result;
        do {
            length = current.length;
            result = chars;
            if (length >= 2) {
                return result;
            }
            chars = result;
            current = result;
        } while (length == 0);
        result = chars;
        current[0] ^= 0x36;
        return result;
    }

    // Second step: XOR each character with a five-value rotating key
    private static String decode(char[] chars) {
        // An empty array gives the empty string. Otherwise each character is XORed in place with
        // the key picked by its position modulo 5, and the result is interned. The pending flag
        // alternates between the bound check and the handling of one character.
        int length = chars.length;
        if (length == 0) return "";
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int pending;
        if (length <= 1) {
            pending = 0;
        } else {
            pending = 1;
        }
        while (true) {
            if (pending != 0) {
                if (limit <= index) {
                    return new String(buffer).intern();
                }
                pending = 0;
                continue;
            }
            char[] target = buffer;
            int position = index;
            while (true) {
                char value = target[position];
                int key;
                switch (index % 5) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 70;
                        break;
                    case 3:
                        key = 6;
                        break;
                    default:
                        key = 54;
                        break;
                }
                target[position] = (char) (value ^ key);
                index++;
                if (limit != 0) {
                    pending = 1;
                    break;
                }
                target = buffer;
                position = limit;
            }
        }
    }

    private static Class poolClass;
    /**
     * Exception message texts, built once when the class loads and read by fixed position
     * throughout the class.
     */
    private static String[] texts = {decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")), decode(prepare("")),
            decode(prepare("")), decode(prepare(""))};

    static {
        // Builds the shared names and flags when the class loads, before any instance exists, and
        // creates the pool that obtain and release use.
        autoRef = PooledText.of(decode(prepare("")));
        sceneTag = PooledText.of(decode(prepare("")));
        flagOne = PooledText.of(decode(prepare("")));
        flagTwo = PooledText.of(decode(prepare("")));
        flagThree = PooledText.of(decode(prepare("")));
        flagFour = PooledText.of(decode(prepare("")));
        flagFive = PooledText.of(decode(prepare("")));
        flagSix = PooledText.of(decode(prepare("")));
        emptyRef = PooledText.of("");
        filterRef = PooledText.of(decode(prepare("")));
        viewPool = new ObjectPool(SceneView.class);
    }
}
