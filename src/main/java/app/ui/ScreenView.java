package app.ui;

import neat.fixed.space.Vec3;
import neat.fixed.FixedValue;
import neat.fixed.FixedPoint;
import app.gfx.geom.Rect;
import app.GameScreen;
import app.game.NavigationController;
import app.gfx.SceneView;
import app.ui.config.ButtonConfig;
import neat.base.pool.PoolHandle;
import neat.util.IntList;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import app.cache.PageCache;
import app.cache.settings.TrackedPoints;
import app.game.SoundPlayer;
import app.gfx.RenderManager;
import app.ui.settings.LaneSpec;
import app.ui.settings.SettingsConfig;
import neat.system.ObjectPool;
import neat.system.applet.MouseInput;
import neat.system.applet.MouseMoveInput;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;

/**
 * The game screen's view: the hub that the screen's controllers, lanes, views and effects take as their
 * host. It holds the screen's flags and the parts it owns; each part reads what it needs from here.
 */
public class ScreenView extends PageCache implements CollisionChecker, Attachable, app.view.Lifecycle, core.view.MotionListener {

    /** The view's settings, from its config. */
    private SettingsConfig settings;

    public SettingsConfig getSettings() {
        return settings;
    }

    /** Whether the board is drawn turned, so that placed views are rounded to whole pixels. */
    public boolean isRotated() {
        return settings.rotated;
    }

    // --- The hint scheduler (Controller) and the panel (PanelController) ---

    private GameScreen screen;

    private SceneView view;

    private NavigationController pageStack;

    private Sequencer sequencer;

    private GameCore core;

    private Controller controller;

    private PanelController panel;

    /** The pointer targets of the board. */
    private final PooledList holders = PooledList.obtain();

    private Cursor frontCursor;

    private PooledText currentKey;

    private boolean talking;

    private int steps;

    private final int[] counts = new int[4];

    /** The buttons of the screen's panel, which the mouse and the clock reach through the screen. */
    private final PooledList animators = PooledList.obtain();

    /** The events the controllers posted and the results the queues handed over, in order. */
    private final PooledList events = PooledList.obtain(), slotResults = PooledList.obtain();

    /** The texts the screen plays, in order; each tick hands them to its sound player. */
    private final PooledList played = PooledList.obtain();

    private SoundPlayer sound;

    public GameScreen getGameScreen() {
        return screen;
    }

    public void setGameScreen(GameScreen screen) {
        this.screen = screen;
    }

    /** The view the screen's components are made in. */
    public SceneView views() {
        return view;
    }

    /** The layouts of the screen's view, which the tiles read. */
    public RenderManager getViewport() {
        return view.getSource();
    }

    public void setView(SceneView view) {
        this.view = view;
    }

    /** The page stack of the screen, or null. */
    public NavigationController getPageStack() {
        return pageStack;
    }

    public void setPageStack(NavigationController pageStack) {
        this.pageStack = pageStack;
    }

    /** The screen's pacing engine, made on first use. */
    public Sequencer getSequencer() {
        if (sequencer == null) {
            sequencer = Sequencer.obtain(this);
        }
        return sequencer;
    }

    public GameCore getGameCore() {
        return core;
    }

    public void setGameCore(GameCore core) {
        this.core = core;
    }

    /** The screen's hint scheduler, made on first use. */
    public Controller getController() {
        if (controller == null) {
            controller = Controller.obtain(this);
        }
        return controller;
    }

    /** The screen's panel, made on first use. */
    public PanelController getPanel() {
        if (panel == null) {
            panel = PanelController.create(this);
        }
        return panel;
    }

