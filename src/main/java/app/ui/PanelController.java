/*
 * Drives a pooled on-screen panel: applyLayout builds graphics nodes, animators, edge-effect
 * drawables, a level counter, a frame indicator and a popup text from a LayoutState. Each section
 * has its own load and release method, and clearAllSlots calls all the release methods together.
 * tick advances the open/close progress, the edge-effect alpha phases, the eased level display and
 * any deferred frame refresh. setActive pushes the shared active flag to every section through
 * refreshAll, and animators report back through the AnimatorListener callbacks, which route to the
 * host ScreenView's controller. Instances come from a static ObjectPool via create, which binds
 * the host that nearly every method dereferences, so create must come before applyLayout and the
 * hooks.
 */
package app.ui;

import app.game.Effect;
import app.game.NavigationController;
import app.gfx.LineLayout;
import app.gfx.PooledBlendedDrawable;
import app.gfx.TextFlow;
import app.gfx.ViewComponent;
import app.gfx.geom.Rect;
import app.cache.settings.LayoutState;
import neat.fixed.geom.Transform;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.TextBuilder;
import neat.util.TextUtil;

/**
 * Pooled panel controller bound to a ScreenView. Manages a primary node, several animators,
 * edge effect nodes, a level counter, a frame indicator and a popup text.
 */
public class PanelController implements Poolable, AnimatorListener {

    // --- Pool (all instances obtained from this pool). ---
    private static ObjectPool pool;

    // --- Reference back to the host ScreenView. ---
    private ScreenView host = null;

    // --- Panel state. ---
    private boolean active;
    /**
     * Cached result of host.canAdvance(), refreshed only by syncRunning; it gates both pointer
     * hit-tests and animator activation in applyLidStates.
     */
    private boolean running;

    // --- Primary node and its optional hit rect. ---
    private ViewComponent primaryNode = null;
    /**
     * Bounds computed from layout.cursor and released in releaseGraphics; while null, hitCheck
     * accepts every point.
     */
    private Rect hitTester = null;

    // --- Animators. ---
    private Animator idleNode = null;
    /**
     * Scaled by 1 - progress in endHold and hidden once progress reaches 1, so it mirrors
     * openingNode during the transition.
     */
    private Animator closingNode = null;
    // Only loaded in compact mode.
    private Animator openingNode = null;

    // Animation state.
    // 0 = idle
    // 1 = opening
    // 2 = open
    // 3 = closing
    private int animState;
    // Transition progress from 0 to 1.
    private float progress;

    /**
     * Its hover flag doubles as a pause switch: setBlinkPaused drives it from applyFrame, and
     * handleTouch binds a rect to this animator.
     */
    private Animator blinkNode = null;
    /**
     * Its start and stop callbacks toggle host.setTalking; applyLidVisibility and applyLidStates
     * keep it disabled and inactive in compact mode.
     */
    private Animator talkNode = null;

    // --- Edge effect nodes. ---
    private PooledBlendedDrawable effectA = null;
    /**
     * effectB and effectC both follow effectAlphaB; effectB applies it through setBlend and
     * effectC through setMirror.
     */
    private PooledBlendedDrawable effectB = null;
    private PooledBlendedDrawable effectC = null;

    // 0 = not animating
    // 1 = ramping in
    // 2 = hold
    // 3 = fading out
    // 4 = ramping in (effectAlphaA only)
    // 5 = hold
    // 6 = fading out
    private int effectPhase;
    /**
     * Shared by both sequences: phases 1-3 ramp it with effectAlphaB, and phases 4-6 pulse it
     * alone.
     */
    private float effectAlphaA;
    private float effectAlphaB;
    /**
     * Milliseconds accumulated during the hold phases 2 and 5; reset to 0 on entering each hold.
     */
    private int phaseTicks;

    // --- Level counter. ---
    private PooledText counterFont = null;
    /**
     * Created only when counterFont exists and the layout supplies the overlay component.
     */
    private TextFlow counterText = null;
    private PooledText counterPrefix = null;          // prefix text for the counter

    // level: target value. maxLevel: upper bound. digitCount: number of decimal digits of maxLevel.
    private int level;
    private int maxLevel;
    /**
     * Example from loadCounter: maxLevel 250 divides down 250 to 25 to 2, so digitCount becomes 3;
     * a maxLevel below 10, including 0, gives 1.
     */
    private int digitCount;

    // Displayed level in fixed point (10 fractional bits), eased toward `level`.
    private long scaledLevel;
    /**
     * Milliseconds below one 50 ms step, carried between advanceScale calls so that short ticks
     * still add up.
     */
    private int tickRemainder;

    // Base transform of counterText.
    private Transform counterTransform = null;

    // Largest value `level` has reached since the last resetPeak().
    private int peakLevel;

    // --- Frame indicator. ---
    private int frame;
    /**
     * The valid frame range is 0 to frameCount inclusive, so a panel with 3 frames has 4 states.
     */
    private int frameCount;

    /**
     * Background node created disabled in loadFrames; applyFrame enables it with `active`.
     */
    private ViewComponent bubbleNode = null;
    private PooledList frameNodes = null;       // cell nodes
    /**
     * Holds frameCount + 1 entries, one for each frame value from 0 to frameCount.
     */
    private PooledList frameTables = null;       // per-frame lists of cell transforms

    /**
     * Copied font name, from `divider` or from counterFont; frameTextNode is created only when
     * this is set.
     */
    private PooledText frameTextRef = null;
    private TextFlow frameTextNode = null;
    private PooledText frameTextTag = null;
    /**
     * Base transform of frameTextNode; applyFrame concatenates the centering offset onto it on
     * every refresh.
     */
    private Transform frameTextMatrix = null;

    // Set when stepping back a frame; cleared once the host is no longer paused.
    private boolean pendingStop;

    // Texts played on entering / leaving a frame.
    private PooledText onEnterRef = null;
    /**
     * Played by prevFrame. Both refs come from host.resolveText and go back through
     * host.releaseText in releaseFrames.
     */
    private PooledText onExitRef = null;

    // --- Popup text. ---
    // uniform: popupTextC + max. range: popupTextA + min + popupTextB + max.
    private PooledText popupRef = null;
    /**
     * Created only when popupRef exists; it starts disabled until a setPopup call marks the state
     * dirty.
     */
    private TextFlow popupTextNode = null;
    private PooledText popupTextA = null;
    private PooledText popupTextB = null;
    private PooledText popupTextC = null;

