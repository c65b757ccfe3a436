/*
 * Runs a gameplay scene: when shown, it creates renderer layers, attaches a view, a navigation
 * controller and a sub-screen described by its ScreenConfig, and then drives them through a
 * two-level state machine on every tick. The outer phase reacts to the current substate. Substates
 * change directly, through requestSubstate (which first empties the follow-up queue), or through
 * popSubstate (which takes the next queued substate or falls back to 11). Card and flag values are
 * kept as text entries in the primary page loader, namespaced by getDefaultValue and optionally by
 * a card key bound through the view. changePhase and every substate helper ignore calls while
 * started is false; only resetAll sets it and finishSession clears it.
 */
package app;

import app.game.ButtonPulse;
import app.game.Effect;
import app.game.NavigationController;
import app.game.OverlayPanel;
import app.game.PageTurner;
import app.game.PointerTarget;
import app.game.SceneAware;
import app.game.Sequencer;
import app.game.StateTransition;
import app.scene.actor.SpriteNode;
import app.screen.ScreenConfig;
import app.screen.ScreenHook;
import app.ui.Controller;
import app.ui.ScorePlaylist;
import app.ui.ScreenView;
import app.ui.settings.SettingsConfig;

import app.core.AbstractGame;
import engine.cache.GameSettings;
import app.cache.PageLoader;
import app.cache.Scene;
import app.cache.data.Config;
import app.cache.data.PageData;
import app.view.Attachable;
import app.view.Lifecycle;
import neat.system.Poolable;
import engine.scene.ScrollListener;
import app.view.base.ResourceView;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import neat.system.ObjectPool;
import neat.system.applet.AppletHost;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.RendererManager;
import neat.util.ObjectQueue;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.QueuedEvent;
import neat.util.TextBuilder;
import neat.util.Values;
import neat.core.pool.PooledObject;

/* the primary gameplay screen. it binds its view, navigation and sub-screen from the screen
 * config and drives them through a phase/substate state machine on every tick.
 */
public class GameScreen extends Scene implements Lifecycle, Poolable, ScrollListener {

    private static Class poolClass;
    private static Class effectClass;
    private static Class overlayPanelClass;
    private static Class sequencerClass;
    private static Class pointerTargetClass;
    private static Class buttonPulseClass;
    private static Class sceneAwareClass;
    /**
     * Texts built once at class load. Index 4 seeds the title text, index 6 is the marker compared
     * in hasValue, and indexes 8, 11, 12, 13 and 16 prefix exception messages.
     */
    private static String[] encodedStrings = new String[]{buildString(decodeString("")),
        buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")),
        buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")),
        buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")), buildString(decodeString("")),
        buildString(decodeString("")), buildString(decodeString(""))};

    /**
     * Prefix of every title text that initBuffer builds.
     */
    public static final PooledText headerText = PooledText.of(buildString(decodeString("")));
    public static boolean debugEnabled = false;
    public static boolean checked = false;
    public static TextBuilder cardBuilder = null;
    public static boolean allowModification = false;
    public static PooledText lastText = null;
    public static PooledText nextText = null;
    public static int textCount = 0;
    public static int firstIndex = -1;
    public static int lastIndex = -1;
    public static int indexOffset = 0;
    public static final PooledText titleKey = PooledText.of(buildString(decodeString("")));
    public static boolean traceEnabled = false;
    public static boolean verbose = false;
    /**
     * Copied from verbose once at class initialisation, so later changes to verbose do not reach
     * this field or verboseOutput.
     */
    public static boolean verboseInput = verbose;
    public static boolean verboseOutput = verbose;
    public static final PooledText emptyText = PooledText.of(buildString(decodeString("")));
    /**
     * Entry keys for the page loader. enabledKey, pauseKey, skipKey, lifeKey, musicKey, rngKey,
     * continueKey, nextTextKey and currentTextKey are read through getValue without a card;
     * savedKey and the card, selection, slot, order, timer, blocked, hidden, secondary and bonus
     * keys go through the per-card getStringValue and putStringValue.
     */
    private static final PooledText enabledKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText pauseKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText optionKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText modeKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText skipKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText lifeKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText flagsKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText maskKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText musicKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText soundKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText rngKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText continueKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText nextTextKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText linkKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText targetKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText sourceKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText currentTextKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText savedKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText cardKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText nextCardKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText selectionKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText slotKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText orderKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText timerKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText blockedKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText hiddenKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText secondaryKey = PooledText.of(buildString(decodeString("")));
    private static final PooledText bonusKey = PooledText.of(buildString(decodeString("")));
    /**
     * Backs getInstance and release, so instances of this screen are recycled rather than built
     * anew each time.
     */
    private static ObjectPool pool = new ObjectPool(GameScreen.class);
    static long[] lastCards = null;

    public boolean showHints = false;
    public boolean restartRequested = false;
    public boolean autoAdvance = true;
    public boolean armed = false;
    /**
     * Set by start and cleared by stop. stop uses it to run its teardown once for each start.
     */
    private boolean active;
    /**
     * When true, phase 40 substate 11 sends the machine back to phase 10. Both start and stop
     * reset it to false.
     */
    private boolean skipAllowed;
    /**
     * True while renderer layers are held, so that releaseRenderers only gives them back after
     * initRenderers has run.
     */
    private boolean resourcesLoaded;
    private PooledList renderGroup = null;
    /**
     * Holds 0 or 2 as set by updateStatus; canContinue treats any value below 2 as allowing
     * continuation.
     */
    private int mode;
    private boolean idleFlag;
    private boolean idleDirty;
    /**
     * Accumulated frame time spent not idle. It is reset to zero whenever the renderer reports
     * idle.
     */
    private int idleTicks;
    /**
     * Pushed by bindClasses into every public volatile field of the bound scenes; onCreate sets it
     * to 601.
     */
    private int targetFps;
    private boolean started;
    /**
     * Outer state number. resetAll sets it to 0, so the first changePhase(10) after creation is
     * not ignored as a repeat.
     */
    private int phase;
    private int phaseTicks;
    private int substate;
    private int substateTicks;
    /**
     * Follow-up substates consumed by popSubstate. requestSubstate empties it, while
     * changeSubstate leaves it untouched.
     */
    private ObjectQueue eventQueue = null;
    /**
     * Raised by onPause after each frame and cleared on every substate change, so substates 20 to
     * 22 wait at least one onPause before moving on to 23.
     */
    private boolean substateChanged;
    /**
     * Time accumulated only in substates 14, 15 and 106; once it reaches 5000, tickSubstate aborts
     * the session.
     */
    private int substateTime;
    /**
     * Set in phase 11 from the tool transition's isReady. pendingCard and pendingTrack are owned
     * copies of that transition's texts, released before each replacement and in finishSession.
     */
    private boolean hasPendingCard;
    private PooledText pendingCard = null;
    private PooledText pendingTrack = null;
    private boolean freshSession;
    private boolean pauseVisited;
    /**
     * Phase 40 resets it to 0 when timer reset is enabled and the value lies outside 0 to 59999.
     */
    private int sessionTimer;
    /**
     * Makes phase 20 jump to phase 30. beginEvent reloads it from the stored secondary entry, and
     * prepareEventValues writes it back under the same key.
     */
    private boolean bonusPending;
    /**
     * Snapshot of one card used by substate 22's notice. currentKey and nextKey are owned copies
     * that clearCurrentCard releases; onSubstateEntered clears the snapshot after each entry
     * action.
     */
    private boolean hasCurrentCard;
    private PooledText currentKey = null;
    private PooledText nextKey = null;
    private int currentSelection;
    private int currentCount;
    private int currentOrder;
    private int currentTimer;
    private boolean currentBlocked;
    private boolean currentHidden;
    private boolean currentFlagC;
    private int retryCount;
    /**
     * When false, the overlay getters fall back to stored entries instead of overlayValue.
     */
    private boolean overlayVisible;
    private int overlayValue;
    PageTurner pageTurner = null;
    int screenCounter = 0;