    /**
     * Keeps the config's settings and loads the parts of the screen from the records it has: the hint scheduler's
     * settings, the panel's layout, the board's targets, the names of the pages, the board, its lanes with their
     * paths and timed effects, the pacing engine and the tiles.
     */
    public void applySettings(SettingsConfig settings) {
        this.settings = settings;
        if (settings.hints != null) {
            getController().applySettings(settings.hints);
        }
        if (settings.panel != null) {
            getPanel().applyLayout(settings.panel);
        }
        for (int i = 0; settings.targets != null && i < settings.targets.size(); i++) {
            holders.add(settings.targets.get(i));
        }
        for (int i = 0; settings.pages != null && i < settings.pages.size(); i++) {
            pageNames.add(((PooledText) settings.pages.get(i)).copy());
        }
        if (settings.board != null) {
            board.set(settings.board);
        }
        for (int i = 0; settings.lanes != null && i < settings.lanes.size(); i++) {
            loadLane((LaneSpec) settings.lanes.get(i));
        }
        if (settings.pacing != null) {
            getSequencer().open(settings.pacing);
        }
        if (settings.tiles != null) {
            if (tiles == null) {
                tiles = TileLayer.create(this);
            }
            tiles.apply(settings.tiles);
        }
    }

    /**
     * One step of the clock: the buttons, the panel, the pacing engine, the lanes (whose layers move while the
     * board is in play) and the timed effects advance, then the hint scheduler, whose best hint fires.
     */
    public void tick(int ms) {
        PooledIterator it = animators.iterator();
        while (it.hasNext()) {
            ((Animator) it.next()).advance(ms);
        }
        it.release();
        getPanel().tick(ms);
        getSequencer().advance(ms);
        it = lanes.iterator();
        while (it.hasNext()) {
            LayerHost lane = (LayerHost) it.next();
            lane.getScene().setRunning(isPlaying());
            lane.update(ms);
        }
        it.release();
        tickEffects(ms);
        getController().advanceTime(ms);
        getController().tryFire();
        playSounds();
    }

    /** A new button of the panel from its config, which the screen then feeds with the mouse and the clock. */
    public Animator loadAnimator(PoolHandle handle) {
        Animator animator = Animator.obtain(this);
        animator.applyConfig((ButtonConfig) handle.getValue());
        animators.add(animator);
        return animator;
    }

    public void removeAnimator(Animator animator) {
        animators.remove(animator);
    }

    /** A controller's event: the screen keeps it until it is read. */
    public void post(UiEvent event) {
        events.add(event);
    }

    /** A queue hands over one slot's results: the screen keeps them with the others until they are read. */
    public void acceptSlot(PooledList results) {
        PooledIterator it = results.iterator();
        while (it.hasNext()) {
            slotResults.add(it.next());
        }
        it.release();
    }

    public void mouseMoved(int x, int y) {
        PooledIterator it = animators.iterator();
        while (it.hasNext()) {
            ((Animator) it.next()).handleMove(x, y);
        }
        it.release();
    }

    /**
     * A press reaches the panel's buttons; one that no button took reaches the board's target or the item view under
     * it, whose lane the pointer then drags.
     */
    public void mousePressed(int x, int y) {
        boolean taken = false;
        PooledIterator it = animators.iterator();
        while (it.hasNext()) {
            Animator animator = (Animator) it.next();
            animator.handleMove(x, y);
            taken |= animator.handlePress(x, y);
        }
        it.release();
        if (taken) {
            return;
        }
        PooledHolder target = holderAt(x, y);
        if (target != null) {
            FocusTracker.getInstance().setFocused(target);
            press(target, false);
            return;
        }
        PooledItemView item = itemAt(x, y);
        if (item != null) {
            item.container.setDragging(true);
            pressItem(item);
        }
    }

    /** The board's target whose area holds the point, or null. */
    private PooledHolder holderAt(int x, int y) {
        PooledIterator it = holders.iterator();
        PooledHolder found = null;
        while (it.hasNext() && found == null) {
            PooledHolder holder = (PooledHolder) it.next();
            if (holder.area.contains(x, y)) {
                found = holder;
            }
        }
        it.release();
        return found;
    }