    private boolean popupDirty;        // true once popupMin/Max were set
    private boolean popupUniform;      // true when set via setPopupUniform
    /**
     * In uniform mode both hold the same value.
     */
    private int popupMin, popupMax;

    // Cached Class references loaded via Class.forName.
    private static Class hostClass;
    private static Class listenerClass;

    // Decoded message strings.
    private static String[] messages;
    static {
        // Seven message prefixes; the exception paths below use slots 1 to 5 and append the
        // offending value.
        String[] arr = new String[7];
        char[] chars = "".toCharArray();
        { int xorKey = 0;
          for (int xorIdx = 0; xorIdx < chars.length; xorIdx++) {
              // The key index cycles through 0 to 4 via (xorKey + 1) % 5, so each character is
              // XORed with one of five constants in rotation.
              chars[xorIdx] ^= xorKey == 0 ? 95 : xorKey == 1 ? 77 : xorKey == 2 ? 9 : xorKey == 3 ? 71 : 110;
              xorKey = (xorKey + 1) % 5; } }
        // The result is interned, so equal messages share one String instance.
        String s = new String(chars).intern();
        arr[0] = s;
        chars = "".toCharArray();
        { int xorKey = 0;
          for (int xorIdx = 0; xorIdx < chars.length; xorIdx++) {
              chars[xorIdx] ^= xorKey == 0 ? 95 : xorKey == 1 ? 77 : xorKey == 2 ? 9 : xorKey == 3 ? 71 : 110;
              xorKey = (xorKey + 1) % 5; } }
        s = new String(chars).intern();
        arr[1] = s;
        chars = "".toCharArray();
        { int xorKey = 0;
          for (int xorIdx = 0; xorIdx < chars.length; xorIdx++) {
              chars[xorIdx] ^= xorKey == 0 ? 95 : xorKey == 1 ? 77 : xorKey == 2 ? 9 : xorKey == 3 ? 71 : 110;
              xorKey = (xorKey + 1) % 5; } }
        s = new String(chars).intern();
        arr[2] = s;
        chars = "".toCharArray();
        { int xorKey = 0;
          for (int xorIdx = 0; xorIdx < chars.length; xorIdx++) {
              chars[xorIdx] ^= xorKey == 0 ? 95 : xorKey == 1 ? 77 : xorKey == 2 ? 9 : xorKey == 3 ? 71 : 110;
              xorKey = (xorKey + 1) % 5; } }
        s = new String(chars).intern();
        arr[3] = s;
        chars = "".toCharArray();
        { int xorKey = 0;
          for (int xorIdx = 0; xorIdx < chars.length; xorIdx++) {
              chars[xorIdx] ^= xorKey == 0 ? 95 : xorKey == 1 ? 77 : xorKey == 2 ? 9 : xorKey == 3 ? 71 : 110;
              xorKey = (xorKey + 1) % 5; } }
        s = new String(chars).intern();
        arr[4] = s;
        chars = "".toCharArray();
        { int xorKey = 0;
          for (int xorIdx = 0; xorIdx < chars.length; xorIdx++) {
              chars[xorIdx] ^= xorKey == 0 ? 95 : xorKey == 1 ? 77 : xorKey == 2 ? 9 : xorKey == 3 ? 71 : 110;
              xorKey = (xorKey + 1) % 5; } }
        s = new String(chars).intern();
        arr[5] = s;
        chars = "".toCharArray();
        { int xorKey = 0;
          for (int xorIdx = 0; xorIdx < chars.length; xorIdx++) {
              chars[xorIdx] ^= xorKey == 0 ? 95 : xorKey == 1 ? 77 : xorKey == 2 ? 9 : xorKey == 3 ? 71 : 110;
              xorKey = (xorKey + 1) % 5; } }
        s = new String(chars).intern();
        arr[6] = s;
        messages = arr;
        // The pool is created at the end of static initialization, so it exists before any call to
        // create.
        pool = new ObjectPool(PanelController.class);
    }

    // ====== Hooks ======

    // --- Frame advance: animation, edge effects, level easing, pending frame refresh. ---
    public void tick(int ms) {
        // ms is the elapsed time in milliseconds. The open/close transition, the edge effects and
        // the level easing each scale their rate by it, while checkPending only polls the host.
        advanceAnim(ms);
        advanceEars(ms);
        advanceScale(ms);
        checkPending(ms);
    }

    public void onStart() {
    }

    // --- Activation state push from parent. ---
    public void setActive(boolean active) {
        // An unchanged flag returns early so that every node is not rebuilt; showLevel and
        // applyFrame both rebuild text.
        if (this.active == active) return;
        this.active = active;
        refreshAll();
    }

    // Push `active` to every managed node.
    private void refreshAll() {
        // Each helper tolerates null nodes, so this can run before applyLayout or after a partial
        // layout.
        refreshPrimary();
        applyLidVisibility();
        applyEarStates();
        showLevel();
        applyFrame();
        applyPopup();
    }

    public void syncRunning() {
        // running must be refreshed before applyLidStates reads it; otherwise animators would
        // follow the stale value.
        running = host.canAdvance();
        applyLidStates();
    }

    // --- Hit-test for pointer input. ---
    public boolean testPoint(int x, int y) {
        // The host checks run before the rect test, but every path returns false.
        if (!running) return false;

        if (host.hasMessages()) return false;

        if (!hitCheck(x, y)) return false;

        // The input is never consumed here.
        return false;
    }

    // --- Hit-test for held touch. ---
    public boolean testRegion(int x, int y) {
        if (!running) return false;

        if (host.hasMessages()) return false;

        if (!hitCheck(x, y)) return false;

        // The input is never consumed here.
        return false;
    }

    public void onStop() {
    }

    /**
     * Re-evaluates the transition direction from the host's speaking and input state, then pushes
     * progress to the animators.
     */
    public void updateAnimation() {
        endHold();
    }

    // ====== Layout application ======

    public void applyLayout(LayoutState layout) {
        // Sections are released first and then rebuilt in a fixed order. loadCounter must run
        // before loadFrames because the frame text falls back to a copy of counterFont.
        clearAllSlots();

        // Primary graphics node.
        bindPrimary(layout);

        // Animators.
        bindNodes(layout);

        // Edge effects.
        loadEars(layout);

        // Level counter.
        loadCounter(layout);

        // Frame indicator.
        loadFrames(layout);

        // Popup text.
        loadPopup(layout);
    }