    public void start() {
        // Tears down any earlier run first, so that calling start twice does not leak renderers or
        // keep stale panel bindings.
        stop();
        // Input is marked ready only when timing is disabled.
        owner.getInput().setReady(!owner.isTimingEnabled());
        initState();
        // Renderer layers are created before bindClasses, and update runs after it, so the
        // sub-screen and view it refreshes are already attached.
        initRenderers();
        bindClasses();
        clearOverlay();
        update();
        refreshLabel();
        active = true;
        skipAllowed = false;
        // Has no effect when phase is already 10 or when started is false. Otherwise it sets
        // substate 10, which phase 10 handles on the next tick.
        changePhase(10);
    }

    public void stop() {
        // Returns early unless start has run since the last stop, which lets onDetach and
        // onDestroy both call stop without repeating the teardown.
        if (!active) {
            return;
        }
        // Runs while the panels are still bound, because abortSession calls restart, refresh and
        // onPause on them before unbindObjects removes them.
        finishSession();
        active = false;
        skipAllowed = false;
        clearOverlayAgain();
        unbindObjects();
        releaseRenderers();
    }

    private void initRenderers() {
        releaseRenderers();
        ScreenConfig config = (ScreenConfig) getHandle();
        // The renderer cache is cleared only when a primary config is present. releaseRenderers,
        // called just above, clears it unconditionally once layers have been loaded.
        if (config.primaryConfig != null) {
            owner.clearRendererCache();
        }
        if (config.layers != null) {
            renderGroup = PooledList.obtain();
            PooledIterator iter = config.layers.iterator();
            while (iter.hasNext()) {
                PooledObject item = (PooledObject) iter.next();
                Renderer layer = owner.createRenderer(item);
                // Each layer is hidden at creation. A config for which no renderer is created is
                // skipped, so renderGroup can hold fewer entries than config.layers.
                if (layer != null) {
                    layer.setVisible(false);
                    renderGroup.add(layer);
                }
            }
            // Iterators are pooled objects and are handed back once the loop ends.
            iter.release();
        }
        resourcesLoaded = true;
    }

    private void releaseRenderers() {
        if (!resourcesLoaded) {
            return;
        }
        // Cleared before the layers are released, so a second call does nothing.
        resourcesLoaded = false;
        if (renderGroup != null) {
            PooledIterator iter = renderGroup.iterator();
            while (iter.hasNext()) {
                Renderer layer = (Renderer) iter.next();
                owner.releaseRenderer(layer);
            }
            iter.release();
            renderGroup.release();
            renderGroup = null;
        }
        owner.clearRendererCache();
    }

    private void initState() {
        initStateImpl();
    }

    private void initStateImpl() {
    }

    public void refreshView() {
        // The page loader is notified only when timing is enabled. Methods that change stored
        // values call this to publish them.
        if (owner.isTimingEnabled()) {
            owner.getPrimary().onReady();
        }
    }

    public void update() {
        // applyTransform must precede refreshView so that the page's redraw flag matches the
        // renderer before the loader is told about the page. initBuffer fills the title that
        // refreshLabel later appends.
        applyTransform();
        initBuffer();
        refreshView();
        SubScreen sub = getTertiaryPanel();
        if (sub != null) {
            sub.refreshLayout();
        }
        ScreenView view = getPrimaryPanel();
        if (view != null) {
            view.flushPending();
        }
    }

    public PageData getState() {
        // Nearly every page-based method returns early when this yields null, so without a loader
        // they do nothing.
        if (owner.getPrimary() == null) {
            return null;
        }
        return owner.getPrimary().currentPage();
    }

    private void applyTransform() {
        PageData data = getState();
        if (data == null) {
            return;
        }
        RendererManager renderer = owner.getRenderer();
        // The flag is pushed to the renderer and then read back. If the renderer does not take the
        // requested visibility, the page records the state the renderer actually ended up in.
        renderer.setVisible(data.redrawFlag);
        data.redrawFlag = renderer.isVisible();
    }

    public void resetTransform() {
        PageData data = getState();
        if (data == null) {
            return;
        }
        // Forces the renderer hidden through applyTransform rather than setting the renderer
        // directly, so the page flag and the renderer stay in agreement.
        data.redrawFlag = false;
        applyTransform();
    }

    public boolean isPaused() {
        // Pause state is the boolean stored under skipKey; setPaused writes the same entry and
        // refreshes.
        return isActive();
    }

    public void setPaused(boolean paused) {
        setActiveFlag(paused);
        refreshView();
    }

    public boolean hasBit(int bit) {
        return isBitSet(bit);
    }

    public boolean isBitSet(int bit) {
        // Tests one bit of the long stored under lifeKey. Java masks the shift count to six bits,
        // so bit 64 tests the same bit as bit 0. With the -1L fallback passed to Values.toLong
        // every bit reads as set.
        return (getLongValue() & (1L << bit)) != 0L;
    }

    public void setBit(int bit, boolean enabled) {
        setBitValue(bit, enabled);
    }

    public void setBitValue(int bit, boolean enabled) {
        // Example: the stored value is 0b100 and bit 1 is enabled, giving 0b110. Enabling bit 2
        // again leaves the value equal, so nothing is written and no refresh happens.
        long current = getLongValue();
        long value;
        if (enabled) {
            value = current | (1L << bit);
        } else {
            value = current & ~(1L << bit);
        }
        if (value != current) {
            setLongValue(value);
            refreshView();
        }
    }

    private void initBuffer() {
        PageData data = getState();
        if (data == null) {
            return;
        }
        // The title is built once per page. A non-null title returns early, so the random digits
        // stay fixed for as long as that page keeps its text.
        if (data.titleText != null) {
            return;
        }
        TextBuilder builder = TextBuilder.obtain();
        builder.append(headerText);
        builder.appendString(AbstractGame.fallbackLocale);
        // The temporary key and the joined text are released right after use, because append has
        // already consumed their content.
        PooledText key = PooledText.of(encodedStrings[4]);
        PooledText combined = Values.joinKeys(key, owner.getBackgroundTexture());
        key.release();
        builder.append(combined);
        combined.release();
        builder.appendString("");
        // eight random digits are appended to the title text.
        for (int i = 0; i < 8; ++i) {
            builder.append(owner.randomInt(10));
        }
        data.titleText = builder.build();
    }

    public PooledText getBuffer() {
        PageData data = getState();
        if (data == null) {
            return null;
        }
        return data.titleText;
    }

    public void startPlayback() {
        PageData data = getState();
        if (data == null) {
            return;
        }
        // The load source is the page's pending source, or the first external reference when
        // external references are on. With neither, nothing happens.
        PooledText source = data.pendingSource;
        if (source == null) {
            if (GameSettings.useExternalRefs) {
                source = owner.getFirstRef();
            }
            if (source == null) {
                return;
            }
        }
        PooledText secondRef = null;
        if (GameSettings.useExternalRefs) {
            secondRef = owner.getSecondRef();
        }
        boolean flag = false;
        if (secondRef == null) {
            flag = owner.isTimingEnabled();
        }
        // The renderer is hidden and the page flag cleared before the host takes over, so a later
        // applyTransform does not show the renderer again.
        owner.getRenderer().setVisible(false);
        data.redrawFlag = false;
        AppletHost host = (AppletHost) owner.lookupService(AppletHost.hostClass);
        // Without a second reference the host gets a load-mode request, passing the timing state;
        // with one, both references go to loadFromUrl.
        if (secondRef == null) {
            host.requestLoadMode(source, flag);
        } else {
            host.loadFromUrl(source, secondRef);
        }
    }

    public boolean isMonitoring() {
        boolean enabled = false;
        // True only when monitoring is on in the settings and the primary loader exists and
        // reports itself permitted.
        if (GameSettings.monitoringEnabled) {
            PageLoader loader = owner.getPrimary();
            if (loader != null && loader.isPermitted()) {
                enabled = true;
            }
        } else {
            enabled = false;
        }
        return enabled;
    }

