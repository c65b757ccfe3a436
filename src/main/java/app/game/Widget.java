/*
 * Base of a pooled control that is configured from an Effect and an optional Appearance, takes
 * pointer and key input over a hit rectangle and animates a display scale. attach clears old
 * state, loads listeners, timing, sound, animation, hit area and hotkeys, then runs the subclass
 * hooks. Input sets hovered and pressed; recomputeState derives canTrigger, tells listeners of
 * changes and picks one of four states with a target alpha. tick ends timed presses and moves the
 * animated value toward the target or along a cosine loop, reporting through onScaleChanged. reset
 * creates the area, and dispose releases everything and leaves the owner.
 */
package app.game;

import app.scene.actor.Appearance;
import app.scene.actor.Effect;
import app.gfx.geom.Rect;
import neat.system.Poolable;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.TextUtil;
import neat.core.pool.PooledObject;

public abstract class Widget implements Poolable {

    /**
     * Texts matched against the hotkey list when the key code is 10 or 27; onKeyEvent copies them
     * before use.
     */
    private static final PooledText enterKey;
    private static final PooledText escapeKey;

    /**
     * Set once through setOwner and cleared only by dispose.
     */
    protected WidgetHost owner = null;
    private boolean enabled;
    private boolean active;
    /**
     * Created by reset and released by dispose; setArea copies into it, so reset must run before
     * setArea.
     */
    private Rect area = null;
    /**
     * Graphic's place relative to area, taken from the effect's animator or else from the first
     * setClip after attach.
     */
    private Rect clip = null;
    /**
     * True only between loadSprite and clearSprite; click and pointer handling ignore input while
     * it is false.
     */
    private boolean ready;
    /**
     * Last pointer position seen by any input method; -1 right after loading.
     */
    private int mouseX;
    private int mouseY;
    /**
     * Hit rectangle in view coordinates, rebuilt as spriteTemplate offset by the area.
     */
    private Rect sprite = null;
    /**
     * Hit rectangle before the offset, kept so each area change starts from the original and
     * offsets never add up.
     */
    private Rect spriteTemplate = null;
    /**
     * Hotkey texts split on commas from the effect; null when the effect has none.
     */
    private PooledList hotkeys = null;
    /**
     * Null until attach; addListener ignores calls while it is null.
     */
    private PooledList listeners = null;
    /**
     * Last pressed value sent to listeners; flagSent below is the last hovered value sent.
     */
    private boolean activeNotified;
    private boolean flagSent;
    /**
     * Set true at the end of attach; while false the state is 0 and timers do not run.
     */
    private boolean visible;
    private boolean canTrigger;
    private boolean wantsTrigger;
    private boolean hovered;
    private boolean pressed;
    /**
     * A timed press lasts timeoutValue milliseconds, counted down in timeRemaining.
     */
    private boolean timed;
    private int timeoutValue;
    private int timeRemaining;
    /**
     * State index 0 to 3; initAnimation sets -1 so the first updateAnimState always differs and
     * fires onStateChanged.
     */
    private int state;
    private float targetValue;
    private float idleAlpha;
    private float focusAlpha;
    private float hoverAlpha;
    private float pressedAlpha;
    /**
     * Milliseconds for a full 0-to-1 fade: the value rises by 1/fadeInFrames per millisecond, so
     * 200 and a 16 ms tick add 0.08.
     */
    private int fadeInFrames;
    private int fadeOutFrames;
    private float baseScale;
    private float animValue;
    private float userScale;
    /**
     * Loop fields: loopActive arms the loop in state 1, loopEnded means the fade is done and the
     * cosine loop drives the value.
     */
    private boolean loopActive;
    private boolean loopEnded;
    private boolean cyclic;
    private float loopFrom;
    private float loopTo;
    private int loopLength;
    private int loopPosition;
    private PooledText clickSound = null;
    private boolean smooth;

    /**
     * Throws when an owner is already set, so each widget has one owner until dispose.
     */
    public final void setOwner(WidgetHost owner) {
        if (this.owner != null) {
            throw new RuntimeException(messages[2]);
        }
        this.owner = owner;
    }