    // Release + null every managed slot. Safe to call when everything is already null.
    private void clearAllSlots() {
        // releaseFrames calls host.releaseText, so this requires `host` to still be set.
        releaseGraphics();
        releaseLids();
        releaseEars();
        releaseCounter();
        releaseFrames();
        releasePopup();
    }

    // ====== Primary graphics node ======

    private void bindPrimary(LayoutState layout) {
        releaseGraphics();

        // Graphics node.
        if (layout.header != null) {
            primaryNode = host.views().createDefaultComponent(layout.header);
            // The enabled state mirrors `active` from creation, so a later setActive only has to
            // reapply it.
            primaryNode.setEnabled(active);
        }

        // Hit-test rect.
        if (layout.cursor != null) {
            // The computed rect is owned here and released in releaseGraphics.
            hitTester = layout.cursor.computeBounds();
        }
    }

    private void releaseGraphics() {
        if (primaryNode != null) {
            primaryNode.dispose();
            primaryNode = null;
        }
        if (hitTester != null) {
            hitTester.release();
            hitTester = null;
        }
    }

    // Reapply `active` to the graphics node.
    private void refreshPrimary() {
        if (primaryNode != null) primaryNode.setEnabled(active);
    }

    // True when no hit rect is set or the point lies inside it.
    private boolean hitCheck(int x, int y) {
        // A missing rect treats the whole panel as hit.
        if (hitTester == null) return true;
        return hitTester.contains(x, y);
    }

    // ====== Animators ======

    private void bindNodes(LayoutState layout) {
        releaseLids();

        // Every animator follows the same pattern. A failed load throws with messages[4] plus the
        // layout key. Each animator registers this object as its listener so that onStart, onStop
        // and onUpdate route back here, and starts with hover set.
        if (layout.margin != null) {
            idleNode = host.loadAnimator(layout.margin);
            if (idleNode == null) {
                throw new RuntimeException(new StringBuffer(messages[4]).append(layout.margin).toString());
            }
            idleNode.addListener(this);
            idleNode.setHover(true);
            idleNode.setEnabled(active);
        }

        // Reset before enabling: at progress 0 closingNode starts visible (0 < 1) and openingNode
        // hidden (0 > 0 is false).
        progress = 0f;

        if (layout.padding != null) {
            closingNode = host.loadAnimator(layout.padding);
            if (closingNode == null) {
                throw new RuntimeException(new StringBuffer(messages[4]).append(layout.padding).toString());
            }
            closingNode.addListener(this);
            closingNode.setHover(true);
            closingNode.setEnabled(active && progress < 1f);
        }

        // Compact mode only.
        if (layout.border != null && host.isCompact()) {
            openingNode = host.loadAnimator(layout.border);
            if (openingNode == null) {
                throw new RuntimeException(new StringBuffer(messages[4]).append(layout.border).toString());
            }
            openingNode.addListener(this);
            openingNode.setHover(true);
            openingNode.setEnabled(active && progress > 0f);

            // animState is reset only when openingNode exists; advanceAnim and endHold return
            // early without it anyway.
            animState = 0;
        }

        if (layout.anchor != null) {
            blinkNode = host.loadAnimator(layout.anchor);
            if (blinkNode == null) {
                throw new RuntimeException(new StringBuffer(messages[4]).append(layout.anchor).toString());
            }
            blinkNode.addListener(this);
            blinkNode.setHover(true);
            blinkNode.setEnabled(active);
        }

        if (layout.left != null) {
            talkNode = host.loadAnimator(layout.left);
            if (talkNode == null) {
                throw new RuntimeException(new StringBuffer(messages[4]).append(layout.left).toString());
            }
            talkNode.addListener(this);
            talkNode.setHover(true);
            talkNode.setEnabled(active);
        }
    }

    private void releaseLids() {
        if (idleNode != null) {
            idleNode.release();
            idleNode = null;
        }

        if (closingNode != null) {
            closingNode.release();
            closingNode = null;
        }

        if (openingNode != null) {
            openingNode.release();
            openingNode = null;
        }

        if (blinkNode != null) {
            blinkNode.release();
            blinkNode = null;
        }

        if (talkNode != null) {
            talkNode.release();
            talkNode = null;
        }
    }

    // Reapply visibility from `active` and `progress`.
    private void applyLidVisibility() {
        // Called from refreshAll and from every endHold, so visibility tracks both `active` and
        // the current progress.
        if (idleNode != null) idleNode.setEnabled(active);

        // Hidden once progress reaches 1.
        if (closingNode != null)
            closingNode.setEnabled(active && progress < 1f);

        // Shown once progress leaves 0.
        if (openingNode != null)
            openingNode.setEnabled(active && progress > 0f);

        // Talk is hidden in compact mode.
        if (blinkNode != null) blinkNode.setEnabled(active);
        if (talkNode != null) {
            if (!host.isCompact()) talkNode.setEnabled(active);
            else talkNode.setEnabled(false);
        }
    }

    // Activate or deactivate each animator from `running` and the host's flags.
    private void applyLidStates() {
        // Each animator is activated only while running and its host flag, queried with true,
        // holds. refresh follows either branch so that the change takes effect.
        if (idleNode != null) {
            if (running && host.isIdleEnabled(true)) {
                idleNode.activate();
            } else {
                idleNode.deactivate();
            }

            idleNode.refresh();
        }

        if (closingNode != null) {
            if (running && host.isClosingEnabled(true)) {
                closingNode.activate();
            } else {
                closingNode.deactivate();
            }

            closingNode.refresh();
        }

        if (openingNode != null) {
            if (running && host.isOpeningEnabled(true)) {
                openingNode.activate();
            } else {
                openingNode.deactivate();
            }

            openingNode.refresh();
        }

        if (blinkNode != null) {
            // Blink additionally requires host.isInputEnabled().
            if (running && host.isInputEnabled() && host.isBlinkEnabled(true)) {
                blinkNode.activate();
            } else {
                blinkNode.deactivate();
            }

            blinkNode.refresh();
        }

        // Talk is inactive in compact mode.
        if (talkNode != null) {
            if (running && !host.isCompact() && host.isTalkEnabled(true)) {
                talkNode.activate();
            } else {
                talkNode.deactivate();
            }

            talkNode.refresh();
        }
    }

