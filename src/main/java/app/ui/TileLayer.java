/*
 * Turns a layout description into per-key tile state and drawable images, then answers drawing and
 * selection queries for those keys. apply() first drops the previous state, then loadLayout()
 * resolves every reference through the screen view's RenderManager and builds a NodeState per
 * content-graph entry, and finally loadRules() attaches rule weights to those nodes. Later,
 * drawNode(), getNodeImage() and getNodeAltImage() read the nodes, while invalidateKeys() and
 * addVisible() fill a visible queue that collectVisible() turns into a weighted, shuffled pick.
 * Instances come from a static ObjectPool and must be given a ScreenView through create() before
 * apply() is called.
 */
package app.ui;

import app.cache.settings.ContentGraph;
import app.cache.settings.LayoutSpec;
import app.cache.settings.ListState;
import app.cache.settings.TimerState;
import app.gfx.LayoutResult;
import app.gfx.RenderManager;
import app.gfx.geom.Rect;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.IntList;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.ObjectMap;
import neat.util.PooledText;
import neat.util.TextUtil;
import neat.base.pool.PoolHandle;
import neat.core.pool.PooledObject;

public class TileLayer
implements Poolable {
    private ScreenView screenView = null;
    private boolean ready;
    /**
     * Switches image lookups to the selected variants when a caller also passes forceSelected;
     * changed only through setAlternate(), which repaints on a real change.
     */
    private boolean alternate;
    private ObjectMap nodes = null;
    private LayoutResult background = null;
    private LayoutResult overlay = null;
    private int offsetX;
    private int offsetY;
    private int tileWidth;
    private int tileHeight;
    private PooledList primarySlots = null;
    private PooledList secondarySlots = null;
    /**
     * Next slot index to hand out; assignSlot() increments it and clearStates() resets it to zero.
     */
    private int sequence;
    private ObjectMap charGlyphs = null;
    private ObjectMap altCharGlyphs = null;
    /**
     * Keys queued for collectVisible(), in arrival order and without duplicates; it exists only
     * after loadRules() has found rule references.
     */
    private PooledList visibleOrder = null;
    private ObjectMap rules = null;
    private static ObjectPool pool;
    private static Class cachedClass;
    /**
     * Message prefixes used when a reference can't be resolved; the static initializer fills this
     * table.
     */
    private static String[] messages;

    public void refreshFromScreen() {
        this.setAlternate(this.screenView.isScrollable());
    }

    /**
     * Layout must be loaded before rules, because loadRules() copies each rule's weight onto nodes
     * that loadLayout() has just created.
     */
    public void apply(LayoutSpec layout) {
        this.reset();
        this.loadLayout(layout);
        this.loadRules(layout);
    }

    /**
     * release() only acts when a layout is loaded, while clearRules() runs regardless, so reset()
     * is harmless on a fresh instance.
     */
    public void reset() {
        this.release();
        this.clearRules();
    }

    public PooledText getKey() {
        return null;
    }

    /**
     * Re-reads the scroll state from the screen view and reports false whatever the key.
     */
    public boolean tryRefresh(PooledText key) {
        this.refreshFromScreen();
        return false;
    }

    /**
     * Both the graph reference and the graph value are required; a missing reference just leaves
     * the layer empty, but a reference whose value is null or not a ContentGraph throws.
     */
    private void loadLayout(LayoutSpec layout) {
        int tileIndex;
        this.release();
        if (layout == null) {
            return;
        }
        if (layout.graphRef == null) {
            return;
        }
        PooledObject resource = layout.graphRef.getValue();
        if (resource == null) {
            throw new RuntimeException(new StringBuffer().append(messages[4]).append(layout.graphRef).toString());
        }
        if (!(resource instanceof ContentGraph)) {
            throw new RuntimeException(new StringBuffer().append(messages[2]).append(layout.graphRef).toString());
        }
        ContentGraph graph = (ContentGraph)resource;
        RenderManager viewport = this.screenView.getViewport();
        // Background and overlay are optional, but once named they must resolve, and each is
        // retained because release() later releases it.
        if (layout.backgroundRef != null) {
            this.background = viewport.findJob(layout.backgroundRef);
            if (this.background == null) {
                throw new RuntimeException(new StringBuffer().append(messages[1]).append(layout.backgroundRef).toString());
            }
            this.background.retain();
        }
        if (layout.overlayRef != null) {
            this.overlay = viewport.findJob(layout.overlayRef);
            if (this.overlay == null) {
                throw new RuntimeException(new StringBuffer().append(messages[1]).append(layout.overlayRef).toString());
            }
            this.overlay.retain();
        }
        this.offsetX = layout.offsetX;
        this.offsetY = layout.offsetY;
        this.tileWidth = layout.tileWidth;
        this.tileHeight = layout.tileHeight;
        this.sequence = 0;
        // Both slot lists get the primary count as their size, so an alternate list shorter than
        // the primary leaves its tail entries null; with 4 primary and 2 alternate refs, indices 2
        // and 3 stay empty.
        if (layout.slotRefs != null) {
            int n = layout.slotRefs.size();
            this.primarySlots = PooledList.obtain();
            this.primarySlots.setSize(n);
            if (layout.altSlotRefs != null) {
                this.secondarySlots = PooledList.obtain();
                this.secondarySlots.setSize(n);
            }
            tileIndex = 0;
            while (tileIndex < n) {
                PoolHandle resolver = (PoolHandle)layout.slotRefs.get(tileIndex);
                LayoutResult slot = viewport.findJob(resolver);
                if (slot == null) {
                    throw new RuntimeException(new StringBuffer().append(messages[3]).append(resolver).toString());
                }
                this.primarySlots.set(tileIndex, slot);
                LayoutResult altSlot = null;
                if (layout.altSlotRefs != null && tileIndex >= 0 && tileIndex < layout.altSlotRefs.size()) {
                    PoolHandle altResolver = (PoolHandle)layout.altSlotRefs.get(tileIndex);
                    altSlot = viewport.findJob(altResolver);
                    if (altSlot == null) {
                        throw new RuntimeException(new StringBuffer().append(messages[3]).append(altResolver).toString());
                    }
                }
                if (altSlot != null) {
                    this.secondarySlots.set(tileIndex, altSlot);
                }
                ++tileIndex;
            }
        }
        // tileIndex is reused here as a plain entry counter; nothing below reads it.
        this.nodes = ObjectMap.obtain();
        tileIndex = 0;
        PooledIterator stringIt = graph.keys();
        while (stringIt.hasNext()) {
            PooledText key = (PooledText)stringIt.next();
            ListState entry = (ListState)graph.get(key);
            // Each content-graph entry becomes one NodeState, keyed by a copy of the entry key so
            // the graph can be released at the end.
            NodeState node = NodeState.obtain();
            node.key = key.copy();
            if (entry.item != null) {
                node.content = viewport.findJob(entry.item);
                if (entry.selection != null) {
                    node.offset = entry.selection.toOffset();
                }
                // Only the first pass ever allocates a tile, and only when both tile dimensions
                // are positive; the tile is retained and filled with -1 before drawNode() paints
                // into it.
                int passes = this.screenView.hasSecondPass() ? 2 : 1;
                for (int pass = 0; pass < passes; ++pass) {
                    int ni = 0;
                    if (pass == 0) {
                        ni = 1;
                    }
                    if (ni != 0 && this.tileWidth > 0 && this.tileHeight > 0) {
                        LayoutResult result = viewport.createJobAt(this.tileWidth, this.tileHeight, false);
                        result.retain();
                        result.fill(0, 0, this.tileWidth, this.tileHeight, -1);
                        if (pass == 0) {
                            node.tile = result;
                        }
                    }
                }
            }
            if (entry.group != null) {
                node.image = viewport.findJob(entry.group);
            }
            // A selected entry marks the node hidden, which makes getNodeAltImage() return null
            // for it.
            node.hidden = entry.selected;
            node.level = entry.index;
            // Negative levels are clamped to -1 so that collectVisible() can use level + 1 as a
            // list index starting at zero.
            if (node.level < 0) {
                node.level = -1;
            }
            ++tileIndex;
            // The filter is split on commas into conflict keys; collectVisible() skips this node
            // if any of them has already been picked.
            if (entry.filter != null) {
                node.conflicts = TextUtil.split(entry.filter, ',');
            }
            this.nodes.put(node.key.copy(), node);
        }
        stringIt.release();
        // Glyph maps are always created, even without references, so the glyph getters find an
        // empty map rather than null once loaded.
        this.charGlyphs = ObjectMap.obtain();
        if (layout.glyphRefs != null) {
            stringIt = layout.glyphRefs.iterator();
            while (stringIt.hasNext()) {
                PooledText glyphKey = (PooledText)stringIt.next();
                PoolHandle resolver = (PoolHandle)layout.glyphRefs.get(glyphKey);
                LayoutResult result = viewport.findJob(resolver);
                if (result == null) {
                    throw new RuntimeException(new StringBuffer().append(messages[3]).append(resolver).toString());
                }
                this.charGlyphs.put(glyphKey.copy(), result);
            }
            stringIt.release();
        }
        this.altCharGlyphs = ObjectMap.obtain();
        if (layout.altGlyphRefs != null) {
            stringIt = layout.altGlyphRefs.iterator();
            while (stringIt.hasNext()) {
                PooledText glyphKey = (PooledText)stringIt.next();
                PoolHandle resolver = (PoolHandle)layout.altGlyphRefs.get(glyphKey);
                LayoutResult result = viewport.findJob(resolver);
                if (result == null) {
                    throw new RuntimeException(new StringBuffer().append(messages[3]).append(resolver).toString());
                }
                this.altCharGlyphs.put(glyphKey.copy(), result);
            }
            stringIt.release();
        }
        // The graph is released here, after every entry has been copied out, so no NodeState holds
        // references into it.
        graph.release();
        this.ready = true;
        this.screenView.requestRepaint();
    }

    /**
     * Guarded by ready so a second call, or a call before any load, does nothing; clears and
     * releases each pooled container and releases the retained background and overlay.
     */
    private void release() {
        if (!this.ready) {
            return;
        }
        this.ready = false;
        if (this.nodes != null) {
            this.nodes.clear();
            this.nodes.release();
            this.nodes = null;
        }
        if (this.overlay != null) {
            this.overlay.release();
            this.overlay = null;
        }
        if (this.background != null) {
            this.background.release();
            this.background = null;
        }
        if (this.primarySlots != null) {
            this.primarySlots.clear();
            this.primarySlots.release();
            this.primarySlots = null;
        }
        if (this.secondarySlots != null) {
            this.secondarySlots.clear();
            this.secondarySlots.release();
            this.secondarySlots = null;
        }
        if (this.charGlyphs != null) {
            this.charGlyphs.clear();
            this.charGlyphs.release();
            this.charGlyphs = null;
        }
        if (this.altCharGlyphs != null) {
            this.altCharGlyphs.clear();
            this.altCharGlyphs.release();
            this.altCharGlyphs = null;
        }
    }

    /**
     * Forgets every node's slot assignment and restarts numbering, so the next draws hand slots
     * out again from index zero.
     */
    public void clearStates() {
        if (this.nodes == null) {
            return;
        }
        PooledIterator it = this.nodes.iterator();
        while (it.hasNext()) {
            PooledText key = (PooledText)it.next();
            NodeState node = (NodeState)this.nodes.get(key);
            if (node == null) continue;
            node.slotIndex = -1;
        }
        it.release();
        this.sequence = 0;
    }

    /**
     * Gives a node a slot only once per clearStates() cycle, round-robin over the slot lists: with
     * 3 primary slots, the node numbered 4 gets index 3, and 3 % 3 picks primary slot 0.
     */
    private void assignSlot(PooledText key) {
        if (this.nodes == null) {
            return;
        }
        NodeState node = (NodeState)this.nodes.get(key);
        if (node == null) {
            return;
        }
        if (node.slotIndex >= 0) {
            return;
        }
        node.slotIndex = this.sequence++;
        node.slot = null;
        if (node.slot == null && this.primarySlots != null && this.primarySlots.size() > 0) {
            node.slot = (LayoutResult)this.primarySlots.get(node.slotIndex % this.primarySlots.size());
        }
        if (this.secondarySlots != null && this.secondarySlots.size() > 0) {
            node.altSlot = (LayoutResult)this.secondarySlots.get(node.slotIndex % this.secondarySlots.size());
        }
    }

    /**
     * Assigns the node a slot, paints the background, the content at the layer offset plus the
     * node's own offset, and the overlay into the node's tile, then copies the tile-sized region
     * to output at (x, y).
     */
    public LayoutResult drawNode(PooledText key, LayoutResult output, int x, int y) {
        if (this.nodes == null) {
            return null;
        }
        NodeState node = (NodeState)this.nodes.get(key);
        if (node == null) {
            return null;
        }
        this.assignSlot(key);
        // Only the first iteration has a source image (the node tile); the second always skips via
        // the null check.
        for (int ni = 0; ni < 2; ++ni) {
            LayoutResult sourceImage = null;
            if (ni == 0) {
                sourceImage = node.tile;
            }
            if (sourceImage == null) continue;
            // Low-detail mode skips the background but still draws content and overlay.
            if (!this.screenView.isLowDetail()) {
                if (this.background != null && this.tileWidth > 0 && this.tileHeight > 0) {
                    this.background.drawTo(sourceImage, 0, 0);
                }
            }
            if (node.content != null) {
                int px = this.offsetX;
                int py = this.offsetY;
                if (node.offset != null) {
                    px += (int)node.offset.x.integerValue();
                    py += (int)node.offset.y.integerValue();
                }
                node.content.drawTo(sourceImage, px, py);
            }
            if (this.overlay != null) {
                sourceImage.composite(this.overlay);
            }
            if (output != null) {
                Rect rect = Rect.obtain();
                rect.set(x, y, x + this.tileWidth, y + this.tileHeight);
                Rect rect2 = Rect.obtain();
                rect2.set(0, 0, this.tileWidth, this.tileHeight);
                output.drawRegion(rect, sourceImage, rect2);
                rect2.release();
                rect.release();
            }
        }
        // Returns the node's tile whether or not output was given; it is null when the tile
        // dimensions were not both positive.
        return node.tile;
    }

    /**
     * The && binds tighter than ||, so the selected image is tried when active is true, or when
     * forceSelected and alternate are both true; a null selected image falls back to the plain
     * image.
     */
    public LayoutResult getNodeImage(PooledText key, boolean forceSelected, boolean active) {
        if (this.nodes == null) {
            return null;
        }
        NodeState node = (NodeState)this.nodes.get(key);
        if (node == null) {
            return null;
        }
        LayoutResult result = null;
        if (forceSelected && this.alternate || active) {
            result = node.selectedImage;
        }
        if (result == null) {
            result = node.image;
        }
        return result;
    }

    /**
     * Hidden nodes never get an image here; otherwise the node gets a slot first and the choice
     * between alternate and primary slot follows the same precedence as getNodeImage().
     */
    public LayoutResult getNodeAltImage(PooledText key, boolean forceSelected, boolean active) {
        if (this.nodes == null) {
            return null;
        }
        NodeState node = (NodeState)this.nodes.get(key);
        if (node == null) {
            return null;
        }
        if (node.hidden) {
            return null;
        }
        this.assignSlot(key);
        LayoutResult result = null;
        if ((forceSelected && this.alternate || active) && result == null) {
            result = node.altSlot;
        }
        if (result == null) {
            result = node.slot;
        }
        return result;
    }

    public void setAlternate(boolean state) {
        if (this.alternate == state) {
            return;
        }
        this.alternate = state;
        this.screenView.requestRepaint();
    }

    /**
     * The '.' character always maps to no glyph; any other character is looked up through a
     * temporary one-character key that is released straight after.
     */
    public LayoutResult getCharGlyph(char character) {
        if (this.charGlyphs == null) {
            return null;
        }
        if (character == '.') {
            return null;
        }
        LayoutResult glyph = null;
        PooledText key = PooledText.of(String.valueOf(character));
        glyph = (LayoutResult)this.charGlyphs.get(key);
        key.release();
        return glyph;
    }

    /**
     * Same lookup against the alternate glyph map, except that 'x' is the character that always
     * yields null.
     */
    public LayoutResult getAltCharGlyph(char character) {
        if (this.altCharGlyphs == null) {
            return null;
        }
        if (character == 'x') {
            return null;
        }
        LayoutResult glyph = null;
        PooledText key = PooledText.of(String.valueOf(character));
        glyph = (LayoutResult)this.altCharGlyphs.get(key);
        key.release();
        return glyph;
    }

    /**
     * Every rule reference must resolve to a TimerState or the load throws; each rule keeps its
     * comma-split target list and its interval as weight.
     */
    private void loadRules(LayoutSpec layout) {
        this.clearRules();
        if (layout == null) {
            return;
        }
        if (layout.ruleRefs == null) {
            return;
        }
        this.rules = ObjectMap.obtain();
        PooledIterator it = layout.ruleRefs.iterator();
        while (it.hasNext()) {
            PooledText key = (PooledText)it.next();
            PoolHandle resolver = (PoolHandle)layout.ruleRefs.get(key);
            PooledObject resource = resolver.getValue();
            if (!(resource instanceof TimerState)) {
                throw new RuntimeException(new StringBuffer().append(messages[0]).append(resolver).toString());
            }
            TimerState timer = (TimerState)resource;
            RuleState rule = RuleState.obtain();
            rule.key = key.copy();
            if (timer.ticker != null) {
                rule.targets = TextUtil.split(timer.ticker, ',');
            }
            rule.weight = timer.interval;
            this.rules.put(rule.key.copy(), rule);
            // Node weights only reach nodes that already exist, so this depends on loadLayout()
            // having run first; a node named by several rules keeps the weight of the last one
            // processed.
            if (rule.targets != null) {
                PooledIterator it2 = rule.targets.iterator();
                while (it2.hasNext()) {
                    PooledText nodeKey = (PooledText)it2.next();
                    NodeState node = this.nodes == null ? null : (NodeState)this.nodes.get(nodeKey);
                    if (node == null) continue;
                    node.weight = rule.weight;
                }
                it2.release();
            }
            timer.release();
        }
        it.release();
        // The visible queue is created only here, so without rule references addVisible() and
        // collectVisible() do nothing.
        this.visibleOrder = PooledList.obtain();
    }

    private void clearRules() {
        if (this.rules != null) {
            this.rules.clear();
            this.rules.release();
            this.rules = null;
        }
        if (this.visibleOrder != null) {
            this.visibleOrder.clear();
            this.visibleOrder.release();
            this.visibleOrder = null;
        }
    }

    public void clearVisible() {
        if (this.visibleOrder == null) {
            return;
        }
        this.visibleOrder.clear();
    }

    /**
     * Expands a rule key into its target node keys and queues each; unknown rule keys and rules
     * without targets do nothing.
     */
    public void invalidateKey(PooledText key) {
        if (this.rules == null) {
            return;
        }
        RuleState rule = (RuleState)this.rules.get(key);
        if (rule == null) {
            return;
        }
        if (rule.targets == null) {
            return;
        }
        PooledIterator it = rule.targets.iterator();
        while (it.hasNext()) {
            PooledText nodeKey = (PooledText)it.next();
            this.addVisible(nodeKey);
        }
        it.release();
    }

    /**
     * Stores a copy of the key and ignores keys already queued, so repeated invalidation doesn't
     * grow the queue.
     */
    public void addVisible(PooledText key) {
        if (this.visibleOrder == null) {
            return;
        }
        if (this.visibleOrder.contains(key)) {
            return;
        }
        this.visibleOrder.add(key.copy());
    }

    /**
     * Splits a comma-separated list; each part that names a rule is expanded to that rule's
     * targets, any other part is queued as a node key directly.
     */
    public void invalidateKeys(PooledText keys) {
        if (keys == null) {
            return;
        }
        PooledList keyList = TextUtil.split(keys, ',');
        if (keyList == null) {
            return;
        }
        PooledIterator it = keyList.iterator();
        while (it.hasNext()) {
            PooledText key = (PooledText)it.next();
            if (this.rules != null && this.rules.containsKey(key)) {
                this.invalidateKey(key);
                continue;
            }
            this.addVisible(key);
        }
        it.release();
        keyList.clear();
        keyList.release();
    }

    /**
     * Returns a new pooled list of picked keys, or null when nothing is loaded, nothing is queued
     * or limit is not positive.
     */
    public PooledList collectVisible(int limit) {
        if (this.nodes == null) {
            return null;
        }
        if (this.visibleOrder == null) {
            return null;
        }
        if (limit <= 0) {
            return null;
        }
        // Low-detail mode takes the first limit queued keys in arrival order, copied, with no
        // weighting, shuffling or conflict check.
        if (this.screenView.isLowDetail()) {
            int n = this.visibleOrder.size();
            if (n <= 0) {
                return null;
            }
            if (n > limit) {
                n = limit;
            }
            PooledList output = PooledList.obtain();
            for (int i = 0; i < n; ++i) {
                output.add(((PooledText)this.visibleOrder.get(i)).copy());
            }
            return output;
        }
        if (this.visibleOrder.size() <= 0) {
            return null;
        }
        // group the visible keys into one list per level
        IntList levels = IntList.obtain();
        PooledList candidate = PooledList.obtain();
        IntList limits = IntList.obtain();
        PooledIterator it = this.visibleOrder.iterator();
        while (it.hasNext()) {
            PooledText key = (PooledText)it.next();
            NodeState node = (NodeState)this.nodes.get(key);
            if (node == null) {
                continue;
            }
            // Level -1 maps to depth 0; the first node seen at a depth fixes that depth's weight
            // in limits, and levels records each depth once in first-seen order.
            int depth = node.level + 1;
            if (depth >= candidate.size()) {
                candidate.setSize(depth + 1);
            }
            if (depth >= limits.size()) {
                limits.setSize(depth + 1);
            }
            PooledList depthList = (PooledList)candidate.get(depth);
            if (depthList == null) {
                depthList = PooledList.obtain();
                candidate.set(depth, depthList);
                limits.set(depth, node.weight);
                levels.add(depth);
            }
            depthList.add(key);
        }
        it.release();
        int levelCount = levels.size();
        int totalCount = 0;
        // Both the order of depths and the keys inside each depth are shuffled through the screen
        // view; totalCount is the number of keys that could be picked.
        this.screenView.shuffleIndices(levels);
        for (int level = 0; level < levelCount; ++level) {
            PooledList depthList = (PooledList)candidate.get(levels.get(level));
            this.screenView.shuffleKeys(depthList);
            totalCount += depthList.size();
        }
        // rolls is indexed by depth, not by position in levels, so each depth gets one roll from
        // screenView.randomIndex(10).
        IntList rolls = IntList.obtain();
        for (int level = 0; level < levelCount; ++level) {
            int priority = levels.get(level);
            if (priority >= rolls.size()) {
                rolls.setSize(priority + 1);
            }
            rolls.set(priority, this.screenView.randomIndex(10));
        }
        // visit the levels round-robin; each visit takes one key per ten points of roll plus weight,
        // and ten visits in a row without a pick end the selection
        PooledList order = PooledList.obtain();
        if (levelCount > 0) {
            int rounds = 0;
            int position = 0;
            while (true) {
                int size = order.size();
                if (size >= totalCount || size >= limit) {
                    break;
                }
                int priority = levels.get(position);
                ++position;
                if (position >= levels.size()) {
                    if (++rounds >= 10) {
                        break;
                    }
                    position = 0;
                }
                // Each visit turns roll plus weight into picks: roll 7 and weight 15 give 22, so
                // the inner loop takes two keys (22 to 12 to 2); a sum below 10 takes none.
                int idx = rolls.get(priority) + limits.get(priority);
                while (idx >= 10) {
                    idx -= 10;
                    PooledList levelQueue = (PooledList)candidate.get(priority);
                    // An empty queue still consumes the ten points, which keeps the inner loop
                    // finite.
                    if (levelQueue.isEmpty()) continue;
                    PooledText key = (PooledText)levelQueue.removeFirst();
                    NodeState node = (NodeState)this.nodes.get(key);
                    if (node == null) {
                        // Keys that are missing or blocked by a conflict are dropped for good and
                        // lower totalCount, so the outer loop can stop once every remaining
                        // candidate is spent.
                        --totalCount;
                        continue;
                    }
                    if (node.conflicts != null) {
                        boolean blocked = false;
                        PooledIterator stringIt2 = node.conflicts.iterator();
                        while (stringIt2.hasNext()) {
                            if (order.contains((PooledText)stringIt2.next())) {
                                blocked = true;
                                break;
                            }
                        }
                        stringIt2.release();
                        if (blocked) {
                            --totalCount;
                            continue;
                        }
                    }
                    order.add(key.copy());
                    rounds = 0;
                }
            }
        }
        // The final picks are shuffled once more, so their order does not reveal which depth
        // supplied them.
        this.screenView.shuffleKeys(order);
        levels.release();
        candidate.clear();
        candidate.release();
        rolls.release();
        limits.release();
        return order;
    }

    /**
     * Takes an instance from the static pool and binds it to the screen view that the rest of the
     * class reads from.
     */
    public static TileLayer create(ScreenView screenView) {
        TileLayer target = (TileLayer)pool.obtain();
        target.screenView = screenView;
        return target;
    }

    public void recycle() {
        pool.free(this);
    }

    /**
     * Clears only the loaded and alternate flags; pooled containers are not released here, so
     * reset() or dispose() must run first to avoid losing them.
     */
    public void resetState() {
        this.ready = false;
        this.alternate = false;
    }

    /**
     * Drops the screen view after reset(), so the instance must pass through create() again before
     * any further use.
     */
    public void dispose() {
        this.reset();
        this.screenView = null;
    }

    /**
     * Turns a missing class into a NoClassDefFoundError carrying the original message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Builds the message table by XORing each character with a key chosen by its position
        // modulo 5, interning each result, then creates the pool for this class.
        String[] table = new String[6];
        String[] encoded = new String[] {"", "", "", "", "", ""};
        // decode the string table
        for (int n = 0; n < table.length; ++n) {
            char[] source = encoded[n].toCharArray();
            int i = 0;
            while (source.length > i) {
                int xorKey;
                switch (i % 5) {
                    case 0: {
                        xorKey = 107;
                        break;
                    }
                    case 1: {
                        xorKey = 85;
                        break;
                    }
                    case 2: {
                        xorKey = 60;
                        break;
                    }
                    case 3: {
                        xorKey = 21;
                        break;
                    }
                    default: {
                        xorKey = 36;
                    }
                }
                source[i] = (char)(source[i] ^ xorKey);
                ++i;
            }
            table[n] = new String(source).intern();
        }
        messages = table;
        pool = new ObjectPool(TileLayer.class);
    }
}