    /** The item view on a lane whose area (its point on the path, grown by its style) holds the point, or null. */
    private PooledItemView itemAt(int x, int y) {
        Vec3 point = Vec3.obtain();
        Rect area = Rect.obtain();
        PooledItemView found = null;
        for (int i = 0; i < lanes.size() && found == null; i++) {
            LayerHost lane = (LayerHost) lanes.get(i);
            for (int k = 0; k < lane.size() && found == null; k++) {
                if (lane.get(k) instanceof PooledItemView) {
                    PooledItemView item = (PooledItemView) lane.get(k);
                    item.getRenderer().evaluate(point, item.getValue());
                    int px = (int) point.getX().toLong(), py = (int) point.getY().toLong();
                    int pad = (int) item.getStyle().toLong();
                    area.set(px - pad, py - pad, px + pad, py + pad);
                    if (area.contains(x, y)) {
                        found = item;
                    }
                }
            }
        }
        area.release();
        point.release();
        return found;
    }

    /** A release reaches the panel's buttons, and ends the drag of the lanes. */
    public void mouseReleased(int x, int y) {
        PooledIterator it = animators.iterator();
        while (it.hasNext()) {
            ((Animator) it.next()).handleRelease(x, y);
        }
        it.release();
        for (int i = 0; i < lanes.size(); i++) {
            ((LayerHost) lanes.get(i)).setDragging(false);
        }
    }

    // the mouse from the engine reaches the panel's buttons and the board's targets; it goes on to the other scenes

    public boolean handlePress(MousePressInput input) {
        mousePressed(input.x, input.y);
        return false;
    }

    public boolean handleRelease(MouseReleaseInput input) {
        mouseReleased(input.x, input.y);
        return false;
    }

    public boolean handleMove(MouseMoveInput input) {
        mouseMoved(input.x, input.y);
        return false;
    }

    public boolean handleDrag(MouseInput input) {
        mouseMoved(input.x, input.y);
        return false;
    }

    /** A press on a target of the board: the hint page's pointer takes it first, else it arms the hints. */
    public boolean press(PooledHolder target, boolean swipe) {
        if (getController().tryDispatch(target, swipe)) {
            return true;
        }
        getController().onHit(target);
        return false;
    }

    /** A press on an item view: the hint page's pointer takes it, if it has one. */
    private boolean pressItem(PooledItemView item) {
        return getController().tryDispatchItem(item);
    }

    public PooledText getCurrentKey() {
        return currentKey;
    }

    private void setCurrentKey(PooledText key) {
        currentKey = key;
    }

    public boolean isMuted() {
        return settings.muted;
    }

    /** The game screen's pause, which it keeps with its page's values. */
    public boolean isPaused() {
        return screen != null && screen.isPaused();
    }

    /** Whether the board is in play: the game screen shows it while a round runs. */
    public boolean isPlaying() {
        return boardActive;
    }

    public boolean hasMessages() {
        return settings.messages;
    }

    /** The screen's modes: the first one, and the second and third within it. */
    public boolean isFirstMode() {
        return settings.firstMode;
    }

    public boolean isSecondMode() {
        return settings.secondMode;
    }

    public boolean isThirdMode() {
        return settings.thirdMode;
    }

    public boolean isFast() {
        return settings.fast;
    }

    public boolean isCharged() {
        return settings.charged;
    }

    /** The number of the board's targets that are in play. */
    public int getActiveCount() {
        PooledList active = getActiveList();
        int count = active.size();
        active.release();
        return count;
    }

    /** The selected index: the current card's slot on the board, or -1. */
    public int getIndexValue() {
        return getSelection();
    }

    public int getLimit() {
        return settings.limit;
    }

    /** The count of the units on the board, or of those off it. */
    public int countOf(boolean off) {
        return counts[off ? 1 : 0];
    }

    /** The count of the other side's units on the board, or of those off it. */
    public int countOther(boolean off) {
        return counts[off ? 3 : 2];
    }

    public Cursor getFrontCursor() {
        return frontCursor;
    }

    /** A new list of the board's targets that are in play; the caller releases it. */
    public PooledList getActiveList() {
        PooledList list = PooledList.obtain();
        PooledIterator it = holders.iterator();
        while (it.hasNext()) {
            PooledHolder holder = (PooledHolder) it.next();
            if (holder.active) {
                list.add(holder);
            }
        }
        it.release();
        return list;
    }