    // ====== Animator callbacks ======

    private void onLidOpened() {
        // Runs when idleNode starts. The host flag is queried with false here, unlike
        // applyLidStates; the controller is stepped if present, and the scene is refreshed either
        // way.
        if (!host.isIdleEnabled(false)) return;

        Controller controller = host.getController();
        if (controller != null) {
            controller.onStep();
        }

        host.refreshScene();
    }

    // Only acts while progress is 0.
    private void onLidClosed() {
        // Acts only when closing is enabled and progress is exactly 0, the fully closed end of the
        // transition; every other path returns without effect.
        if (host.isClosingEnabled(false)) {
            if (progress == 0f) {
                Controller controller = host.getController();
                if (controller != null) {
                    controller.onRepeat();
                }
                return;
            } else return;
        } else return;
    }

    // Only acts while progress is 1.
    private void onLidFinished() {
        // Progress equals 1 exactly only after the clamp in advanceAnim, so this fires only in the
        // fully open state.
        if (host.isOpeningEnabled(false) && progress == 1f) {
            Controller controller = host.getController();
            if (controller != null) {
                controller.onLoad();
            }

            host.flushHost();
            return;
        } else return;
    }

    // ====== Open / close transition ======

    // Pick the transition direction from the host state, then apply `progress` to the animators.
    public void endHold() {
        // Without openingNode (non-compact layouts) there is no transition to drive.
        if (openingNode == null) return;

        boolean shouldHold = host.isSpeaking();

        if (shouldHold) {
            // The panel holds open only when the host is both speaking and has input.
            shouldHold = host.hasInput();
        }

        if (shouldHold) {
            // State 2 stays open and state 1 keeps opening. A closed panel (0) or a closing one
            // (3) switches to opening, and the reverse happens below, so a mid-transition reversal
            // keeps the current progress.
            if (animState == 0 || animState == 3) {
                animState = 1;
            }
        } else {
            if (animState == 2 || animState == 1) {
                animState = 3;
            }
        }

        // Example: at progress 0.4, openingNode is scaled to 0.4 and closingNode to 0.6; at the
        // ends the scale is reset instead of set.
        if (progress >= 1f) {
            openingNode.resetScale();
        } else {
            openingNode.setScale(progress);
        }

        if (closingNode != null && progress <= 0f) {
            closingNode.resetScale();
        } else if (closingNode != null) {
            closingNode.setScale(1f - progress);
        }
        applyLidVisibility();
        applyLidStates();
    }

    /**
     * Runs when blinkNode starts. It is ignored while blink is disabled or the host is paused;
     * otherwise the controller is restored and the host finishes talking.
     */
    private void onTalkDone() {
        if (!host.isBlinkEnabled(false)) return;

        if (host.isPaused()) return;

        Controller controller = host.getController();
        if (controller != null) {
            controller.onRestore();
        }

        host.finishTalk();
    }

    private void setBlinkPaused(boolean value) {
        // Called from applyFrame with true whenever frame > 0 and no step-back is pending.
        if (blinkNode != null) {
            blinkNode.setHover(value);
        }
    }

    public boolean handleTouch(Rect bindRect) {
        if (bindRect == null) return false;

        // The rect is cleared before the null check, so a caller always gets an empty rect when
        // there is no blink animator.
        bindRect.clear();

        if (blinkNode == null) return false;

        return blinkNode.bindTo(bindRect);
    }

    private void startAnim() {
        // Starting is gated on the talk flag, but stopAnim clears talking unconditionally, so a
        // stop always ends it.
        if (!host.isTalkEnabled(false)) return;

        host.setTalking(true);
    }

    private void stopAnim() {
        host.setTalking(false);
    }