    /**
     * countdown runs first, so a press that expires this frame changes the target before animate
     * moves toward it.
     */
    public void tick(int deltaMillis) {
        countdown(deltaMillis);
        animate(deltaMillis);
        onTick(deltaMillis);
    }

    public void update() {
        onActivate();
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        updateAnimState();
    }

    /**
     * Shown means enabled, owned and the owner reports open.
     */
    public boolean isShown() {
        if (!enabled) {
            return false;
        }
        if (owner == null) {
            return false;
        }
        return owner.isOpen();
    }

    public void refresh() {
        updateAnimState();
    }

    /**
     * recomputeState clears hovered when the widget is no longer active, so a press cannot survive
     * deactivation.
     */
    public void setActive(boolean active) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        recomputeState();
        onActiveChanged();
    }

    public boolean isActive() {
        return active && isShown();
    }

    /**
     * Copies into the existing area; an equal area changes nothing, otherwise the hit rectangle,
     * and in subclasses the graphic, move.
     */
    public void setArea(Rect area) {
        if (this.area.sameAs(area)) {
            return;
        }
        this.area.set(area);
        onSpriteChanged();
    }

    /**
     * Only the first call while clip is null has any effect; the value is copied into a pooled
     * Rect this widget owns.
     */
    protected final void setClip(Rect clip) {
        if (this.clip == null) {
            this.clip = Rect.obtain();
            this.clip.set(clip);
        }
    }

    protected final Rect getArea() {
        return area;
    }

    /** The place of the graphic: its own place (the clip) moved to the view's place, as the hit area is. */
    public Rect getClippedArea() {
        // The caller owns and must release the result; clip left 5, top 5 with area left 100, top
        // 40 gives left 105, top 45.
        Rect clipped = Rect.obtain();
        clipped.set(clip);
        clipped.offset(getArea().left, getArea().top);
        return clipped;
    }

    /**
     * Order matters: old state is cleared first, the clip comes from the animator before onLoad,
     * and every loader runs before the subclass hooks.
     */
    public void attach(Effect effect) {
        clearAll();
        Appearance appearance = null;
        if (effect.target != null) {
            PooledObject target = effect.target.getValue();
            // The effect's target must resolve to an Appearance; anything else throws, with the
            // target appended to the message.
            if (!(target instanceof Appearance)) {
                throw new RuntimeException(messages[1] + effect.target);
            }
            appearance = (Appearance) target;
        }
        if (effect.animator != null) {
            clip = effect.animator.createArea();
        }
        resetListeners();
        resetState(effect, appearance);
        loadSound(effect, appearance);
        initAnimation(effect, appearance);
        loadSprite(effect, appearance);
        loadHotkeys(effect, appearance);
        onLoad(effect, appearance);
        onLoadExtra(effect, appearance);
        // The appearance is recycled and the target detached after the hooks, so subclasses may
        // use it only inside onLoad and onLoadExtra.
        if (appearance != null) {
            appearance.recycle();
            appearance = null;
            effect.target.detach();
        }
        // Visibility turns on last; with state at -1 this fires the first onStateChanged, normally
        // to state 1 when the pointer is not over the widget.
        setVisible(true);
    }

    /**
     * The subclass hook runs first, while the base resources still exist.
     */
    private void clearAll() {
        onClear();
        clearHotkeys();
        clearSprite();
        resetStateIndex();
        clearSound();
        clearListeners();
        clearVisibleFlag();
        if (clip != null) {
            clip.release();
            clip = null;
        }
    }

    private void loadSprite(Effect effect, Appearance appearance) {
        clearSprite();
        // Ready even without a hit area; sprite then stays null and pointer tests return false.
        ready = true;
        mouseX = -1;
        mouseY = -1;
        if (effect.hitArea != null) {
            sprite = effect.hitArea.computeBounds();
            spriteTemplate = sprite.copy();
        }
        updateSpriteBounds();
    }

    private void clearSprite() {
        ready = false;
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        if (spriteTemplate != null) {
            spriteTemplate.release();
            spriteTemplate = null;
        }
    }

    private void updateSpriteBounds() {
        if (spriteTemplate == null) {
            return;
        }
        // Starts from the template each time, so calling setArea again does not shift the hit
        // rectangle twice.
        sprite.set(spriteTemplate);
        sprite.offset(area.left, area.top);
        onActiveChanged();
    }

    /**
     * Stores the position even when inactive, then sets hovered from containment, which may notify
     * flag listeners.
     */
    public boolean hitTest(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (sprite == null || !isActive()) {
            return false;
        }
        boolean result = sprite.contains(x, y);
        setHovered(result);
        onPointerMoved(x, y);
        return result;
    }

    /**
     * Presses only when already triggerable and hovered; returns pressed, which is false after a
     * timed press with a zero timeout.
     */
    public boolean handleClick(int x, int y) {
        mouseX = x;
        mouseY = y;
        if (!ready || !isActive()) {
            return false;
        }
        if (canTrigger && hovered) {
            press();
            onClick(x, y);
            return pressed;
        }
        return false;
    }

    /**
     * Reports containment without changing state; the hook runs whether or not the point is
     * inside.
     */
    public boolean onPointerDown(boolean button1, boolean button2, int x, int y) {
        mouseX = x;
        mouseY = y;
        if (!ready || sprite == null || !isActive()) {
            return false;
        }
        boolean result = sprite.contains(x, y);
        onPointerDownHook(button1, button2, x, y);
        return result;
    }

    public boolean onPointerUp(boolean button1, boolean button2, int x, int y) {
        mouseX = x;
        mouseY = y;
        if (!ready || sprite == null || !isActive()) {
            return false;
        }
        boolean result = sprite.contains(x, y);
        onPointerUpHook(button1, button2, x, y);
        return result;
    }

    private void loadHotkeys(Effect effect, Appearance appearance) {
        clearHotkeys();
        if (effect.hotkeys != null) {
            hotkeys = TextUtil.split(effect.hotkeys, ',');
        }
    }

    private void clearHotkeys() {
        if (hotkeys != null) {
            hotkeys.releaseElements();
            hotkeys.release();
            hotkeys = null;
        }
    }

    /**
     * Enter and Escape map to their key texts, any other key to its character, then the text is
     * looked up in the hotkey list.
     */
    public boolean onKeyEvent(KeyPressInput event) {
        if (hotkeys != null) {
            PooledText key = null;
            if (event.keyCode == 10) {
                key = enterKey.copy();
            } else if (event.keyCode == 27) {
                key = escapeKey.copy();
            } else {
                key = PooledText.obtain(String.valueOf(event.keyChar));
            }
            boolean handled = false;
            if (hotkeys.contains(key)) {
                if (sprite != null) {
                    // Simulate a click in the centre of the hit area
                    int handlerX = (sprite.left + sprite.right) / 2;
                    int handlerY = (sprite.top + sprite.bottom) / 2;
                    hitTest(handlerX, handlerY);
                    handled = handleClick(handlerX, handlerY);
                }
            }
            // Only the copy made above is recycled, so the shared key texts stay intact.
            key.recycle();
            if (handled) {
                return true;
            }
        }
        // Reached when there are no hotkeys, the key does not match, or the simulated click did
        // not press.
        return onKeyPressed(event);
    }

    public boolean onKeyRelease(KeyReleaseInput event) {
        return onTouchPressed(event);
    }

    /**
     * A fresh list with both sent flags false, so no stale state reaches listeners after
     * reloading.
     */
    private void resetListeners() {
        clearListeners();
        listeners = PooledList.obtain();
        activeNotified = false;
        flagSent = false;
    }

    private void clearListeners() {
        detachListeners();
        if (listeners != null) {
            listeners.release();
            listeners = null;
        }
    }

    /**
     * Duplicates throw; a new listener hears the current state at once: onActivated if a press was
     * reported, and the hover flag if it is a FlagListener.
     */
    public void addListener(WidgetListener listener) {
        if (listeners == null) {
            return;
        }
        if (listeners.contains(listener)) {
            throw new RuntimeException(messages[0] + listener);
        }
        listeners.add(listener);
        if (activeNotified) {
            listener.onActivated(this);
        }
        if (listener instanceof FlagListener) {
            ((FlagListener) listener).onFlagChanged(this, flagSent);
        }
        onListenerAdded(listener);
    }

    /**
     * Tells each listener it is detached; clearListeners releases the list afterwards.
     */
    private void detachListeners() {
        if (listeners == null) {
            return;
        }
        PooledIterator itr = listeners.iterator();
        while (itr.hasNext()) {
            ((WidgetListener) itr.next()).onDetached(this);
        }
        itr.recycle();
    }

    /**
     * Sends only changes: the hover flag first, then activation or deactivation, then the subclass
     * hook.
     */
    private void notifyStateChanged() {
        if (listeners == null) {
            return;
        }
        if (hovered != flagSent) {
            flagSent = hovered;
            PooledIterator itr = listeners.iterator();
            while (itr.hasNext()) {
                WidgetListener listener = (WidgetListener) itr.next();
                if (listener instanceof FlagListener) {
                    ((FlagListener) listener).onFlagChanged(this, flagSent);
                }
            }
            itr.recycle();
        }
        if (pressed != activeNotified) {
            activeNotified = pressed;
            PooledIterator itr = listeners.iterator();
            while (itr.hasNext()) {
                WidgetListener listener = (WidgetListener) itr.next();
                if (activeNotified) {
                    listener.onActivated(this);
                } else {
                    listener.onDeactivated(this);
                }
            }
            itr.recycle();
        }
        onStateNotified();
    }

    /**
     * Without an Appearance timing is off, and the old timeoutValue is kept but never read by
     * press.
     */
    private void resetState(Effect effect, Appearance appearance) {
        clearVisibleFlag();
        visible = false;
        canTrigger = false;
        wantsTrigger = false;
        hovered = false;
        pressed = false;
        if (appearance == null) {
            timed = false;
        } else {
            timed = appearance.timed;
            timeoutValue = appearance.timeout;
        }
    }

    private void clearVisibleFlag() {
        visible = false;
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            recomputeState();
        }
    }

    /**
     * canTrigger needs visible, hovered (or wantsTrigger), ready and active; leaving the hit area
     * ends a press. Listeners hear before the state hook runs.
     */
    private void recomputeState() {
        if (!isActive()) {
            hovered = false;
        }
        canTrigger = visible && (wantsTrigger | hovered) && ready && isActive();
        if (!canTrigger && pressed) {
            pressed = false;
        }
        notifyStateChanged();
        updateAnimState();
    }

    private void setHovered(boolean hovered) {
        if (this.hovered != hovered) {
            this.hovered = hovered;
            recomputeState();
        }
    }

    /**
     * A press plays the sound and starts the timer; with a zero timeout it ends at once, so
     * listeners get onActivated and then onDeactivated.
     */
    private void press() {
        if (!canTrigger) {
            return;
        }
        if (!pressed) {
            pressed = true;
            playSound();
            if (timed) {
                timeRemaining = timeoutValue;
            }
            recomputeState();
            if (timed && timeRemaining == 0) {
                pressed = false;
                recomputeState();
            }
        }
    }

    /**
     * The timer pauses while invisible; timeout 500 with 16 ms ticks ends the press on the 32nd
     * tick, at -12.
     */
    private void countdown(int deltaMillis) {
        if (!visible) {
            return;
        }
        if (pressed && timed) {
            timeRemaining -= deltaMillis;
            if (timeRemaining <= 0) {
                pressed = false;
                recomputeState();
            }
        }
    }

    /**
     * frameIndex sets both fade times, loopIndex then overrides fade-in and sheetIndex fade-out;
     * negative values keep 1. A zero makes 1.0f/0 infinite, so the value jumps straight to the
     * target.
     */
    private void initAnimation(Effect effect, Appearance appearance) {
        resetStateIndex();
        state = -1;
        targetValue = 1.0f;
        fadeInFrames = 1;
        fadeOutFrames = 1;
        if (appearance == null) {
            idleAlpha = 1.0f;
            focusAlpha = 1.0f;
            hoverAlpha = 1.0f;
            pressedAlpha = 1.0f;
        } else {
            idleAlpha = appearance.idleAlpha;
            focusAlpha = appearance.focusAlpha;
            hoverAlpha = appearance.hoverAlpha;
            pressedAlpha = appearance.pressedAlpha;
            if (appearance.frameIndex >= 0) {
                fadeInFrames = appearance.frameIndex;
                fadeOutFrames = appearance.frameIndex;
            }
            if (appearance.loopIndex >= 0) {
                fadeInFrames = appearance.loopIndex;
            }
            if (appearance.sheetIndex >= 0) {
                fadeOutFrames = appearance.sheetIndex;
            }
        }
        baseScale = 1.0f;
        userScale = 1.0f;
        loopEnded = false;
        loopActive = false;
        if (appearance == null) {
            loopFrom = 1.0f;
            loopTo = 1.0f;
            loopLength = effect.loopLength;
            cyclic = effect.cyclic;
        } else {
            loopFrom = appearance.loopFrom;
            loopTo = appearance.loopTo;
            loopLength = effect.loopLength;
            // The effect's loop length wins unless it is zero, then the appearance's is used.
            if (loopLength == 0) {
                loopLength = appearance.loopLength;
            }
            cyclic = effect.cyclic | appearance.cyclic;
        }
        loopPosition = effect.loopPosition;
    }

    private void resetStateIndex() {
        state = 0;
    }

    public void setScale(float scale) {
        if (userScale != scale) {
            userScale = scale;
            onScaleChanged();
        }
    }

    /**
     * Fades linearly until the target is reached; in state 1 a cyclic widget then switches to the
     * cosine loop.
     */
    private void animate(int deltaMillis) {
        if (cyclic && loopLength > 0) {
            loopPosition = (loopPosition + deltaMillis) % loopLength;
            if (loopActive && !loopEnded && animValue == targetValue) {
                loopEnded = true;
                // Shifting by one length makes the position negative, so the ratio clamps to 0 and
                // the value holds at the loop start until the next cycle begins; position 300 of
                // 1000 holds for 700 ms.
                loopPosition -= loopLength;
            }
        }
        if (!loopEnded) {
            if (animValue == targetValue) {
                return;
            }
            if (animValue < targetValue) {
                animValue += (1.0f / fadeInFrames) * deltaMillis;
                if (animValue >= targetValue) {
                    animValue = targetValue;
                }
            } else {
                animValue -= (1.0f / fadeOutFrames) * deltaMillis;
                if (animValue <= targetValue) {
                    animValue = targetValue;
                }
            }
        } else {
            float ratio = (float) loopPosition / (float) loopLength;
            if (ratio < 0) {
                ratio = 0;
            }
            // Cosine ease from 0 to 1 and back: with target 1, loopFrom 0 and loopTo 0.2 the value
            // runs 1.0, 1.2 at half-cycle, then 1.0.
            float cosine = (1.0f - (float) Math.cos(ratio * Math.PI * 2)) / 2.0f;
            animValue = (targetValue + loopFrom) + cosine * (loopTo - loopFrom);
        }
        onScaleChanged();
    }

    /**
     * Priority is hidden, then pressed, then hovered or triggerable, then focus; only focus arms
     * the loop.
     */
    private void updateAnimState() {
        boolean loopEnabled = false;
        int resetIndex = 0;
        float resetDelta = 1.0f;
        int newState;
        float newTarget;
        if (!visible) {
            newState = 0;
            newTarget = idleAlpha;
        } else if (pressed) {
            newState = 3;
            newTarget = pressedAlpha;
        } else if (hovered || canTrigger) {
            newState = 2;
            newTarget = hoverAlpha;
        } else {
            newState = 1;
            newTarget = focusAlpha;
            loopEnabled = true;
        }
        if (state != newState) {
            state = newState;
            onStateChanged();
        }
        if (targetValue != newTarget) {
            targetValue = newTarget;
        }
        if (loopActive != loopEnabled) {
            loopActive = loopEnabled;
            // Leaving focus clears loopEnded, so the next tick fades toward the new target instead
            // of looping.
            if (!loopEnabled) {
                loopEnded = false;
            }
        }
        onScaleChanged();
    }

    protected int getState() {
        return state;
    }

    protected float getDisplayScale() {
        return baseScale * animValue * userScale;
    }

    /**
     * Sound and the smooth flag come only from an Appearance; without one both are off.
     */
    private void loadSound(Effect effect, Appearance appearance) {
        clearSound();
        if (appearance != null && appearance.clickSound != null) {
            clickSound = appearance.clickSound.copy();
        }
        smooth = appearance != null && appearance.smooth;
    }

    private void clearSound() {
        if (clickSound != null) {
            clickSound.recycle();
            clickSound = null;
        }
    }

    protected void playSound() {
        if (clickSound != null || smooth) {
            owner.soundPlayer.play(clickSound);
        }
    }

    protected void onLoad(Effect effect, Appearance appearance) {
    }

    protected void onLoadExtra(Effect effect, Appearance appearance) {
    }

    protected void onClear() {
    }

    protected void onScaleChanged() {
    }

    protected void onStateChanged() {
    }

    /**
     * Keeps the hit rectangle in step with the area; overrides must call super or hits drift from
     * the drawn place.
     */
    protected void onSpriteChanged() {
        updateSpriteBounds();
    }

    protected void onActiveChanged() {
    }

    protected void onPointerMoved(int x, int y) {
    }

    protected void onClick(int x, int y) {
    }

    protected void onPointerDownHook(boolean button1, boolean button2, int x, int y) {
    }

    protected void onPointerUpHook(boolean button1, boolean button2, int x, int y) {
    }

    protected boolean onKeyPressed(KeyPressInput event) {
        return false;
    }

    protected boolean onTouchPressed(KeyReleaseInput event) {
        return false;
    }

    protected void onTick(int deltaMillis) {
    }

    protected void onActivate() {
    }

    protected void onListenerAdded(WidgetListener listener) {
    }

    protected void onStateNotified() {
    }

    /**
     * Gives the widget a new area Rect and clears its flags; the owner and loaded resources are
     * left as they are.
     */
    public void reset() {
        enabled = false;
        active = false;
        ready = false;
        area = Rect.obtain();
        visible = false;
    }

    /**
     * Needs an owner; clears the owner last so setOwner can succeed the next time this instance is
     * obtained.
     */
    public void dispose() {
        clearAll();
        area.release();
        area = null;
        if (clip != null) {
            clip.release();
            clip = null;
        }
        owner.removeWidget(this);
        owner = null;
    }

    public abstract void recycle();

    /**
     * Entry 0 is the duplicate-listener message, 1 the wrong-target message and 2 the
     * owner-already-set message.
     */
    private static final String[] messages;

    static {
        // Key texts and messages are built once at class load and shared by every widget.
        enterKey = PooledText.obtain(charsToString(stringToChars("")));
        escapeKey = PooledText.obtain(charsToString(stringToChars("")));
        messages = new String[]{charsToString(stringToChars("")), charsToString(stringToChars("")), charsToString(stringToChars(""))};
    }

    // First decoding step: single-character constants get their only char flipped
    private static char[] stringToChars(String s) {
        // Strings of any other length come back as an unchanged array.
        char[] c = s.toCharArray();
        if (c.length == 1) {
            c[0] ^= 0x20;
        }
        return c;
    }

    // Second decoding step: XOR every char with a repeating five-byte key
    private static String charsToString(char[] c) {
        // Changes the passed array in place; interning makes equal texts share one String
        // instance.
        for (int i = 0; i < c.length; i++) {
            switch (i % 5) {
                case 0:
                    c[i] ^= 0x7f;
                    break;
                case 1:
                    c[i] ^= 0x46;
                    break;
                case 2:
                    c[i] ^= 0x5b;
                    break;
                case 3:
                    c[i] ^= 0x17;
                    break;
                default:
                    c[i] ^= 0x20;
                    break;
            }
        }
        return new String(c).intern();
    }
}