    /**
     * A new list of the board's targets at the index (any index when it is negative) that hold the code or,
     * when not only that code, hold any; the caller releases it.
     */
    public PooledList findHolders(int index, char code, int step, boolean anyCode, boolean ready, boolean active) {
        PooledList list = PooledList.obtain();
        PooledIterator it = holders.iterator();
        while (it.hasNext()) {
            PooledHolder holder = (PooledHolder) it.next();
            if (index >= 0 && holder.state.index != index) {
                continue;
            }
            if (!anyCode && holder.state.code != code) {
                continue;
            }
            if (ready && !holder.ready || active && !holder.active) {
                continue;
            }
            list.add(holder);
        }
        it.release();
        return list;
    }

    /** The item view on the lanes that shows the result's index and code, or null. */
    public PooledItemView findItemView(Result result, boolean byIndex, boolean byCode) {
        PooledItemView found = null;
        for (int i = 0; i < lanes.size() && found == null; i++) {
            LayerHost lane = (LayerHost) lanes.get(i);
            for (int k = 0; k < lane.size() && found == null; k++) {
                if (lane.get(k) instanceof PooledItemView) {
                    PooledItemView view = (PooledItemView) lane.get(k);
                    if ((!byIndex || view.getIndex() == result.index) && (!byCode || view.getKind() == result.code)) {
                        found = view;
                    }
                }
            }
        }
        return found;
    }

    /**
     * A new list of the board's slots' distances, which the caller releases. They come with the game's model
     * ({@link GameCore}), the part of the program that this screen is given; the screen itself knows none.
     */
    public IntList getDistances(boolean reset) {
        return IntList.obtain();
    }

    // --- What the panel reads and tells ---

    /** Whether the screen runs, so that the panel's buttons may act: while the board is in play. */
    public boolean canAdvance() {
        return boardActive;
    }

    public boolean isCompact() {
        return settings.compact;
    }

    public boolean isDark() {
        return settings.dark;
    }

    /** Whether the panel's idle button acts; shown is true when the panel asks for its look. */
    public boolean isIdleEnabled(boolean shown) {
        return settings.idleButton;
    }

    public boolean isClosingEnabled(boolean shown) {
        return settings.closingButton;
    }

    public boolean isOpeningEnabled(boolean shown) {
        return settings.openingButton;
    }

    public boolean isBlinkEnabled(boolean shown) {
        return settings.blinkButton;
    }

    public boolean isTalkEnabled(boolean shown) {
        return settings.talkButton;
    }

    public boolean isInputEnabled() {
        return settings.input;
    }

    public boolean hasInput() {
        return settings.input;
    }

    /** Whether the screen talks: from when the panel's talk button engages until it lets go or the talk ends. */
    public boolean isSpeaking() {
        return talking;
    }

    public void setTalking(boolean talking) {
        this.talking = talking;
    }

    /** The talk ends. */
    public void finishTalk() {
        talking = false;
    }

    /** The level steps per notice of {@link #advanceStep()}. */
    public int getStepSize() {
        return settings.stepSize;
    }

    /** The panel's level passed another step. */
    public void advanceStep() {
        steps++;
    }

    public int getSteps() {
        return steps;
    }

    /** The text the record names, or null. */
    public PooledText resolveText(Object record) {
        return record instanceof PooledText ? ((PooledText) record).copy() : null;
    }

    public void releaseText(PooledText text) {
        if (text != null) {
            text.release();
        }
    }

    /** Plays the text (null plays nothing): the next tick plays its sound. */
    public void playText(PooledText text) {
        if (text != null) {
            played.add(text.copy());
        }
    }

    /** The next text to play, or null; the caller releases it. */
    public PooledText nextPlayed() {
        return played.isEmpty() ? null : (PooledText) played.removeFirst();
    }

    /** Plays the waiting texts' sounds through the screen's engine. */
    private void playSounds() {
        if (sound == null && owner != null) {
            sound = SoundPlayer.obtain(owner);
        }
        for (PooledText next = sound == null ? null : nextPlayed(); next != null; next = nextPlayed()) {
            sound.play(next);
            next.release();
        }
    }

    /** A button's effect: the text it plays, or null for none. */
    public PooledText createEffect(PooledText name) {
        return name == null ? null : name.copy();
    }