    public void refreshLabel() {
        PooledText text = null;
        // While monitoring, the label is always cleared. Otherwise it shows the page's music
        // entry.
        if (!isMonitoring()) {
            PageData data = getState();
            if (data != null) {
                text = data.musicKey;
            }
        }
        RendererManager renderer = owner.getRenderer();
        if (text == null) {
            renderer.setText(null);
            return;
        }
        TextBuilder builder = TextBuilder.obtain();
        builder.append(text);
        PooledText value = getBuffer();
        // Example: a stored text "a=" followed by a title buffer T becomes "a=" + T. A text
        // without the trailing '=' is shown as it is, and the check on length keeps charAt off an
        // empty text.
        if (text.length() > 0 && value != null && text.charAt(text.length() - 1) == '=') {
            builder.append(value);
        }
        PooledText result = builder.build();
        renderer.setText(result);
        result.release();
    }

    private void updateStatus() {
        PageData data = getState();
        if (data == null) {
            return;
        }
        RendererManager renderer = owner.getRenderer();
        // The renderer's playing state is first brought in line with the page's last state; mode
        // then follows the renderer, 2 when playing and 0 otherwise.
        if (data.lastState != renderer.isPlaying()) {
            renderer.setPlaying(data.lastState);
        }
        if (renderer.isPlaying()) {
            setMode(2);
        } else {
            setMode(0);
        }
    }

    public void setMode(int newMode) {
        // Repeating the same mode does nothing, so view resources are only released and the
        // navigation only restarted on a real change.
        if (this.mode == newMode) {
            return;
        }
        this.mode = newMode;
        ScreenView view = getPrimaryPanel();
        if (view != null) {
            view.releaseResources();
        }
        NavigationController nav = getSecondaryPanel();
        if (nav != null) {
            nav.onStart();
        }
    }

    public int getMode() {
        return mode;
    }

    public void handleToggle() {
        if (!isMonitoring()) {
            PageData data = getState();
            if (data != null && data.musicKey != null) {
                // With timing disabled the music entry is handed to the host and the method
                // returns without exiting. The second argument is false in this branch.
                if (!owner.isTimingEnabled()) {
                    ((AppletHost) owner.lookupService(AppletHost.hostClass)).requestLoadMode(data.musicKey, owner.isTimingEnabled());
                    return;
                }
                // With timing enabled the renderer is forced hidden before the exit below.
                resetTransform();
            }
        }
        // Reached when monitoring, when there is no page or music entry, or after the transform
        // reset.
        owner.exit();
    }

    public PooledText getDefaultValue() {
        // Namespace used for every stored entry. It falls back to emptyText when there is no page
        // or the page has no override.
        PageData data = getState();
        if (data == null) {
            return emptyText;
        }
        if (data.defaultKeyOverride == null) {
            return emptyText;
        }
        return data.defaultKeyOverride;
    }

    public PooledText getValue(PooledText key) {
        PageLoader loader = owner.getPrimary();
        if (loader == null) {
            return null;
        }
        // A null card selects the screen-level entry, shared by every card.
        return loader.getEntry(getDefaultValue(), null, key);
    }

    public boolean putValue(PooledText key, PooledText value) {
        PageLoader loader = owner.getPrimary();
        if (loader == null) {
            return false;
        }
        return loader.setEntry(getDefaultValue(), null, key, value);
    }

    public PooledText getStringValue(PooledText card, PooledText key) {
        PageLoader loader = owner.getPrimary();
        if (loader == null) {
            return null;
        }
        ScreenView view = getPrimaryPanel();
        if (view == null) {
            return null;
        }
        // The card is first turned into an entry key by the view, so card values can only be read
        // while a primary view is bound.
        return loader.getEntry(getDefaultValue(), view.bindKey(card), key);
    }

    public boolean putStringValue(PooledText card, PooledText key, PooledText value) {
        PageLoader loader = owner.getPrimary();
        if (loader == null) {
            return false;
        }
        ScreenView view = getPrimaryPanel();
        if (view == null) {
            return false;
        }
        return loader.setEntry(getDefaultValue(), view.bindKey(card), key, value);
    }

    public boolean hasValue(PooledText key) {
        // True only when the saved entry for this card equals the marker text at index 6. A
        // missing entry reads as false.
        PooledText value = getStringValue(key, savedKey);
        if (value == null) {
            return false;
        }
        return value.equals(encodedStrings[6]);
    }

    public PooledText getNextCard(PooledText key, PooledText fallback) {
        PooledText value = getStringValue(key, nextCardKey);
        if (value == null) {
            return fallback;
        }
        return value;
    }

    public int getCardSelection(PooledText key, int defaultValue) {
        PooledText value = getStringValue(key, selectionKey);
        if (value == null) {
            return defaultValue;
        }
        // The default covers both a missing entry and whatever Values.toInt falls back to for
        // unparseable text, since the same default is passed.
        return Values.toInt(value, defaultValue);
    }

    public int getCardSlot(PooledText key, int defaultValue) {
        PooledText value = getStringValue(key, slotKey);
        if (value == null) {
            return defaultValue;
        }
        return Values.toInt(value, defaultValue);
    }

    public int getCardOrder(PooledText key, int defaultValue) {
        PooledText value = getStringValue(key, orderKey);
        if (value == null) {
            return defaultValue;
        }
        return Values.toInt(value, defaultValue);
    }

    public int getCardTimer(PooledText key, int defaultValue) {
        PooledText value = getStringValue(key, timerKey);
        if (value == null) {
            return defaultValue;
        }
        return Values.toInt(value, defaultValue);
    }

    public boolean isCardBlocked(PooledText key, boolean defaultValue) {
        PooledText value = getStringValue(key, blockedKey);
        if (value == null) {
            return defaultValue;
        }
        return Values.toBool(value, defaultValue);
    }

    public boolean isCardHidden(PooledText key, boolean defaultValue) {
        PooledText value = getStringValue(key, hiddenKey);
        if (value == null) {
            return defaultValue;
        }
        return Values.toBool(value, defaultValue);
    }

    public boolean beginEvent() {
        ScreenView view = getPrimaryPanel();
        NavigationController nav = getSecondaryPanel();
        // Requires both panels, an open view and a true saved flag in the screen-level entries;
        // otherwise no round starts and the method returns false.
        if (view != null && nav != null) {
            if (!view.isOpen()) {
                return false;
            }
            if (!Values.toBool(getStringValue(null, savedKey), false)) {
                return false;
            }
            view.startRound();
            nav.onStop();
            // Restores the bonus flag saved by the last prepareEventValues, which is how phase 20
            // decides whether to jump to phase 30.
            bonusPending = Values.toBool(getStringValue(null, secondaryKey), false);
            return true;
        }
        return false;
    }

    private boolean commitEvent(boolean value) {
        ScreenView view = getPrimaryPanel();
        if (view == null) {
            return false;
        }
        if (!view.isOpen()) {
            return false;
        }
        // The non-short-circuit | makes prepareEventValues run even when advanceBoth already
        // reports a change.
        boolean changed = view.advanceBoth(true, value) | prepareEventValues(value);
        if (changed) {
            refreshView();
        }
        return changed;
    }

    private boolean tryCommitEvent(boolean value) {
        ScreenView view = getPrimaryPanel();
        NavigationController nav = getSecondaryPanel();
        if (view != null && nav != null) {
            if (!view.isOpen()) {
                return false;
            }
            PooledText currentKey = view.getCurrentKey();
            boolean changed = false;
            // A true request is downgraded to false unless the current card carries the saved
            // marker, so the slot stored below is 0 for unsaved cards.
            if (value && !hasValue(currentKey)) {
                value = false;
            }
            if (!value) {
                // Both view.isReady and nav.canGoBack are always called here, because | does not
                // short-circuit.
                changed = changed | view.isReady() | nav.canGoBack();
            }
            boolean result = changed | prepareEventValues(value);
            if (result) {
                refreshView();
            }
            return result;
        }
        return false;
    }