    // Move `progress` over 500 ms while opening or closing.
    private void advanceAnim(int ms) {
        // Progress covers 0 to 1 in 500 ms. Example: 16 ms ticks add 0.032 each, so about 32
        // ticks. Overshoot clamps to the end and settles into state 2 or 0, and endHold runs every
        // tick to push the new scale and possibly reverse direction.
        if (openingNode == null) return;
        switch (animState) {
            case 1:
                progress += ms / 500f;
                if (progress >= 1f) {
                    progress = 1f;
                    animState = 2;
                }
                endHold();
                break;

            case 3:
                progress -= ms / 500f;
                if (progress <= 0f) {
                    progress = 0f;
                    animState = 0;
                }
                endHold();
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart(Animator trigger) {
        // Each slot is compared by identity, and a matching slot's handler runs; these are start
        // callbacks, not completion callbacks.
        if (trigger == idleNode) {
            onLidOpened();
        }

        if (trigger == closingNode) {
            onLidClosed();
        }

        if (trigger == openingNode) {
            onLidFinished();
        }

        if (trigger == blinkNode) {
            onTalkDone();
        }

        if (trigger == talkNode) {
            startAnim();
        }
    }

    @Override
    public void onStop(Animator trigger) {
        // Only talkNode reacts to stop, clearing the host's talking state.
        if (trigger == talkNode) {
            stopAnim();
        }
    }

    // Drop the reference to the given animator.
    @Override
    public void onUpdate(Animator trigger) {

        // The matching slot is nulled without calling release, so releaseLids will not release
        // that animator again.
        if (trigger == idleNode) {
            idleNode = null;
        }

        if (trigger == closingNode) {
            closingNode = null;
        }

        if (trigger == openingNode) {
            openingNode = null;
        }

        if (trigger == blinkNode) {
            blinkNode = null;
        }

        if (trigger == talkNode) {
            talkNode = null;
        }
    }

    // ====== Edge effect nodes ======

    private void loadEars(LayoutState layout) {
        releaseEars();

        if (layout.right != null) {
            // The layout component must be a PooledBlendedDrawable or this cast throws. It is
            // created disabled, and only applyEarStates enables it.
            effectA = (PooledBlendedDrawable) host.views().createDefaultComponent(layout.right);
            effectA.setEnabled(false);
        }

        if (layout.top != null) {
            effectB = (PooledBlendedDrawable) host.views().createDefaultComponent(layout.top);
            effectB.setEnabled(false);
        }

        if (layout.bottom != null) {
            effectC = (PooledBlendedDrawable) host.views().createDefaultComponent(layout.bottom);
            effectC.setEnabled(false);
        }

        // Phase 0 makes advanceEars a no-op until a phase is set.
        effectPhase = 0;
        effectAlphaA = 0f;
        effectAlphaB = 0f;
    }

    private void releaseEars() {
        if (effectA != null) {
            effectA.dispose();
            effectA = null;
        }

        if (effectB != null) {
            effectB.dispose();
            effectB = null;
        }

        if (effectC != null) {
            effectC.dispose();
            effectC = null;
        }
    }

    private void applyEarStates() {
        if (effectA != null) {
            // Shown only while active, in a nonzero phase and with a nonzero alpha, so a fully
            // faded effect is disabled, not drawn transparent.
            if (active && effectAlphaA != 0f && effectPhase != 0) {
                effectA.setEnabled(true);
                effectA.setBlend(effectAlphaA);
            } else {
                effectA.setEnabled(false);
            }
        }

        if (effectB != null) {
            if (active && effectAlphaB != 0f && effectPhase != 0) {
                effectB.setEnabled(true);
                effectB.setBlend(effectAlphaB);
            } else {
                effectB.setEnabled(false);
            }
        }

        if (effectC != null) {
            // Uses effectAlphaB, like effectB.
            if (active && effectAlphaB != 0f && effectPhase != 0) {
                effectC.setEnabled(true);
                effectC.setMirror(effectAlphaB);
            } else {
                effectC.setEnabled(false);
            }
        }
    }

    public void resetEars() {
        // Stops any running sequence immediately and hides all three effects.
        effectPhase = 0;
        effectAlphaA = 0f;
        effectAlphaB = 0f;
        applyEarStates();
    }

    private void advanceEars(int ms) {
        if (effectPhase == 0) return;

        switch (effectPhase) {
            case 1: {
                // Ramp both alphas 0->1.
                float step = ms / 200f;
                if (effectAlphaA < 1f) {
                    effectAlphaA += step;
                    if (effectAlphaA > 1f) effectAlphaA = 1f;
                }

                if (effectAlphaB < 1f) {
                    effectAlphaB += step;
                    if (effectAlphaB > 1f) effectAlphaB = 1f;
                }

                if (effectAlphaB >= 1f) {
                    effectPhase = 2;
                    phaseTicks = 0;
                }
                break;
            }

            case 2:
                // Hold phase.
                phaseTicks += ms;

                // Holds for 600 ms of accumulated tick time.
                if (phaseTicks >= 600) {
                    effectPhase = 3;
                }
                break;

            case 3: {
                // Fade both alphas down to 0.
                float step = ms / 1400f;

                if (effectAlphaB > 0f) {
                    effectAlphaB -= step;
                    if (effectAlphaB < 0f) effectAlphaB = 0f;
                }
                if (effectAlphaA > 0f) {
                    effectAlphaA -= step;
                    if (effectAlphaA < 0f) effectAlphaA = 0f;
                }
                if (effectAlphaB <= 0f && effectAlphaA <= 0f) {
                    effectPhase = 0;
                    phaseTicks = 0;
                }
                break;
            }

            case 4: {
                // 4-6: pulse on effectAlphaA only.
                float step = ms / 200f;

                if (effectAlphaA < 1f) {
                    effectAlphaA += step;
                    if (effectAlphaA > 1f) effectAlphaA = 1f;
                }

                if (effectAlphaA >= 1f) {
                    effectPhase = 5;
                    phaseTicks = 0;
                }
                break;
            }

            case 5:
                phaseTicks += ms;

                if (phaseTicks >= 400) {
                    effectPhase = 6;
                }
                break;

            case 6: {
                float step = ms / 200f;

                if (effectAlphaA > 0f) {
                    effectAlphaA -= step;
                    if (effectAlphaA < 0f) effectAlphaA = 0f;
                }

                // Ends the pulse without clearing phaseTicks; entering phase 2 or 5 resets it
                // anyway.
                if (effectAlphaA <= 0f) {
                    effectPhase = 0;
                }
                break;
            }
        }

        // Applied after every step, including the return to phase 0, so the effects hide as soon
        // as the sequence ends.
        applyEarStates();
    }

    // ====== Level counter ======

    private void loadCounter(LayoutState layout) {
        releaseCounter();

        if (layout.content != null) {
            // The content value must be a LineLayout; a null value throws with messages[2] plus
            // the key.
            LineLayout font = (LineLayout) layout.content.getValue();
            if (font == null) {
                throw new RuntimeException(new StringBuffer(messages[2]).append(layout.content).toString());
            }
            // The font name is copied so this panel can release it independently.
            counterFont = font.getName().copy();
        }

        if (counterFont != null && layout.overlay != null) {
            counterText = (TextFlow) host.views().createDefaultComponent(layout.overlay);
            counterText.setEnabled(active);
        }

        // Prefix text.
        if (layout.brush != null) {
            // The prefix is prepended both to the measured reference text and to the displayed
            // value.
            counterPrefix = layout.brush.copy();
        }

        // Reset level state.
        scaledLevel = 0L;
        tickRemainder = 0;

        // Base transform.
        counterTransform = Transform.obtain();
        if (counterText != null) {
            counterTransform.set(counterText.getLayoutSpec());
        }

        // Max level and its digit count.
        maxLevel = layout.pageCount;
        digitCount = 1;
        { int digitTemp = maxLevel;
          while (digitTemp >= 10) { digitCount++; digitTemp /= 10; } }

        // clearLevel cannot lower peakLevel, so resetPeak must follow it to zero the peak.
        clearLevel();
        resetPeak();
    }

    private void releaseCounter() {
        if (counterFont != null) {
            counterFont.release();
            counterFont = null;
        }

        if (counterText != null) {
            counterText.dispose();
            counterText = null;
        }

        if (counterPrefix != null) {
            counterPrefix.release();
            counterPrefix = null;
        }

        if (counterTransform != null) {
            counterTransform.release();
            counterTransform = null;
        }
    }

    // Show the displayed level in the counter node.
    private void showLevel() {
        if (counterText != null) {
            counterText.setEnabled(active);

            if (active) {
                // The integer part of the 10-bit fixed-point display value.
                int visible = (int) (scaledLevel >> 10);

                // Position is computed from a rounded value so the text does not jitter on every step.
                TextBuilder builder = TextBuilder.obtain();
                if (counterPrefix != null) {
                    builder.append(counterPrefix);
                }

                int reference = visible;
                // Example: 347 measures as 300, 58 as 50 and 7 as 7, so the position shifts only
                // when the leading digits or the digit count change.
                if (reference >= 100) {
                    reference = reference - reference % 100;
                } else if (reference >= 10) {
                    reference -= reference % 10;
                }
                builder.appendInt(reference);

                PooledText referenceText = builder.build();
                int textWidth = counterText.measure(referenceText);
                referenceText.release();

                // Center on the measured width, then apply the theme's vertical offset.
                Transform sub = Transform.obtain();
                // x is minus half the measured width, which centers the text on the base
                // transform; y is a theme-dependent offset.
                sub.x.set((long) -textWidth).divideLong(2L);

                if (host.isDark()) {
                    sub.y.set(0x48L);
                } else {
                    sub.y.set(0x2FL);
                }

                sub.concat(counterTransform);
                counterText.setSource(sub);
                sub.release();

                TextBuilder realized = TextBuilder.obtain();
                if (counterPrefix != null) {
                    realized.append(counterPrefix);
                }
                // The displayed text uses the exact value, unlike the rounded one used for
                // measuring.
                realized.appendInt(visible);
                PooledText levelText = realized.build();
                counterText.setSecondaryText(levelText);
                levelText.release();
            }
        }
    }

    public void clearLevel() {
        setLevel(0);
    }

    public void resetPeak() {
        peakLevel = 0;
    }

    public int getLevel() {
        return level;
    }

    // Add to the level, capped at maxLevel.
    public void addLevel(int n) {
        // A negative amount throws with messages[1] plus the value.
        if (n < 0) throw new RuntimeException(new StringBuffer(messages[1]).append(n).toString());

        level += n;
        if (level > maxLevel) level = maxLevel;

        // Notify the host once per step size passed above the previous peak.
        int prevPeak = peakLevel;
        int step = host.getStepSize();

        if (step > 0) {
            // Example: step 100, previous peak 150, new level 620 gives oldPage 1 and newPage 6,
            // capped to 4, so advanceStep runs 3 times. Because the count starts from the peak,
            // refilling below the old peak never notifies again.
            int oldPage = prevPeak / step;
            int newPage = level / step;
            // At most 3 notifications per call.
            if (newPage > oldPage + 3) newPage = oldPage + 3;

            while (newPage > oldPage) {
                host.advanceStep();
                oldPage++;
            }
        }

        if (level > peakLevel) {
            peakLevel = level;
        }
    }

    // Set the level and show it immediately.
    public void setLevel(int lvl) {
        // A negative level throws with messages[3] plus the value; values above maxLevel are
        // clamped.
        if (lvl < 0) throw new RuntimeException(new StringBuffer(messages[3]).append(lvl).toString());

        level = lvl;
        if (level > maxLevel) {
            level = maxLevel;
        }

        if (level > peakLevel) {
            peakLevel = level;
        }

        // The display snaps to the new value, so setLevel shows no easing, while addLevel eases
        // through advanceScale.
        scaledLevel = (long) level << 10;
        showLevel();
    }

    // Ease the displayed level toward `level` in 50 ms steps.
    private void advanceScale(int ms) {
        int snappedInt = (int) (scaledLevel >> 10);
        // Nothing to do once the displayed integer matches the target.
        if (snappedInt == level) return;

        tickRemainder += ms;

        // Time is consumed in whole 50 ms units. Example: a remainder of 30 plus a 33 ms tick
        // gives 63, so 50 ms is applied and 13 carries over.
        int rem = tickRemainder % 50;
        int frames = tickRemainder - rem;
        if (frames == 0) return;
        tickRemainder = rem;

        long diff = level - snappedInt;

        // Minimum speed: downward -20, upward 4.
        if (diff < 0) {
            // Minimum speeds: a gap of 2 upward is treated as 4, and a gap of -5 downward as -20,
            // so small gaps still close quickly.
            if (diff > -20) diff = -20;
        } else {
            if (diff < 4) diff = 4;
        }

        // Example: gap 100 over 50 ms gives (100 * 50 << 10) / 500 = 10240, which is 10 levels, so
        // each 50 ms closes a tenth of the gap, bounded below by the minimum speeds.
        long delta = (diff * (long) frames << 10) / 500L;
        scaledLevel += delta;

        int nowInt = (int) (scaledLevel >> 10);
        // Stop at the target.
        if (delta < 0) {
            // Snaps to the target once it is reached or passed, so the minimum speed cannot
            // overshoot.
            if (nowInt <= level) scaledLevel = (long) level << 10;
        } else {
            if (nowInt >= level) scaledLevel = (long) level << 10;
        }

        showLevel();
    }

    // ====== Frame indicator ======
    // frameTables[F] holds the cell transforms for frame F.

    private void loadFrames(LayoutState layout) {
        releaseFrames();
        // Frame resets to 0 on every layout.
        frame = 0;
        frameCount = layout.depth;

        // With no frames, frameTables and all frame nodes stay null and applyFrame is not called
        // here.
        if (frameCount == 0) return;

        // Base transform: a copy of 'icon' if set, otherwise a fresh one.
        Transform base = null;

        if (layout.icon != null) {
            base = layout.icon.copy();
        } else {
            base = Transform.obtain();
        }

        frameTables = PooledList.obtain();
        // frameCount + 1 slots, because frame ranges over 0 to frameCount inclusive.
        frameTables.setSize(frameCount + 1);

        for (int frameIdx = 0; frameIdx <= frameCount; frameIdx++) {
            PooledList frameLayout = PooledList.obtain();
            frameTables.set(frameIdx, frameLayout);

            PooledList instances = null;

            if (layout.scroller != null) {
                // Entries are keyed by the frame index as text.
                PooledText frameSym = TextUtil.valueOf(frameIdx);

                // The scroller is looked up by the decimal text of the frame index, for example
                // "2" for frame 2.
                PooledText frameEntry = layout.scroller.lookup(frameSym);

                frameSym.release();

                if (frameEntry != null) {
                    instances = TextUtil.split(frameEntry, ',');
                }
            }

            if (instances != null) {
                // Comma-separated triples, one per cell.
                int cellCount = instances.size() / 3;
                for (int cellIdx = 0; cellIdx < cellCount; cellIdx++) {
                    Transform scaled = Transform.obtain();
                    int offset = cellIdx * 3;
                    scaled.set(
                        TextUtil.parseInt((PooledText) instances.get(offset), 0),
                        TextUtil.parseInt((PooledText) instances.get(offset + 1), 0),
                        TextUtil.parseInt((PooledText) instances.get(offset + 2), 0));
                    // Each cell transform is placed relative to the shared base.
                    scaled.concat(base);
                    frameLayout.set(cellIdx, scaled);
                }
                // The split parts are released once parsed, since the transforms now hold the
                // values.
                instances.releaseElements();
                instances.release();
            }
        }

        // Background node placed relative to the base transform.
        if (layout.caption != null) {
            bubbleNode = host.views().createDefaultComponent(layout.caption);
            bubbleNode.setEnabled(false);
            Transform captionXf = Transform.obtain();
            captionXf.set(bubbleNode.getLayoutSpec());
            captionXf.concat(base);
            // The caption node's own layout transform is combined with the base before being
            // applied.
            bubbleNode.setSource(captionXf);
            captionXf.release();
        }

        // One cell node per frame.
        if (layout.footer != null) {
            frameNodes = PooledList.obtain();
            // Cell nodes number frameCount; applyFrame ignores table entries beyond that count.
            frameNodes.setSize(frameCount);
            for (int i = 0; i < frameCount; i++) {
                PooledBlendedDrawable cell = (PooledBlendedDrawable) host.views().createDefaultComponent(layout.footer);
                cell.setEnabled(false);
                frameNodes.set(i, cell);
            }
        }

        // Frame number text: prefer 'divider', fall back to counterFont.
        if (layout.divider != null) {
            LineLayout frameLayout = (LineLayout) layout.divider.getValue();
            if (frameLayout == null) {
                // Same check as the counter: the divider value must be a LineLayout, or this
                // throws with messages[2].
                throw new RuntimeException(new StringBuffer(messages[2]).append(layout.divider).toString());
            }
            frameTextRef = frameLayout.getName().copy();
        } else if (counterFont != null) {
            // The fallback copies counterFont, which loadCounter must already have loaded.
            frameTextRef = counterFont.copy();
        }

        if (frameTextRef != null && layout.ribbon != null) {
            frameTextNode = (TextFlow) host.views().createDefaultComponent(layout.ribbon);
            frameTextNode.setEnabled(active);
        }

        if (layout.gutter != null) {
            frameTextTag = layout.gutter.copy();
        }

        frameTextMatrix = Transform.obtain();
        if (frameTextNode != null) {
            frameTextMatrix.set(frameTextNode.getLayoutSpec());
        }

        // The base is released only after every cell and caption transform has been concatenated
        // with it.
        base.release();

        // Clears any pending step-back left over from the previous layout.
        pendingStop = false;

        // These refs are returned through host.releaseText in releaseFrames.
        onEnterRef = host.resolveText(layout.shadowBrush);
        onExitRef = host.resolveText(layout.highlight);

        applyFrame();
    }

    private void releaseFrames() {

        if (frameTables != null) {
            // Each per-frame list first releases its cell transforms, then the outer list releases
            // the per-frame lists themselves.
            for (int frameIdx = 0; frameIdx < frameTables.size(); frameIdx++) {
                PooledList frameLayout = (PooledList) frameTables.get(frameIdx);
                if (frameLayout != null) {
                    frameLayout.releaseElements();
                }
            }
            frameTables.releaseElements();
            frameTables.release();
            frameTables = null;
        }

        if (bubbleNode != null) {
            bubbleNode.dispose();
            bubbleNode = null;
        }

        if (frameNodes != null) {
            frameNodes.releaseElements();
            frameNodes.release();
            frameNodes = null;
        }

        if (frameTextRef != null) {
            frameTextRef.release();
            frameTextRef = null;
        }

        if (frameTextNode != null) {
            frameTextNode.dispose();
            frameTextNode = null;
        }

        if (frameTextTag != null) {
            frameTextTag.release();
            frameTextTag = null;
        }

        if (frameTextMatrix != null) {
            frameTextMatrix.release();
            frameTextMatrix = null;
        }

        // Called even when the ref is null, so releaseFrames runs the same way before and after
        // any layout.
        host.releaseText(onEnterRef);
        onEnterRef = null;

        host.releaseText(onExitRef);
        onExitRef = null;
    }

    // Refresh the frame once the host is no longer paused after stepping back.
    private void checkPending(int delta) {
        // pendingStop is set by prevFrame and keeps blink unpaused; once the host resumes,
        // applyFrame recomputes the blink pause for the current frame.
        if (pendingStop && !host.isPaused()) {
            pendingStop = false;
            applyFrame();
        }
    }

    // ====== Popup text ======

    private void loadPopup(LayoutState layout) {
        releasePopup();

        if (layout.tabBar != null) {
            // Same LineLayout requirement as the counter and frame fonts; a null value throws with
            // messages[2].
            LineLayout format = (LineLayout) layout.tabBar.getValue();
            if (format == null) {
                throw new RuntimeException(new StringBuffer(messages[2]).append(layout.tabBar).toString());
            }
            popupRef = format.getName().copy();
        }

        if (popupRef != null && layout.toolbar != null) {
            popupTextNode = (TextFlow) host.views().createDefaultComponent(layout.toolbar);
            // The secondary text is cleared and the node stays hidden until applyPopup has
            // something to show.
            popupTextNode.releaseSecondary();
            popupTextNode.setEnabled(false);
        }

        // Text fragments.
        if (layout.outline != null) {
            popupTextA = layout.outline.copy();
        }

        if (layout.fill != null) {
            popupTextB = layout.fill.copy();
        }

        if (layout.stroke != null) {
            popupTextC = layout.stroke.copy();
        }

        // No popup is shown until setPopupUniform or setPopupRange runs after the layout.
        popupDirty = false;
    }

    private void releasePopup() {
        if (popupRef != null) {
            popupRef.release();
            popupRef = null;
        }

        if (popupTextNode != null) {
            popupTextNode.dispose();
            popupTextNode = null;
        }

        if (popupTextA != null) {
            popupTextA.release();
            popupTextA = null;
        }

        if (popupTextB != null) {
            popupTextB.release();
            popupTextB = null;
        }

        if (popupTextC != null) {
            popupTextC.release();
            popupTextC = null;
        }

        popupDirty = false;
    }

    // Apply the current popup state to the popup TextFlow node.
    public void applyPopup() {
        if (popupTextNode != null) {
            // Hidden while inactive or before any setPopup call; it is rebuilt from the current
            // fields each time.
            if (active && popupDirty) {
                popupTextNode.setEnabled(true);

                TextBuilder builder = TextBuilder.obtain();
                // Example: uniform 5 renders popupTextC followed by "5"; range 2 to 8 renders
                // popupTextA, "2", popupTextB, "8". Missing fragments are skipped, but the numbers
                // always appear.
                if (popupUniform) {
                    // Uniform: popupTextC + max.
                    if (popupTextC != null) builder.append(popupTextC);
                    builder.appendInt(popupMax);
                } else {
                    // Range: popupTextA + min + popupTextB + max.
                    if (popupTextA != null) builder.append(popupTextA);
                    builder.appendInt(popupMin);
                    if (popupTextB != null) builder.append(popupTextB);
                    builder.appendInt(popupMax);
                }

                PooledText popupText = builder.build();

                popupTextNode.setSecondaryText(popupText);
                popupText.release();
            } else {
                popupTextNode.setEnabled(false);
            }
        }
    }

    // Show a single value.
    public void setPopupUniform(int value) {
        // No-op if already showing this exact state.
        if (!popupDirty || popupMax != value || !popupUniform) {
            // Only max is compared because uniform mode keeps min equal to max.
            popupDirty = true;
            popupUniform = true;
            popupMin = value;
            popupMax = value;
            applyPopup();
        }
    }

    // Show a range.
    public void setPopupRange(int min, int max) {
        // A change in either bound or a switch from uniform mode rebuilds the text; the same range
        // repeated is a no-op.
        if (!popupDirty || popupMin != min || popupMax != max || popupUniform) {
            popupDirty = true;
            popupUniform = false;
            popupMin = min;
            popupMax = max;
            applyPopup();
        }
    }

    // ---- Frame control ----

    public void nextFrame() {
        // Already at max: no-op.
        if (frame >= frameCount) return;

        // frame can reach frameCount, which frameTables covers through its extra slot.
        frame++;
        applyFrame();

        // The enter text plays even when no frame node exists.
        host.playText(onEnterRef);
    }

    public void prevFrame() {
        if (frame <= 0) return;

        frame--;
        // Set before applyFrame so the blink animator is not paused while the host handles the
        // step back.
        pendingStop = true;
        applyFrame();

        // The order is reset panel, show, idle the Effect page if one is on the page stack, then
        // play the exit text.
        host.resetPanel();

        host.onShow();

        NavigationController ctrl = host.getPageStack();
        if (ctrl != null) {
            // The Effect page is located by class in the host's page stack.
            Effect effect = (Effect) ctrl.findPage(Effect.class);
            if (effect != null) {
                effect.onIdle();
            }
        }

        host.playText(onExitRef);
    }

    // Jump to a specific frame, capped at frameCount.
    public void setFrame(int frameNum) {
        // A negative frame throws with messages[5]. Unlike next and prev, no text is played and no
        // step-back is marked.
        if (frameNum < 0) throw new RuntimeException(new StringBuffer(messages[5]).append(frameNum).toString());
        if (frameNum > frameCount) {
            frameNum = frameCount;
        }
        if (frame != frameNum) {
            this.frame = frameNum;
            applyFrame();
        }
    }

    public int getFrame() {
        return frame;
    }

    // Apply the current frame to the cell nodes, background and frame number text.
    private void applyFrame() {
        // Paused on any frame above 0 unless a step back is still pending.
        setBlinkPaused(frame > 0 && !pendingStop);

        if (frameNodes != null) {
            PooledList frameLayout = null;
            // The bounds check leaves frameLayout null when there are no tables, which disables
            // every cell.
            if (frameTables != null && frame >= 0 && frame < frameTables.size()) {
                frameLayout = (PooledList) frameTables.get(frame);
            }

            for (int cellIdx = 0; cellIdx < frameNodes.size(); cellIdx++) {
                ViewComponent cell = (ViewComponent) frameNodes.get(cellIdx);

                // null = cell not present in this frame.
                Transform cellMatrix = null;
                // Cells with no transform in this frame's table are hidden.
                if (frameLayout != null && cellIdx < frameLayout.size()) {
                    cellMatrix = (Transform) frameLayout.get(cellIdx);
                }
                if (active && cellMatrix != null) {
                    cell.setEnabled(true);
                    cell.setSource(cellMatrix);
                } else {
                    cell.setEnabled(false);
                }
            }
        }

        if (bubbleNode != null) {
            bubbleNode.setEnabled(active);
        }

        if (frameTextNode != null) {
            frameTextNode.setEnabled(active);

            TextBuilder builder = TextBuilder.obtain();
            if (frameTextTag != null) builder.append(frameTextTag);
            builder.appendInt(frame);

            PooledText frameText = builder.build();
            // Measured on the exact frame text, unlike the rounded reference text in showLevel.
            int textWidth = frameTextNode.measure(frameText);

            // Center on the measured width, then apply the theme's vertical offset.
            Transform frameSub = Transform.obtain();
            frameSub.x.set((long) -textWidth).divideLong(2L);

            if (host.isDark()) {
                frameSub.y.set(0x11L);
            } else {
                frameSub.y.set(0x0BL);
            }

            frameSub.concat(frameTextMatrix);
            frameTextNode.setSource(frameSub);
            frameSub.release();

            frameTextNode.setSecondaryText(frameText);
            frameText.release();
        }
    }

    // ====== Pool lifecycle ======

    @Override
    public void dispose() {
        // clearAllSlots must run before host is cleared, since releaseFrames calls
        // host.releaseText.
        clearAllSlots();
        host = null;
    }

    public void recycle() {
        // Returns this instance to the shared pool; the caller must not use it afterwards.
        pool.free(this);
    }

    @Override
    public void reset() {
        // Clears only these four flags. Level, frame, progress and the other values persist until
        // the next applyLayout.
        active = false;
        running = false;
        effectPhase = 0;
        popupDirty = false;
    }

    /**
     * Acquire an instance from the pool and bind it to a host ScreenView.
     */
    public static PanelController create(ScreenView host) {
        // The host is bound on every acquisition, so a recycled instance never keeps an old host.
        PanelController p = (PanelController) pool.obtain();
        p.host = host;
        return p;
    }

    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError that carries the same
     * message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