    public void disposeEffect(PooledText effect) {
        releaseText(effect);
    }

    /** A button engaged: the screen plays its effect. */
    public void triggerEffect(PooledText effect) {
        playText(effect);
    }

    /** The panel stepped back: the screen leaves its pause and shows again. */
    public void resetPanel() {
        if (screen != null) {
            screen.setPaused(false);
        }
    }

    public void onShow() {
        refreshScene();
    }

    /** The panel's buttons look again at the screen's state. */
    public void refreshScene() {
        PooledIterator it = animators.iterator();
        while (it.hasNext()) {
            ((Animator) it.next()).refresh();
        }
        it.release();
    }

    /** The panel's talk ended: the texts waiting to play are dropped. */
    public void flushHost() {
        played.releaseElements();
    }

    /** Where the pointer was last seen by the navigation controller (-1 before it moved). */
    private int pointerX = -1, pointerY = -1;

    public void setPointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    // --- The board and its lanes (LayerHost, LayerRenderer, TileLayer, TimedEffect, Sequencer) ---

    /** The board's area: the points of a path on it count. */
    private final Rect board = Rect.obtain();

    /** The lanes of the board, by their index. */
    private final PooledList lanes = PooledList.obtain();

    /** A new lane from its record: its path on the board, in the screen's view, with its timed effects. */
    private void loadLane(LaneSpec spec) {
        LayerRenderer path = LayerRenderer.obtain(this);
        path.initialize(spec.kind, spec.x, spec.y, spec.moves, spec.head, spec.tail, spec.smooth, spec.limit);
        LayerHost lane = new LayerHost(this, path, spec.step, spec.cap, view, spec.activeImage, spec.enabledImage, spec.stateImage);
        lanes.add(lane);
        for (int i = 0; spec.effects != null && i < spec.effects.size(); i++) {
            loadEffect((TrackedPoints) spec.effects.get(i), lane);
        }
    }

    /** The lane of the index, or null. */
    public LayerHost getLayerAt(int index) {
        return index >= 0 && index < lanes.size() ? (LayerHost) lanes.get(index) : null;
    }

    private boolean inBoard(Vec3 p, long grow) {
        long x = p.x.integerValue(), y = p.y.integerValue();
        return x >= board.left - grow && x < board.right + grow && y >= board.top - grow && y < board.bottom + grow;
    }

    public boolean accepts(LayerRenderer path, Vec3 point) {
        return inBoard(point, 0);
    }

    public boolean acceptsStrict(LayerRenderer path, Vec3 point, FixedPoint radius) {
        return inBoard(point, -radius.integerValue());
    }

    public boolean acceptsWithin(LayerRenderer path, Vec3 point, FixedPoint radius) {
        return inBoard(point, radius.integerValue());
    }

    /** A path goes back to its pool: its lanes leave the board. */
    public void detach(LayerRenderer path) {
        for (int i = lanes.size() - 1; i >= 0; i--) {
            if (((LayerHost) lanes.get(i)).getPath() == path) {
                lanes.remove(i);
            }
        }
    }

    // --- What the tiles read (TileLayer) ---

    /** The board's tiles, made from the config's layout. */
    private TileLayer tiles;

    private final java.util.Random random = new java.util.Random();

    public boolean isScrollable() {
        return settings.scrollable;
    }

    public boolean isLowDetail() {
        return settings.lowDetail;
    }

    public boolean hasSecondPass() {
        return settings.secondPass;
    }

    /** The display draws again at the next draw pass. */
    public void requestRepaint() {
        if (owner != null) {
            owner.getRenderer().requestRedraw();
        }
    }

    /** A random index in [0, n). */
    public int randomIndex(int n) {
        return random.nextInt(n);
    }

    /** Shuffles the indices. */
    public void shuffleIndices(IntList indices) {
        for (int i = indices.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = indices.get(i);
            indices.set(i, indices.get(j));
            indices.set(j, t);
        }
    }

