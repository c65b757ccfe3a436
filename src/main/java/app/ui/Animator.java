package app.ui;

import app.ui.config.ButtonConfig;
import app.gfx.BlendedDrawable;
import app.gfx.PooledBlendedDrawable;
import app.gfx.ViewComponent;
import app.gfx.geom.Rect;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * State machine for control interaction animation.
 * Tracks hover, press, active, focused, and latched states.
 * Manages timers for hold delay and repeat interval, drives image transitions and effects.
 * Pooled for reuse.
 */
public class Animator implements Poolable {

    /** Shared pool of instances. */
    private static ObjectPool pool;

    /* Lifecycle */

    /** Owning host object for resolving view operations and effect bindings. */
    private Attachable owner = null;

    /** Whether the visual may be shown at all. */
    private boolean enabled;

    /** True after activation. */
    private boolean attached;

    /* Mouse input */

    /**
     * Hit area taken from the config. Used for hit testing.
     */
    private Rect area = null;

    /** Registered listeners, notified when the engaged state changes. */
    private PooledList listeners = null;

    /* State machine */

    /** Engaged state last reported to the listeners. */
    private boolean pressed;
    /** Set through {@link #setHover}; required for any visual or timer change. */
    private boolean hovered;
    /** True while hovered, attached, and armed or active. */
    private boolean focused;
    private boolean armed;
    private boolean active;
    private boolean engaged;
    private boolean latching;
    private int holdDelay;
    private int holdCounter;
    private boolean repeating;
    private int repeatInterval;
    private int repeatCounter;
    private boolean toggled;

    /* Visual */

    /**
     * The visual element whose draw source is switched by this Animator. Null if no visual.
     */
    private ViewComponent visual = null;

    /** Image last applied to the visual. */
    private PooledText currentImage = null;
    /** Shown while not hovered or not attached. */
    private PooledText idleImage = null;
    /** Shown while hovered but neither active, focused nor in the repeat blink. */
    private PooledText hoverImage = null;
    /** Shown while active or focused, and during the repeat blink. */
    private PooledText pressedImage = null;
    /** Shown while engaged. */
    private PooledText latchedImage = null;

    /**
     * Blend factor for the visual; 0 hides it.
     */
    private float scale;

    /* Effect */

    /**
     * Effect played when the animator becomes engaged.
     */
    private PooledText effect = null;

    public void advance(int frames) {
        advanceTimers(frames);
    }

    public void onEnter() {
    }