    /**
     * Writes a snapshot of the view into the screen-level entries: saved marker, card, selection,
     * next card, order, timer, blocked, hidden, slot and bonus flag. The result is true if any
     * single write reported a change. Texts built here are released after each write; card and
     * hint belong to the view and are not released.
     */
    private boolean prepareEventValues(boolean value) {
        ScreenView view = getPrimaryPanel();
        if (view == null) {
            return false;
        }
        if (!view.isOpen()) {
            return false;
        }
        PooledText currentKey = view.getCurrentKey();
        boolean changed = false;
        PooledText flagValue = Values.fromBool(true);
        changed |= putStringValue(null, savedKey, flagValue);
        flagValue.release();
        PooledText card = view.getCurrentKey();
        if (card != null) {
            changed |= putStringValue(null, cardKey, card);
        }
        PooledText selectionValue = Values.fromInt(view.getSelection());
        changed |= putStringValue(null, selectionKey, selectionValue);
        selectionValue.release();
        PooledText hint = view.getNextKey();
        if (hint != null) {
            changed |= putStringValue(null, nextCardKey, hint);
        }
        PooledText orderValue = Values.fromInt(view.getOrderIndex());
        changed |= putStringValue(null, orderKey, orderValue);
        orderValue.release();
        PooledText timerValue = Values.fromInt(view.getTimerValue());
        changed |= putStringValue(null, timerKey, timerValue);
        timerValue.release();
        PooledText blockedValue = Values.fromBool(view.isBlocked());
        changed |= putStringValue(null, blockedKey, blockedValue);
        blockedValue.release();
        PooledText hiddenValue = Values.fromBool(view.isHidden());
        changed |= putStringValue(null, hiddenKey, hiddenValue);
        hiddenValue.release();
        int slot;
        // The slot is looked up for the current card only when the event counts as saved;
        // otherwise 0 is stored.
        if (value) {
            slot = view.getSlotFor(currentKey);
        } else {
            slot = 0;
        }
        PooledText slotValue = Values.fromInt(slot);
        changed |= putStringValue(null, slotKey, slotValue);
        slotValue.release();
        PooledText bonusValue = Values.fromBool(bonusPending);
        changed |= putStringValue(null, secondaryKey, bonusValue);
        bonusValue.release();
        return changed;
    }

    private void clearPendingValue(PooledText key) {
        // -1 is the value that means no pending value, and it is also the fallback getPendingValue
        // returns.
        setPendingValue(key, -1);
    }

    private boolean setPendingValue(PooledText key, int value) {
        // Skips the write when the stored value already matches. Example: a stored "3" and a
        // request for 3 returns false without writing.
        if (getPendingValue(key) == value) {
            return false;
        }
        PooledText encoded = Values.fromInt(value);
        boolean changed = putStringValue(key, bonusKey, encoded);
        encoded.release();
        return changed;
    }

    public int getPendingValue(PooledText key) {
        return Values.toInt(getStringValue(key, bonusKey), -1);
    }

    public boolean isEnabledFlag() {
        return Values.toBool(getValue(enabledKey), false);
    }

    public int getIntValue() {
        return Values.toInt(getValue(pauseKey), 0);
    }

    public boolean isActive() {
        return Values.toBool(getValue(skipKey), false);
    }

    public boolean setActiveFlag(boolean paused) {
        PooledText encoded = Values.fromBool(paused);
        boolean changed = putValue(skipKey, encoded);
        encoded.release();
        return changed;
    }

    public long getLongValue() {
        // -1L is the fallback, so with no stored value every bit read through isBitSet is set.
        return Values.toLong(getValue(lifeKey), -1L);
    }

    public boolean setLongValue(long flags) {
        PooledText encoded = Values.fromLong(flags);
        boolean changed = putValue(lifeKey, encoded);
        encoded.release();
        return changed;
    }

    public boolean isLocked() {
        return Values.toBool(getValue(musicKey), false);
    }

    public boolean isReady() {
        return Values.toBool(getValue(rngKey), false);
    }

    public boolean canContinue() {
        // Without a stored entry the answer comes from mode: mode 0 allows continuing and mode 2
        // does not.
        PooledText value = getValue(continueKey);
        if (value == null) {
            return getMode() < 2;
        }
        return Values.toBool(value, false);
    }

    public PooledText getNextText() {
        return getValue(nextTextKey);
    }

    public PooledText getCurrentText() {
        return getValue(currentTextKey);
    }

    public boolean setCurrentText(PooledText text) {
        // A null text is rejected and an equal text is not written again, so the return value is
        // true only for a real write that the loader reports as changed.
        if (text == null) {
            return false;
        }
        PooledText current = getCurrentText();
        if (current != null && current.equals(text)) {
            return false;
        }
        return putValue(currentTextKey, text);
    }

    public void pauseInput() {
        // Called when phases 41 and 42 and advanceFromEnd begin; phase 40's entry step calls
        // stopInput instead.
        owner.resumeScenes();
    }

    public void stopInput() {
        owner.pauseScenes();
    }

    private void initCounters() {
        // Starts idle and dirty, so the first onPause after creation requests one redraw.
        idleFlag = true;
        idleDirty = true;
        idleTicks = 0;
    }

    private void updateCounters(int frameDelta) {
        boolean wasIdle = this.idleFlag;
        RendererManager renderer = owner.getRenderer();
        if (renderer != null) {
            // A missing renderer counts as idle.
            this.idleFlag = renderer.isIdle();
        } else {
            this.idleFlag = true;
        }
        if (this.idleFlag) {
            idleTicks = 0;
        } else {
            idleTicks += frameDelta;
        }
        // Any switch between idle and busy marks the state dirty for the next flushIdle.
        if (wasIdle != this.idleFlag) {
            idleDirty = true;
        }
    }

    public boolean isIdle() {
        // With timing disabled the screen is always idle, which keeps phase 40 from moving into
        // phase 42.
        return idleFlag || !owner.isTimingEnabled();
    }

    private void flushIdle() {
        if (idleFlag) {
            // While idle, a redraw is requested once per transition. While busy, redraws start
            // once busy time reaches 4000 and then repeat on every call. Example: at 3990 nothing
            // happens, and after a delta of 16 the total of 4006 triggers a redraw.
            if (!idleDirty) {
                return;
            }
        } else if (!idleFlag && idleTicks < 4000) {
            return;
        }
        RendererManager renderer = owner.getRenderer();
        if (renderer != null) {
            renderer.requestRedraw();
        }
        idleDirty = false;
    }