    /** Shuffles the keys. */
    public void shuffleKeys(PooledList keys) {
        for (int i = keys.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            Object t = keys.get(i);
            keys.set(i, keys.get(j));
            keys.set(j, t);
        }
    }

    // --- What the pacing engine reads (Sequencer) ---

    /** The length of one step of a path. */
    public static final FixedPoint UNIT = FixedPoint.fromInt(1);

    /** The names of the pages a game is played on, in order. */
    private final PooledList pageNames = PooledList.obtain();



    private boolean visible = true;

    private final FixedPoint currentValue = FixedPoint.obtain();

    /** A new list of the count of page names, taken from the screen's names in turn; the caller releases it. */
    public PooledList allocatePages(int count) {
        PooledList pages = PooledList.obtain();
        for (int i = 0; i < count && !pageNames.isEmpty(); i++) {
            pages.add(((PooledText) pageNames.get(i % pageNames.size())).copy());
        }
        return pages;
    }

    /** The items per page. */
    public int getPageSize() {
        return Math.max(1, settings.pageSize);
    }

    public int getMaxOffset() {
        return settings.maxOffset;
    }

    public boolean isSlowMode() {
        return settings.slowMode;
    }

    /** The game screen's mode (0 when the screen has none). */
    public int getMode() {
        return screen == null ? 0 : screen.getMode();
    }

    public boolean isFrozen() {
        return settings.frozen;
    }

    public boolean isDisabled() {
        return settings.disabled;
    }