    /**
     * Sets whether the visual may be shown and updates it.
     */
    public void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        updateVisual();
    }

    public void onExit() {
    }

    /**
     * Resets everything and applies the given config.
     */
    public void applyConfig(ButtonConfig config) {
        clearAll();
        resetListeners();
        applyDefaults(config);
        applyVisuals(config);
        bindEffect(config);
        attach(config);
    }

    /**
     * Detaches and releases the visuals and the effect, clears the hover state (which tells the listeners
     * that a hold ended), and releases the listeners.
     */
    private void clearAll() {
        detach();
        clearVisuals();
        releaseEffect();
        clearHover();
        clearListeners();
    }
    private void attach(ButtonConfig config) {
        detach();
        attached = true;
        if (config.hitArea != null) {
            area = config.hitArea.copy();
            if (!area.isValid()) {
                area.release();
                area = null;
            }
        }
    }
    private void detach() {
        attached = false;
        if (area != null) {
            area.release();
            area = null;
        }
    }
    /**
     * Activates the animator for interaction.
     */
    public void activate() {
        attached = true;
        updateState();
    }
    public void deactivate() {
        attached = false;
        updateState();
    }
    /**
     * Re-evaluates the state and the visual.
     */
    public void refresh() {
        updateState();
    }
    /**
     * Updates the active state from the hit area and returns it.
     */
    public boolean handleMove(int x, int y) {
        if (area == null) {
            return false;
        }
        setActive(area.contains(x, y));
        return active;
    }
    /**
     * Starts a hold when focused and active; returns whether the animator is engaged.
     * Only effective if the Animator has been activated.
     */
    public boolean handlePress(int x, int y) {
        if (!attached) {
            return false;
        }
        if (focused) {
            if (active) {
                startHold();
                return engaged;
            }
        }
        return false;
    }
    /**
     * Ends an engaged hold. Always returns false.
     */
    public boolean handleRelease(int x, int y) {
        if (!attached) {
            return false;
        }
        if (focused) {
            if (active) {
                if (engaged) {
                    endHold();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Clears the given hit area and copies this animator's hit area into it.
     * Returns false if the given area is null or there is no hit area.
     */
    public boolean bindTo(Rect hitArea) {
        if (hitArea == null) {
            return false;
        }
        hitArea.clear();
        if (area == null) {
            return false;
        }
        hitArea.set(area);
        return true;
    }

    // --- Listener management ---

    /** Initializes, or resets, the listener list. */
    private void resetListeners() {
        clearListeners();
        listeners = PooledList.obtain();
        pressed = false;
    }
    /** Notifies and clears the listener list. */
    private void clearListeners() {
        notifyUpdate();
        if (listeners != null) {
            listeners.release();
            listeners = null;
        }
    }
    /**
     * Adds a state-change listener. Throws if already registered.
     * New listeners that are already pressed are notified immediately.
     */
    public void addListener(AnimatorListener listener) {
        if (listeners == null) {
            return;
        }
        if (listeners.contains(listener)) {
            throw new RuntimeException(strings[0] + listener);
        }
        listeners.add(listener);
        if (pressed) {
            listener.onStart(this);
        }
    }
    private void notifyUpdate() {
        if (listeners == null) {
            return;
        }
 
        PooledIterator iter = listeners.iterator();
        while (iter.hasNext()) {
            AnimatorListener l = (AnimatorListener) iter.next();
            l.onUpdate(this);
        }
        iter.release();
    }
    private void notifyStateChange() {
        if (listeners == null) {
            return;
        }
        if (engaged == pressed) {
            return;
        }
        pressed = engaged;
        PooledIterator iter = listeners.iterator();
        while (iter.hasNext()) {
            AnimatorListener l = (AnimatorListener) iter.next();
            if (pressed) {
                l.onStart(this);
            } else {
                l.onStop(this);
            }
        }
        iter.release();
    }

    /**
     * Clears the interaction flags and reads the timing parameters from the config.
     */
    private void applyDefaults(ButtonConfig config) {
        clearHover();
        hovered = false;
        focused = false;
        armed = false;
        active = false;
        engaged = false;
        latching = config.latching;
        holdDelay = config.holdTime;
        repeating = false;
        repeatInterval = config.repeatInterval;
    }
    private void clearHover() {
        setHover(false);
    }
    /**
     * Sets the hover state and re-evaluates the state.
     */
    public void setHover(boolean hover) {
        if (hovered != hover) {
            hovered = hover;
            updateState();
        }
    }
    private void updateState() {
        focused = hovered && armed | active && attached;
        if (!focused && engaged) {
            engaged = false;
        }
        notifyStateChange();
        updateVisual();
    }
    private void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            updateState();
        }
    }
    private void startHold() {
        if (!focused) {
            return;
        }
        if (engaged) {
            return;
        }
        engaged = true;
        playEffect();
        if (latching) {
            holdCounter = holdDelay;
        }
        updateState();
        if (latching && holdCounter == 0) {
            engaged = false;
            updateState();
        }
    }
    private void endHold() {
        if (!focused) {
            return;
        }
        if (engaged) {
            engaged = false;
            updateState();
        }
    }
    private void advanceTimers(int frames) {
        if (!hovered) {
            return;
        }
        if (engaged && latching) {
            holdCounter -= frames;
            if (holdCounter <= 0) {
                engaged = false;
                updateState();
            }
        }
        if (repeating) {
            repeatCounter += frames;
            if (repeatCounter >= repeatInterval) {
                repeatCounter = 0;
                toggled = !toggled;
                updateVisual();
            }
        }
    }

    private void applyVisuals(ButtonConfig config) {
        clearVisuals();
        if (config.visual != null) {
            visual = owner.views().createComponent(config.visual, null);
            if (config.visualSource != null) {
                visual.setSource(config.visualSource);
            }
            visual.setEnabled(false);
        }
        if (config.idleImage != null) {
            idleImage = config.idleImage.copy();
        }
        if (config.hoverImage != null) {
            hoverImage = config.hoverImage.copy();
        }
        if (config.pressedImage != null) {
            pressedImage = config.pressedImage.copy();
        }
        if (config.latchedImage != null) {
            latchedImage = config.latchedImage.copy();
        }
 
        currentImage = null;
        scale = 1.0f;
        updateVisual();
    }
    private void clearVisuals() {
        currentImage = null;
        if (idleImage != null) {
            idleImage.release();
            idleImage = null;
        }
        if (hoverImage != null) {
            hoverImage.release();
            hoverImage = null;
        }
        if (pressedImage != null) {
            pressedImage.release();
            pressedImage = null;
        }
        if (latchedImage != null) {
            latchedImage.release();
            latchedImage = null;
        }
        if (visual != null) {
            visual.release();
            visual = null;
        }
    }

    /**
     * Resets scale to 1.0.
     */
    public void resetScale() {
        setScale(1.0f);
    }

    /**
     * Changes the scale and updates the visual.
     */
    public void setScale(float k) {
        if (scale != k) {
            scale = k;
            updateVisual();
        }
    }
    private void updateVisual() {
        if (visual == null) {
            return;
        }
        if (!enabled) {
            visual.setEnabled(false);
            return;
        }
        PooledText image = null;
        if (hovered) {
            if (attached) {
                if (engaged) {
                    image = latchedImage;
                } else if (active || focused || repeating && toggled) {
                    image = pressedImage;
                } else {
                    image = hoverImage;
                }
            } else {
                image = idleImage;
            }
        } else {
            image = idleImage;
        }
        if (image == null || scale == 0.0f) {
            visual.setEnabled(false);
            return;
        }
        visual.setEnabled(true);
        if (visual instanceof BlendedDrawable) {
            if (scale == 1.0f) {
                ((BlendedDrawable) visual).setPrimary();
            } else {
                ((BlendedDrawable) visual).setBlend(scale);
            }
        }
        if (currentImage != image) {
            currentImage = image;
            if (image != null) {
                if (visual instanceof PooledBlendedDrawable) {
                    ((PooledBlendedDrawable) visual).setSource(image);
                }
            }
        }
    }

    /**
     * Obtains the effect named by the config through the owner.
     */
    private void bindEffect(ButtonConfig config) {
        releaseEffect();
        effect = owner.createEffect(config.effect);
    }
    private void releaseEffect() {
        owner.disposeEffect(effect);
        effect = null;
    }
    protected void playEffect() {
        owner.triggerEffect(effect);
    }

    /* Factory and pool lifecycle */

    /**
     * Factory method: obtains a pooled Animator instance for the given owner.
     */
    public static Animator obtain(Attachable owner) {
        Animator instance = (Animator) pool.acquire();
        instance.owner = owner;
        return instance;
    }

    /**
     * Returns this animator to the pool.
     */
    public void release() {
        pool.recycle(this);
    }

    /**
     * Clears the enabled, attached and hovered flags.
     */
    public void initialize() {
        enabled = false;
        attached = false;
        hovered = false;
    }

    public void dispose() {
        clearAll();
        owner.removeAnimator(this);
        owner = null;
    }

    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException _ex)
        {
            throw new NoClassDefFoundError(_ex.getMessage());
        }
    }

    private static Class resolvedClass;
    private static String[] strings;
        static 
        { 
                String decoded[] = new String[2];
                char c[] = "".toCharArray();
                int i, j;
                boolean flag;
                for(i = 0, j = c.length, flag = j <= i; !flag; flag = j <= i) {
                        do {
                                char ch = c[i];
                                int k;
                                switch(i % 5) {
                                    case 0: // '\0'
                                        k = 76;
                                        break;
                                    case 1: // '\001'
                                        k = 54;
                                        break;
                                    case 2: // '\002'
                                        k = 39;
                                        break;
                                    case 3: // '\003'
                                        k = 116;
                                        break;
                                    default:
                                        k = 42;
                                        break;
                                }
                                c[i] = (char)(ch ^ k);
                                i++;
                        } while(j == 0);
                        c = c;
                }
                decoded[0] = new String(c).intern();
                c = "".toCharArray();
                for(i = 0, j = c.length, flag = j <= i; !flag; flag = j <= i) {
                        do {
                                char ch = c[i];
                                int k;
                                switch(i % 5) {
                                    case 0: // '\0'
                                        k = 76;
                                        break;
                                    case 1: // '\001'
                                        k = 54;
                                        break;
                                    case 2: // '\002'
                                        k = 39;
                                        break;
                                    case 3: // '\003'
                                        k = 116;
                                        break;
                                    default:
                                        k = 42;
                                        break;
                                }
                                c[i] = (char)(ch ^ k);
                                i++;
                        } while(j == 0);
                        c = c;
                }
                decoded[1] = new String(c).intern();
                strings = decoded;
                pool = new ObjectPool(Animator.class);
        }

}