    private void bindClasses() {
        // Existing bindings are removed before new ones are attached, so calling this repeatedly
        // does not stack scenes.
        unbindObjects();
        ScreenConfig config = (ScreenConfig) getHandle();
        if (config.viewConfig != null) {
            PooledObject entry = config.viewConfig.createDrawable();
            // The drawable built from each config must be of the expected type; otherwise a
            // RuntimeException names the config.
            if (!(entry instanceof SettingsConfig)) {
                throw new RuntimeException(new StringBuffer(encodedStrings[12]).append(config.viewConfig).toString());
            }
            owner.attach((SettingsConfig) entry);
        }
        if (config.panelConfig != null) {
            PooledObject entry = config.panelConfig.createDrawable();
            if (!(entry instanceof SpriteNode)) {
                throw new RuntimeException(new StringBuffer(encodedStrings[13]).append(config.panelConfig).toString());
            }
            owner.attach((SpriteNode) entry);
        }
        if (config.overlayConfig != null) {
            PooledObject entry = config.overlayConfig.createDrawable();
            if (!(entry instanceof ScreenHook)) {
                throw new RuntimeException(new StringBuffer(encodedStrings[11]).append(config.overlayConfig).toString());
            }
            owner.attach((ScreenHook) entry);
        }
        ScreenView view = getPrimaryPanel();
        if (view != null) {
            // Wires the view to this screen, the navigation controller and the owner's view, then
            // applies the settings taken from its own handle.
            view.setGameScreen(this);
            view.setPageStack(getSecondaryPanel());
            view.setView(owner.getView());
            view.applySettings((SettingsConfig) view.getHandle());
        }
        // every public volatile field of the bound scenes receives the target frame rate.
        try {
            // Any failure while walking the scenes is caught and ignored, and so is any failure of
            // setInt on a field whose type cannot take an int, so binding never fails because of
            // this step.
            PooledIterator iter = owner.getSceneKeys();
            while (iter.hasNext()) {
                Attachable attachable = owner.getSceneByKey((PooledText) iter.next());
                Field[] fields = attachable.getClass().getFields();
                for (int i = 0; i < fields.length; ++i) {
                    Field field = fields[i];
                    int modifiers = field.getModifiers();
                    try {
                        if (Modifier.isPublic(modifiers) && Modifier.isVolatile(modifiers)) {
                            field.setInt(attachable, targetFps);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            iter.release();
            return;
        } catch (Throwable error) {
        }
    }

    public void unbindObjects() {
        // Removal runs in the order navigation, sub-screen, view. A panel whose config is absent
        // or whose scene is not found is skipped.
        NavigationController nav = getSecondaryPanel();
        if (nav != null) {
            owner.removeScene(nav);
        }
        SubScreen sub = getTertiaryPanel();
        if (sub != null) {
            owner.removeScene(sub);
        }
        ScreenView view = getPrimaryPanel();
        if (view != null) {
            owner.removeScene(view);
        }
    }

    public ScreenView getPrimaryPanel() {
        ScreenConfig config = (ScreenConfig) getHandle();
        if (config.viewConfig == null) {
            return null;
        }
        // The scene found under the config's key is cast, so a scene of another type under that
        // key throws ClassCastException. This and the two lookups below return null when their
        // config is absent.
        return (ScreenView) owner.getSceneByKey(config.viewConfig.key);
    }

    public NavigationController getSecondaryPanel() {
        ScreenConfig config = (ScreenConfig) getHandle();
        if (config.panelConfig == null) {
            return null;
        }
        return (NavigationController) owner.getSceneByKey(config.panelConfig.key);
    }

    public SubScreen getTertiaryPanel() {
        ScreenConfig config = (ScreenConfig) getHandle();
        if (config.overlayConfig == null) {
            return null;
        }
        return (SubScreen) owner.getSceneByKey(config.overlayConfig.key);
    }

    private void resetAll() {
        // Releases any earlier session's queue and pending texts before fresh state is set up.
        finishSession();
        started = true;
        phase = 0;
        phaseTicks = 0;
        substate = 0;
        substateTicks = 0;
        // A new queue is obtained for each session; finishSession releases it.
        eventQueue = ObjectQueue.obtain();
        substateTime = 0;
        substateChanged = false;
        hasPendingCard = false;
        bonusPending = false;
        freshSession = true;
        pauseVisited = false;
        sessionTimer = 0;
        hasCurrentCard = false;
        currentSelection = -1;
        currentCount = 0;
        currentOrder = -1;
        currentTimer = -1;
        currentBlocked = false;
        currentHidden = false;
        currentFlagC = false;
        retryCount = 0;
    }

    private void finishSession() {
        if (!started) {
            return;
        }
        // Must run before started is cleared, because abortSession returns early once started is
        // false.
        abortSession();
        clearCurrentCard();
        started = false;
        eventQueue.release();
        eventQueue = null;
        if (pendingCard != null) {
            pendingCard.release();
            pendingCard = null;
        }
        if (pendingTrack != null) {
            pendingTrack.release();
            pendingTrack = null;
        }
    }

    private void abortSession() {
        if (!started) {
            return;
        }
        // Phase 0 is not handled by processTick, so after an abort only a later changePhase starts
        // the machine again.
        phase = 0;
        phaseTicks = 0;
        // Empties the follow-up queue and enters substate 0.
        requestSubstate(0);
        bonusPending = false;
        ScreenView view = getPrimaryPanel();
        if (view != null) {
            view.restart();
        }
        NavigationController nav = getSecondaryPanel();
        if (nav != null) {
            nav.refresh();
        }
        SubScreen sub = getTertiaryPanel();
        if (sub != null) {
            sub.onPause();
        }
    }

    private void changePhase(int newPhase) {
        if (!started) {
            return;
        }
        // Requesting the current phase does nothing, not even restarting its substate.
        if (this.phase == newPhase) {
            return;
        }
        this.phase = newPhase;
        phaseTicks = 0;
        // Every phase starts at substate 10, its entry step. Example: changePhase(40) sets
        // substate 10, which phase 40 handles on the next tick.
        requestSubstate(10);
    }

    public void advanceFromEnd() {
        // Only acts in phase 40. Substate 100 then either shows the banner or, when the view holds
        // no count and no pending entries, returns to phase 10 as soon as it is entered.
        if (phase == 40) {
            pauseInput();
            ScreenView view = getPrimaryPanel();
            if (view != null) {
                view.setState(40);
            }
            requestSubstate(100);
        }
    }

    private void clearCurrentCard() {
        hasCurrentCard = false;
        // The key texts are owned copies, so they are released here before the references are
        // dropped.
        if (currentKey != null) {
            currentKey.release();
            currentKey = null;
        }
        if (nextKey != null) {
            nextKey.release();
            nextKey = null;
        }
        currentSelection = -1;
        currentCount = 0;
        currentOrder = -1;
        currentTimer = -1;
        currentBlocked = false;
        currentHidden = false;
        currentFlagC = false;
    }

    private void loadCurrentCard() {
        clearCurrentCard();
        ScreenView view = getPrimaryPanel();
        if (view == null) {
            return;
        }
        if (!view.isOpen()) {
            return;
        }
        // Without a current key the method returns with hasCurrentCard still false and every value
        // cleared.
        currentKey = view.getCurrentKey();
        if (currentKey == null) {
            return;
        }
        hasCurrentCard = true;
        // Copies are kept so the snapshot stays valid after the view moves on to another card.
        currentKey = currentKey.copy();
        nextKey = view.getNextKey();
        if (nextKey != null) {
            nextKey = nextKey.copy();
        }
        currentSelection = view.getSelection();
        currentCount = view.getCountValue();
        currentOrder = view.getOrderIndex();
        currentTimer = view.getTimerValue();
        currentBlocked = view.isBlocked();
        currentHidden = view.isHidden();
    }

    private void loadCardFlags() {
        loadCurrentCard();
        if (!hasCurrentCard) {
            return;
        }
        ScreenView view = getPrimaryPanel();
        if (view == null) {
            return;
        }
        // Replaces order, timer and blocked with the view's new values. An order of -1 means
        // hidden.
        currentOrder = view.getNewOrder();
        currentTimer = view.getNewTimer();
        currentBlocked = view.isNewBlocked();
        currentHidden = currentOrder == -1;
    }

    private void loadPendingCard() {
        clearCurrentCard();
        // Rebuilds the snapshot from per-card stored entries, with 0 or false for anything
        // missing. Without a pending card the snapshot stays cleared.
        if (hasPendingCard && pendingCard != null) {
            hasCurrentCard = true;
            currentKey = pendingCard.copy();
            nextKey = getNextCard(currentKey, null);
            if (nextKey != null) {
                nextKey = nextKey.copy();
            }
            currentSelection = getCardSelection(currentKey, 0);
            currentCount = getCardSlot(currentKey, 0);
            currentOrder = getCardOrder(currentKey, 0);
            currentTimer = getCardTimer(currentKey, 0);
            currentBlocked = isCardBlocked(currentKey, false);
            currentHidden = isCardHidden(currentKey, false);
            return;
        }
    }

    /* advances the current phase by the elapsed frame time; each phase reacts to its substate
     * and then the substate exit conditions are checked.
     */
    private void processTick(int frameDelta) {
        ScreenView view = getPrimaryPanel();
        NavigationController nav = getSecondaryPanel();
        SubScreen sub = getTertiaryPanel();
        // Ticks advance only while all three panels are bound; otherwise phaseTicks and the
        // substates stay frozen.
        if (view != null && nav != null && sub != null) {
            phaseTicks += frameDelta;
            // Runs before the phase switch, so a timeout or an exit inside it can change phase or
            // substate before this tick's phase logic reads them.
            tickSubstate(frameDelta);
            switch (phase) {
                case 10:
                    switch (substate) {
                        case 10:
                            // Resets all panels, syncs play status and shows the tool. Substate 20
                            // then becomes 23 after one onPause, and 23 moves on to phase 11.
                            view.restart();
                            nav.refresh();
                            sub.onPause();
                            updateStatus();
                            owner.getRenderer().flushRedraw();
                            ObjectPool.cleanup();
                            view.setActive(false);
                            view.setState(0);
                            nav.setActive(true);
                            sub.removeAboveLevel(0);
                            nav.showTool();
                            requestSubstate(20);
                            break;
                        case 11:
                        case 23:
                            // changePhase(11) first sets substate 10; requesting 11 straight after
                            // means phase 11 skips its entry step and starts polling the tool
                            // transition.
                            changePhase(11);
                            requestSubstate(11);
                            break;
                        case 106:
                            changePhase(11);
                            break;
                        default:
                            break;
                    }
                    break;
                case 11: {
                    // Read on every tick of phase 11; only substates 11 and 23 act on it. Each
                    // branch restarts the transition, so a state is handled once.
                    StateTransition transition = nav.currentTool();
                    switch (substate) {
                        case 10:
                            nav.showTool();
                            requestSubstate(20);
                            break;
                        case 11:
                        case 23:
                            if (transition != null) {
                                // The states are checked in order paused, waiting, finished,
                                // active. A paused transition leads either to the end screen or to
                                // handleToggle.
                                if (transition.isPaused()) {
                                    transition.restart();
                                    if (GameSettings.endScreenEnabled) {
                                        changePhase(90);
                                    } else {
                                        requestSubstate(0);
                                        handleToggle();
                                    }
                                } else if (transition.isWaiting()) {
                                    transition.restart();
                                    requestSubstate(100);
                                } else if (transition.isFinished()) {
                                    transition.restart();
                                    startPlayback();
                                } else if (transition.isActive()) {
                                    transition.restart();
                                    changePhase(20);
                                    // Captures whether a pending card is in play; the card and
                                    // track copies below outlive the transition they came from.
                                    hasPendingCard = transition.isReady();
                                    if (pendingCard != null) {
                                        pendingCard.release();
                                    }
                                    pendingCard = transition.getMusic();
                                    if (pendingCard != null) {
                                        pendingCard = pendingCard.copy();
                                    }
                                    if (pendingTrack != null) {
                                        pendingTrack.release();
                                    }
                                    pendingTrack = transition.getPendingTrack();
                                    if (pendingTrack != null) {
                                        pendingTrack = pendingTrack.copy();
                                    }
                                }
                            }
                            break;
                        case 106:
                            requestSubstate(11);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 20:
                    switch (substate) {
                        case 10:
                            // A pending card the view cannot enter is loaded from its stored
                            // entries, so substate 22 can show the notice at its position.
                            // Otherwise substate 21 shows a plain notice.
                            if (hasPendingCard && !view.canEnter(null)) {
                                loadPendingCard();
                                requestSubstate(22);
                            } else {
                                requestSubstate(21);
                            }
                            // A nonzero remaining licence value overrides the choice above.
                            // changePhase then resets the substate to 10 in phase 90 or 100.
                            if (owner.getLicenseRemaining() != 0L) {
                                if (GameSettings.endScreenEnabled) {
                                    changePhase(90);
                                } else {
                                    changePhase(100);
                                }
                            }
                            break;
                        case 11: {
                            // Reached after substate 23 requests 11. The controller is restarted
                            // before play moves on through phase 47.
                            Controller controller = view.getController();
                            if (controller != null) {
                                controller.restart();
                            }
                            changePhase(47);
                            break;
                        }
                        case 23: {
                            owner.getRenderer().flushRedraw();
                            view.setCards(pendingCard, pendingTrack);
                            bonusPending = false;
                            // A pending card the view can enter skips play and goes straight to
                            // phase 110.
                            if (hasPendingCard && view.canEnter(null)) {
                                nav.onStop();
                                changePhase(110);
                                break;
                            }
                            ScorePlaylist playlist = view.getPlaylist();
                            if (playlist == null) {
                                throw new RuntimeException(new StringBuffer(encodedStrings[8]).append(pendingCard).toString());
                            }
                            // A pending card the playlist does not accept is dropped. Without a
                            // pending card, the playlist starts over.
                            if (hasPendingCard && !playlist.accepts(view.getPendingKey(null))) {
                                hasPendingCard = false;
                            }
                            if (!hasPendingCard) {
                                playlist.reset();
                            }
                            view.resetState();
                            view.clearSlots();
                            view.unlockSlots();
                            if (hasPendingCard) {
                                // May set bonusPending from the stored secondary flag, which sends
                                // the flow on to phase 30 below.
                                beginEvent();
                            }
                            if (bonusPending) {
                                bonusPending = false;
                                changePhase(30);
                                break;
                            }
                            requestSubstate(11);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 30:
                    switch (substate) {
                        case 10:
                            // Depth cap: with sound enabled and no monitoring, a playlist holding
                            // AbstractGame.maxDepth or more entries ends the session. Phase 40
                            // repeats the same check.
                            if (AbstractGame.soundEnabled && !isMonitoring() && view.getPlaylist().getCount() >= AbstractGame.maxDepth) {
                                if (GameSettings.endScreenEnabled) {
                                    changePhase(90);
                                    break;
                                }
                                changePhase(100);
                                break;
                            }
                            loadCardFlags();
                            requestSubstate(22);
                            break;
                        case 11: {
                            // Clears the bonus flag before the commit, so the stored secondary
                            // entry is written as false.
                            bonusPending = false;
                            tryCommitEvent(false);
                            Controller controller = view.getController();
                            if (controller != null) {
                                controller.onPause();
                            }
                            changePhase(47);
                            break;
                        }
                        case 17:
                            loadCardFlags();
                            requestSubstate(22);
                            break;
                        case 23: {
                            ScorePlaylist playlist = view.getPlaylist();
                            if (playlist == null) {
                                throw new RuntimeException(new StringBuffer(encodedStrings[8]).append(pendingCard).toString());
                            }
                            boolean ok;
                            // A restart advances past every entry equal to getFirst's value.
                            // Example: first 3 and current 3 after next, so next runs again;
                            // current 5 ends the loop. Without autoAdvance one more step is taken.
                            // Any failed step ends the session.
                            if (restartRequested) {
                                view.lockSlots();
                                owner.getRenderer().flushRedraw();
                                restartRequested = false;
                                ok = playlist.next();
                                if (ok) {
                                    int first = playlist.getFirst();
                                    while (playlist.getCurrent() == first) {
                                        ok = playlist.next();
                                        if (!ok) {
                                            break;
                                        }
                                    }
                                }
                                if (ok && !autoAdvance) {
                                    ok = playlist.next();
                                }
                            } else {
                                // Without a restart request, the playlist only steps forward when
                                // it reports a next entry.
                                ok = playlist.hasNext();
                                if (ok) {
                                    view.lockSlots();
                                    owner.getRenderer().flushRedraw();
                                    ok = playlist.next();
                                }
                            }
                            if (!ok) {
                                if (GameSettings.endScreenEnabled) {
                                    changePhase(90);
                                    break;
                                }
                                changePhase(110);
                                break;
                            }
                            view.clearSlots();
                            view.unlockSlots();
                            // With an empty queue this goes to substate 11, which moves on to
                            // phase 47.
                            popSubstate();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 40:
                case 43:
                    switch (substate) {
                        case 10:
                            if (AbstractGame.soundEnabled && !isMonitoring() && view.getPlaylist().getCount() >= AbstractGame.maxDepth) {
                                if (GameSettings.endScreenEnabled) {
                                    changePhase(90);
                                    break;
                                }
                                changePhase(100);
                                break;
                            }
                            // Input stops and every navigation page is cleared before the view
                            // becomes active in state 10.
                            stopInput();
                            nav.dismissOverlay();
                            nav.removeAllPages();
                            view.setState(10);
                            view.setActive(true);
                            if (GameSettings.timerResetEnabled && (sessionTimer < 0 || sessionTimer >= 60000)) {
                                sessionTimer = 0;
                            }
                            // Phase 43 stays in substate 0, which this switch does not handle. The
                            // return skips checkSubstateExit for this tick.
                            if (phase == 43) {
                                requestSubstate(0);
                                return;
                            }
                            if (view.isReadyToEnd()) {
                                requestSubstate(90);
                                break;
                            }
                            popSubstate();
                            break;
                        case 11:
                            // Checks run in a fixed order: busy, then skip allowed, full,
                            // remaining, not empty, empty. So a full view goes to phase 50 even
                            // when it also reports remaining entries.
                            if (!isIdle()) {
                                changePhase(42);
                                return;
                            }
                            if (skipAllowed) {
                                changePhase(10);
                                break;
                            }
                            if (view.isFull()) {
                                changePhase(50);
                                break;
                            }
                            if (view.hasRemaining()) {
                                changePhase(45);
                                break;
                            }
                            // A view that is not empty and not ready to end keeps waiting in
                            // substate 11.
                            if (!view.isEmpty()) {
                                if (view.isReadyToEnd()) {
                                    requestSubstate(90);
                                    break;
                                }
                                break;
                            }
                            changePhase(70);
                            break;
                        case 106:
                            // Substate 106 in phases 40 and 43 reruns the entry step.
                            requestSubstate(10);
                            break;
                        default:
                            break;
                    }
                    break;
                case 41:
                case 42:
                    switch (substate) {
                        case 10:
                            pauseInput();
                            view.setState(20);
                            nav.showSpinner();
                            popSubstate();
                            break;
                        case 11:
                            // Phase 42 returns to 40 once idle again. Phase 41 waits here until
                            // the space key sends it back.
                            if (phase == 42 && isIdle()) {
                                changePhase(40);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 45:
                    switch (substate) {
                        case 10:
                            view.setTarget(25);
                            view.setState(43);
                            nav.showSidebar();
                            popSubstate();
                            break;
                        case 11: {
                            // Pages are cleared in every exit to phase 40. A started effect
                            // flushes the view's queue, a cancelled one resets slots, stops all
                            // and commits, and an expired one drops pending entries. Any other
                            // effect state keeps waiting.
                            Effect effect = (Effect) nav.findPage(Effect.class);
                            if (effect != null) {
                                if (effect.isStarted()) {
                                    nav.removeAllPages();
                                    view.flushQueue();
                                    changePhase(40);
                                    break;
                                }
                                if (effect.isCancelled()) {
                                    nav.removeAllPages();
                                    view.resetSlots();
                                    view.stopAll();
                                    tryCommitEvent(false);
                                    changePhase(40);
                                    break;
                                }
                                if (effect.isExpired()) {
                                    nav.removeAllPages();
                                    view.dropPending();
                                    changePhase(40);
                                }
                                break;
                            }
                            nav.removeAllPages();
                            changePhase(40);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 47:
                    pauseVisited = true;
                    // Phase 47 ignores its substate and decides on its first tick: zero remaining
                    // licence goes to phase 40, anything else to 43.
                    if (owner.getLicenseRemaining() == 0L) {
                        changePhase(40);
                        break;
                    }
                    changePhase(43);
                    break;
                case 50:
                    switch (substate) {
                        case 10:
                            sub.clearSlots();
                            sub.removeAboveLevel(2);
                            view.setState(32);
                            view.prepareSlots();
                            view.loadSlots();
                            view.syncSlots();
                            view.applySlots();
                            view.showSlots();
                            // Skips substate 11 and goes to 12, which waits for the stage.
                            requestSubstate(12);
                            break;
                        case 11:
                            changePhase(30);
                            break;
                        case 12:
                            // Waits until the view is not paused and stage 2 is ready. An
                            // exhausted playlist ends the session; otherwise the bonus flag is
                            // set, the pending value is cleared and the event committed before the
                            // drawer opens.
                            if (!view.isPaused() && view.isStageReady(2)) {
                                ScorePlaylist playlist = view.getPlaylist();
                                if (playlist == null) {
                                    throw new RuntimeException(new StringBuffer(encodedStrings[8]).append(pendingCard).toString());
                                }
                                if (!playlist.hasNext()) {
                                    changePhase(110);
                                } else {
                                    view.setState(42);
                                    bonusPending = true;
                                    clearPendingValue(null);
                                    tryCommitEvent(false);
                                    nav.showDrawer();
                                    requestSubstate(13);
                                }
                            }
                            break;
                        case 13: {
                            // With timing enabled the sequencer is not consulted. The pop then
                            // leads to substate 11 and on to phase 30.
                            if (owner.isTimingEnabled()) {
                                popSubstate();
                                break;
                            }
                            Sequencer seq = (Sequencer) nav.findPage(Sequencer.class);
                            if (seq != null) {
                                // A playing sequencer hands over to startPlayback and a pending
                                // one is advanced; a busy one keeps this substate waiting.
                                if (seq.isPlaying()) {
                                    seq.stopPlayback();
                                    startPlayback();
                                    break;
                                }
                                if (seq.isPending()) {
                                    seq.stopPlayback();
                                    seq.advance();
                                    break;
                                }
                                if (seq.isBusy()) {
                                    break;
                                }
                            }
                            popSubstate();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 70:
                    switch (substate) {
                        case 10: {
                            // Counts each entry into phase 70. resetAll sets it back to zero.
                            ++retryCount;
                            sub.clearSlots();
                            sub.removeAboveLevel(4);
                            view.setTarget(50);
                            view.prepareHiddenSlots();
                            view.syncSlots();
                            view.setState(31);
                            view.showNotice2();
                            // A true commit stores the slot of the current card when it carries
                            // the saved marker.
                            commitEvent(true);
                            view.hideSlots();
                            requestSubstate(12);
                            break;
                        }
                        case 11:
                            loadCurrentCard();
                            clearCurrentCard();
                            changePhase(10);
                            break;
                        case 12:
                            // Waits while the view reports timing blocked.
                            if (view.isTimingBlocked()) {
                                break;
                            }
                            if (owner.isTimingEnabled()) {
                                sub.removeAboveLevel(4);
                            }
                            view.setState(41);
                            nav.showPanel();
                            requestSubstate(13);
                            break;
                        case 13:
                            // With an overlay panel present, a shown menu resets slots and moves
                            // to substate 14. A menu neither shown nor hidden keeps waiting, and
                            // any other case pops.
                            if (nav.findPage(OverlayPanel.class) != null) {
                                if (nav.isMenuShown()) {
                                    nav.removeAllPages();
                                    view.resetSlots();
                                    requestSubstate(14);
                                    break;
                                }
                                if (!nav.isMenuHidden()) {
                                    break;
                                }
                            }
                            popSubstate();
                            break;
                        case 14:
                            // Waits while the top page is enabled, then clears pages and resumes
                            // play.
                            if (nav.isTopEnabled()) {
                                break;
                            }
                            nav.clearPages();
                            changePhase(40);
                            break;
                        default:
                            break;
                    }
                    break;
                case 110:
                    switch (substate) {
                        case 10: {
                            sub.clearSlots();
                            sub.setActive(false);
                            view.setLocked(true);
                            view.setState(40);
                            commitEvent(true);
                            nav.removeAllPages();
                            // With timing enabled no substate is requested here, so substate 10
                            // runs again on later ticks.
                            if (!owner.isTimingEnabled()) {
                                nav.showSheet();
                                requestSubstate(13);
                            }
                            break;
                        }
                        case 11:
                            changePhase(10);
                            break;
                        case 13: {
                            if (owner.isTimingEnabled()) {
                                popSubstate();
                                break;
                            }
                            Sequencer seq = (Sequencer) nav.findPage(Sequencer.class);
                            if (seq != null) {
                                if (seq.isPlaying()) {
                                    seq.stopPlayback();
                                    startPlayback();
                                    break;
                                }
                                if (seq.isPending()) {
                                    seq.stopPlayback();
                                    seq.advance();
                                    break;
                                }
                                if (seq.isBusy()) {
                                    break;
                                }
                            }
                            popSubstate();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Evaluated after the phase logic, so a substate entered on this tick can already pass
            // its exit check.
            checkSubstateExit();
            return;
        }
    }

    private void markSubstateChanged() {
        substateChanged = true;
    }

    private void changeSubstate(int newSubstate) {
        if (!started) {
            return;
        }
        // Re-entering the current substate does nothing, so entry actions are not repeated.
        if (this.substate == newSubstate) {
            return;
        }
        this.substate = newSubstate;
        // Counters and the frame flag reset, so timeouts and one-frame waits are measured from
        // this change.
        substateChanged = false;
        substateTime = 0;
        substateTicks = 0;
        onSubstateEntered();
    }

    private void requestSubstate(int newSubstate) {
        if (!started) {
            return;
        }
        // Emptied even when the substate stays the same.
        eventQueue.clear();
        changeSubstate(newSubstate);
    }

    private void popSubstate() {
        if (!started) {
            return;
        }
        QueuedEvent event = (QueuedEvent) eventQueue.poll();
        // Substate 11 is the shared continue step when nothing is queued.
        if (event == null) {
            changeSubstate(11);
        } else {
            changeSubstate(event.getSubstate());
            event.release();
        }
    }

    private void onSubstateEntered() {
        ScreenView view = getPrimaryPanel();
        NavigationController nav = getSecondaryPanel();
        SubScreen sub = getTertiaryPanel();
        if (view != null && nav != null && sub != null) {
            switch (substate) {
                case 21:
                    nav.showNotice();
                    break;
                case 22:
                    // The positioned notice is used only when a card snapshot with a non-negative
                    // order exists.
                    if (hasCurrentCard && currentOrder >= 0) {
                        nav.showNoticeAt(currentSelection, currentOrder, currentTimer, currentBlocked);
                        break;
                    }
                    nav.showNotice();
                    break;
                case 90:
                    view.setState(50);
                    break;
                case 100:
                    // With no count and no pending entries the banner is skipped and the session
                    // returns to phase 10 during entry.
                    if (view.getCountValue() == 0 && view.getPendingCount() == 0) {
                        changePhase(10);
                        break;
                    }
                    nav.showBanner();
                    break;
                default:
                    break;
            }
            // Runs after each entry action, so a card snapshot feeds only one notice.
            clearCurrentCard();
            return;
        }
    }

    private void tickSubstate(int frameDelta) {
        ScreenView view = getPrimaryPanel();
        NavigationController nav = getSecondaryPanel();
        SubScreen sub = getTertiaryPanel();
        if (view != null && nav != null && sub != null) {
            substateTicks += frameDelta;
            switch (substate) {
                case 14:
                case 15:
                case 106:
                    substateTime += frameDelta;
                    // Example: with a delta of 16 the limit is reached on the 313th tick, at 5008.
                    // abortSession sets phase 0 first, so the move to phase 10 is not ignored even
                    // when the phase was already 10.
                    if (substateTime >= 5000) {
                        abortSession();
                        changePhase(10);
                        return;
                    }
                    break;
                case 90:
                case 100:
                    // Substates 90 and 100 are checked here as well as after the phase switch, so
                    // they can exit twice in one tick.
                    checkSubstateExit();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    private void checkSubstateExit() {
        ScreenView view = getPrimaryPanel();
        NavigationController nav = getSecondaryPanel();
        SubScreen sub = getTertiaryPanel();
        if (view != null && nav != null && sub != null) {
            switch (substate) {
                case 20:
                    if (substateChanged) {
                        changeSubstate(23);
                    }
                    break;
                case 21:
                case 22:
                    // Reads as !substateChanged || (topEnabled && !topVisible): after a frame has
                    // passed, the move to 23 waits only while the top page is enabled but hidden.
                    if (!substateChanged || nav.isTopEnabled() && !nav.isTopVisible()) {
                        break;
                    }
                    changeSubstate(23);
                    break;
                case 90: {
                    PointerTarget target = (PointerTarget) nav.findPage(PointerTarget.class);
                    if (target != null) {
                        // When reset reports true the view's frames are flushed and the target
                        // shown. The step waits until the target is ready, or, without a target,
                        // while the top page is visible.
                        if (target.reset()) {
                            view.flushFrames();
                            target.show();
                        }
                        if (!target.isReady()) {
                            break;
                        }
                    } else if (nav.isTopVisible()) {
                        break;
                    }
                    view.setState(10);
                    popSubstate();
                    break;
                }
                case 100:
                    // Only acts with timing disabled. The pulse is checked in order on, done,
                    // busy. Any other state, or no pulse page at all, moves to substate 106, which
                    // times out after 5000.
                    if (!owner.isTimingEnabled()) {
                        ButtonPulse pulse = (ButtonPulse) nav.findPage(ButtonPulse.class);
                        if (pulse != null) {
                            if (pulse.isOn()) {
                                pulse.reset();
                                pulse.advance();
                                break;
                            }
                            if (pulse.isDone()) {
                                pulse.reset();
                                // The event is committed only when the view still holds a count or
                                // pending entries.
                                if (view.getCountValue() != 0 || view.getPendingCount() != 0) {
                                    tryCommitEvent(false);
                                }
                                changePhase(10);
                                break;
                            }
                            if (pulse.isBusy()) {
                                break;
                            }
                        }
                        requestSubstate(106);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public boolean isTransitioning() {
        // True in phases 40 to 46 except during their entry substate. Example: phase 45 substate
        // 11 gives true, and phase 47 gives false.
        if (phase >= 40 && phase <= 46) {
            if (substate == 10) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void clearOverlay() {
        overlayVisible = false;
    }

    private void clearOverlayAgain() {
        overlayVisible = false;
    }

    public boolean isOverlayVisible() {
        // When the overlay is not visible, the stored enabled flag and the stored pause integer
        // answer instead.
        if (overlayVisible) {
            return true;
        }
        return isEnabledFlag();
    }

    public int getOverlayValue() {
        if (overlayVisible) {
            return overlayValue;
        }
        return getIntValue();
    }

    protected void bindConfig(Config config) {
    }

    protected void bindHandle(ResourceView handle) {
        // The parent binds first and the type check follows. The ScreenConfig casts throughout
        // this class depend on this check.
        super.bindHandle(handle);
        if (!(handle instanceof ScreenConfig)) {
            throw new RuntimeException(new StringBuffer(encodedStrings[16]).append(handle).toString());
        }
    }

    protected void onDetach() {
        // Tears down this screen's session, panels and renderers before the parent detaches.
        stop();
        super.onDetach();
    }

    public void onShow() {
        start();
    }

    public void onTick(int frameDelta) {
        // Idle counters update before the state machine so that isIdle reflects this frame.
        beforeTick(frameDelta);
        updateCounters(frameDelta);
        processTick(frameDelta);
    }

    public void onPause() {
        // Lets substates 20 to 22 pass their one-frame wait on the next tick.
        markSubstateChanged();
        flushIdle();
        afterFrame();
    }

    public boolean onKeyEvent(KeyPressInput event) {
        if (event.keyCode == KeyEvent.VK_SPACE) {
            // Space toggles phase 40 to 41 and back again. It is ignored while a SceneAware page
            // is open, and it is consumed in any phase even when nothing changes.
            if (phase == 40) {
                NavigationController nav = getSecondaryPanel();
                if (nav != null && nav.findPage(SceneAware.class) != null) {
                    return true;
                }
                changePhase(41);
            } else if (phase == 41) {
                changePhase(40);
            }
            return true;
        }
        // Every key other than space is left to other handlers.
        return false;
    }

    public boolean onKeyRelease(KeyReleaseInput event) {
        return false;
    }

    public static GameScreen getInstance() {
        return (GameScreen) pool.obtain();
    }

    public void release() {
        pool.recycle(this);
    }

    public void onCreate() {
        super.onCreate();
        // Sets started and phase 0, so a later start can enter phase 10.
        resetAll();
        initCounters();
        targetFps = 601;
    }

    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    public final void afterFrame() {
    }

    public final void beforeTick(int frameDelta) {
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as NoClassDefFoundError carrying the same message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /* strings shorter than two characters get their first character flipped first. */
    private static char[] decodeString(String s) {
        char[] chars = s.toCharArray();
        int length;
        // The array is changed in place and returned; only a length of one is altered.
        if (chars.length == 0) return chars;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x4a;
        return chars;
    }

    /* xors every character with a five-step repeating key and interns the result. */
    private static String buildString(char[] chars) {
        int i = 0;
        int remaining = chars.length;
        int key;
        do {
            if (remaining > 0) {
                remaining--;
            } else {
                // Interning makes equal results share one String instance.
                return (new String(chars)).intern();
            }
            switch (i % 5) {
                case 0:
                    key = '`';
                    break;

                case 1:
                    key = '\035';
                    break;

                case 2:
                    key = 'H';
                    break;

                case 3:
                    key = 'J';
                    break;

                // Positions 3 and 4 in each group of five use the same key.
                default:
                    key = 'J';
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (true);
    }
}