    public boolean isSuspended() {
        return settings.suspended;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The pacing engine ran out of time: the screen hides. */
    public void onHide() {
        visible = false;
    }

    public FixedValue getCurrentValue() {
        return currentValue;
    }

    /** A random fraction in [0, 1) into out. */
    public void sampleInto(FixedPoint out) {
        out.set(random.nextDouble());
    }

    /** The paths of the lanes, in lane order. */
    public PooledIterator pathIterator() {
        PooledList paths = PooledList.obtain();
        for (int i = 0; i < lanes.size(); i++) paths.add(((LayerHost) lanes.get(i)).getPath());
        PooledIterator it = paths.iterator();
        paths.release();
        return it;
    }

    /** The index of the lane whose path has the kind, or -1. */
    public int findLane(int kind) {
        for (int i = 0; i < lanes.size(); i++) if (((LayerHost) lanes.get(i)).getPath().getKind() == kind) return i;
        return -1;
    }

    /** The items of a lane (a slot) that count: those on the board, and/or those arrived. */
    private int inPlay(LayerHost lane, boolean onBoard, boolean arrived) {
        int n = 0;
        for (int k = 0; k < lane.size(); k++) {
            SceneLayer layer = lane.get(k);
            if (onBoard && lane.getOnBoard().contains(layer) || arrived && lane.getArrived().contains(layer)) n++;
        }
        return n;
    }

    /** A new list of the counted items per slot (lane); the caller releases it. */
    public IntList getSlots(boolean onBoard, boolean arrived) {
        IntList slots = IntList.obtain();
        for (int i = 0; i < lanes.size(); i++) slots.add(inPlay((LayerHost) lanes.get(i), onBoard, arrived));
        return slots;
    }

    /** A new list of the items per slot (lane) that do not count; the caller releases it. */
    public IntList getFreeSlots(boolean onBoard, boolean arrived) {
        IntList slots = IntList.obtain();
        for (int i = 0; i < lanes.size(); i++) {
            LayerHost lane = (LayerHost) lanes.get(i);
            slots.add(lane.size() - inPlay(lane, onBoard, arrived));
        }
        return slots;
    }

    /** A new list of the number of layers on each lane. */
    public IntList getCounts() {
        IntList counts = IntList.obtain();
        for (int i = 0; i < lanes.size(); i++) counts.add(((LayerHost) lanes.get(i)).size());
        return counts;
    }

    // --- What the timed effects read (TimedEffect) ---

    /** Whether the effects wait longer before they start. */
    public boolean isExtended() {
        return settings.extended;
    }


    /** The timed effects on the board. */
    private final PooledList effects = PooledList.obtain();

    /** A new timed effect from its record, on the lane's path, which the screen then ticks. */
    private TimedEffect loadEffect(TrackedPoints record, LayerHost lane) {
        TimedEffect effect = TimedEffect.obtain(this);
        effect.setRenderer(lane.getPath());
        effect.loadFrom(record);
        effects.add(effect);
        return effect;
    }

    /** One step of the effects' clock. */
    private void tickEffects(int ms) {
        PooledIterator it = effects.iterator();
        while (it.hasNext()) {
            TimedEffect effect = (TimedEffect) it.next();
            effect.tick(ms);
            effect.flushPending();
        }
        it.release();
    }

    /** The effect leaves the board. */
    public void detach(TimedEffect effect) {
        effects.remove(effect);
    }


    // --- The round that the game screen runs (GameScreen) ---

    private static final ObjectPool pool = new ObjectPool(ScreenView.class);

    /** The display state and the target that the game screen sets. */
    private int state, target;

    /** Whether the board is shown, and whether its clock is held. */
    private boolean boardActive, boardLocked;

    /** Whether a round is open; the stage the slots reached: 1 prepared, 2 loaded, 3 synced, 4 applied, 5 shown. */
    private boolean open, slotsLocked, slotsHidden;

    private int stage;

    /** The game's cards, the cards on the board's slots, and the cards waiting for a slot. */
    private ScorePlaylist playlist;

    private final PooledList slotCards = PooledList.obtain(), pendingCards = PooledList.obtain();

    /** The game screen's view, made from its settings config. */
    public static ScreenView obtain() {
        return (ScreenView) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    /** Given back to its pool, the screen lets go of what its settings gave it: its next config starts anew. */
    public void clear() {
        super.clear();
        restart();
        for (int i = lanes.size() - 1; i >= 0; i--) {
            ((LayerHost) lanes.get(i)).getPath().recycle();
        }
        for (int i = effects.size() - 1; i >= 0; i--) {
            ((TimedEffect) effects.get(i)).release();
        }
        for (int i = 0; i < pageNames.size(); i++) {
            ((PooledText) pageNames.get(i)).release();
        }
        if (panel != null) {
            panel.recycle();
            panel = null;
        }
        lanes.clear();
        effects.clear();
        pageNames.clear();
        holders.clear();
        events.clear();
        slotResults.clear();
        played.clear();
    }

    /** One step of the engine: the screen's clock. */
    public void onTick(int delta) {
        tick(delta);
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void setActive(boolean active) {
        boardActive = active;
        getPanel().setActive(active);
        getPanel().syncRunning();
    }

    public void setLocked(boolean locked) {
        boardLocked = locked;
    }

    /** Back to no round: the board's slots and waiting cards emptied, the game's cards from the start. */
    public void restart() {
        open = slotsLocked = slotsHidden = false;
        stage = 0;
        slotCards.clear();
        pendingCards.clear();
        setCurrentKey(null);
        getPlaylist().reset();
    }

    /** Lets go of the texts queued to play. */
    public void releaseResources() {
        played.clear();
    }

    /** The waiting cards take the free slots, unless the slots are locked. */
    public void flushPending() {
        while (!slotsLocked && !pendingCards.isEmpty()) {
            slotCards.add(pendingCards.removeFirst());
        }
    }

    /** The key that a card's values are kept under: the card, or the current card for none. */
    public PooledText bindKey(PooledText card) {
        return card != null ? card : getCurrentKey();
    }

    public boolean isOpen() {
        return open;
    }

    /** Opens a round at the first card on the board. */
    public void startRound() {
        open = true;
        setCurrentKey(slotCards.isEmpty() ? null : (PooledText) slotCards.get(0));
    }

    /** Moves the current card to the next on the board, and the game's cards on; true when either moved. */
    public boolean advanceBoth(boolean current, boolean next) {
        boolean moved = false;
        if (current && getNextKey() != null) {
            setCurrentKey(getNextKey());
            moved = true;
        }
        if (next && getPlaylist().hasNext()) {
            moved |= getPlaylist().next();
        }
        return moved;
    }

    public boolean isReady() {
        return getCurrentKey() != null;
    }

    public int getSelection() {
        return getSlotFor(getCurrentKey());
    }

    /** The card after the current one on the board, or null. */
    public PooledText getNextKey() {
        int slot = getSelection();
        return slot >= 0 && slot + 1 < slotCards.size() ? (PooledText) slotCards.get(slot + 1) : null;
    }

    public int getOrderIndex() {
        return getPlaylist().getCurrent();
    }

    public int getTimerValue() {
        return getSteps();
    }

    public boolean isBlocked() {
        return slotsLocked;
    }

    public boolean isHidden() {
        return slotsHidden;
    }

    /** The card's slot on the board, or -1. */
    public int getSlotFor(PooledText card) {
        for (int i = 0; i < slotCards.size(); i++) {
            if (slotCards.get(i).equals(card)) {
                return i;
            }
        }
        return -1;
    }

    public int getCountValue() {
        return slotCards.size();
    }

    /** The place the game's next card would take, or -1 when none is left. */
    public int getNewOrder() {
        return getPlaylist().hasNext() ? getPlaylist().getCurrent() + 1 : -1;
    }

    /** A new card's clock starts at zero. */
    public int getNewTimer() {
        return 0;
    }

    public boolean isNewBlocked() {
        return boardLocked;
    }

    /** Whether the card (or, for none, the first waiting card) may take a slot. */
    public boolean canEnter(PooledText card) {
        if (slotsLocked) {
            return false;
        }
        return card == null ? !pendingCards.isEmpty() : getSlotFor(card) < 0;
    }

    /** The card waits for a slot and joins the game's cards; the track is queued to play. */
    public void setCards(PooledText card, PooledText track) {
        if (card != null) {
            pendingCards.add(card);
            getPlaylist().add(card);
        }
        if (track != null) {
            playText(track);
        }
    }

    public ScorePlaylist getPlaylist() {
        if (playlist == null) {
            playlist = ScorePlaylist.obtain();
        }
        return playlist;
    }

    /** The card, if it waits; for none, the first waiting card; else null. */
    public PooledText getPendingKey(PooledText card) {
        if (card == null) {
            return pendingCards.isEmpty() ? null : (PooledText) pendingCards.get(0);
        }
        return pendingCards.contains(card) ? card : null;
    }

    /** No current card. */
    public void resetState() {
        setCurrentKey(null);
    }

    /** The round can end: it is open, no card waits and the game has no card left. */
    public boolean isReadyToEnd() {
        return open && pendingCards.isEmpty() && !getPlaylist().hasNext();
    }

    public boolean isFull() {
        return slotCards.size() >= getLimit();
    }

    public boolean hasRemaining() {
        return !pendingCards.isEmpty();
    }

    public boolean isEmpty() {
        return slotCards.isEmpty();
    }

    public boolean isStageReady(int stage) {
        return this.stage >= stage;
    }

    public boolean isTimingBlocked() {
        return boardLocked;
    }

    public void flushFrames() {
        requestRepaint();
    }

    public int getPendingCount() {
        return pendingCards.size();
    }

    public void clearSlots() {
        slotCards.clear();
    }

    public void unlockSlots() {
        slotsLocked = false;
    }

    public void lockSlots() {
        slotsLocked = true;
    }

    public void flushQueue() {
        flushPending();
    }

    /** The cards on the board go back to waiting. */
    public void resetSlots() {
        while (!slotCards.isEmpty()) {
            pendingCards.add(slotCards.pop());
        }
    }

    public void stopAll() {
        resetSlots();
        stage = 0;
    }

    public void dropPending() {
        pendingCards.clear();
    }

    public void prepareSlots() {
        stage = 1;
    }

    public void prepareHiddenSlots() {
        stage = 1;
        slotsHidden = true;
    }

    public void loadSlots() {
        stage = 2;
        flushPending();
    }

    public void syncSlots() {
        stage = 3;
    }

    public void applySlots() {
        stage = 4;
    }

    public void showSlots() {
        stage = 5;
        slotsHidden = false;
    }

    public void showNotice2() {
        showSlots();
    }

    public void hideSlots() {
        slotsHidden = true;
    }
}
