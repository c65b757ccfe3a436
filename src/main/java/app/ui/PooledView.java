/*
 * Keeps up to three optional handles per layer, the active, enabled and state handles, taken from
 * the owning container according to this view's own flags and those of the neighbouring sibling
 * views. Setters only change flags and mark dirty bits. Marking layout dirty also flags the next
 * sibling for paint, and marking paint dirty also flags the previous sibling for layout, because
 * each decision reads a neighbour. onReset reconciles the handles through updateEnabled and then
 * updateActive, while onDirty and onVisibleChanged only re-render the handles already held and
 * copy the visible flag onto them. Instances come from the class-wide pool through obtain and go
 * back through recycle.
 */
package app.ui;

import app.gfx.ViewComponent;
import neat.system.ObjectPool;

/**
 * Layer view backed by a shared runtime object pool.
 */
public abstract class PooledView extends SceneLayer {

    /**
     * One pool for the class, filled through acquire in obtain and through release in recycle.
     */
    private static ObjectPool pool;
    private boolean active2;
    protected ViewComponent activeHandle = null;
    private boolean enabled;
    private char mode;
    protected ViewComponent enabledHandle = null;
    private boolean pressed;
    private char state;
    protected ViewComponent stateHandle = null;
    private boolean layoutDirty, paintDirty;
    private static Class poolLoaderClass;
    private static String poolClassName;

    static {
        poolClassName = decode("");
        pool = new ObjectPool(PooledView.class);
    }

    /**
     * XORs each character with a key that repeats every five positions and returns the interned
     * result.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 34;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * @param value Whether the active handle may be attached.
     */
    protected final void setActive(boolean value) {
        // Paint dirty is also pushed to the previous sibling, whose updateEnabled reads this
        // view's active2 flag.
        if (active2 != value) {
            active2 = value;
            markPaintDirty();
        }
    }

    protected final void attachActive() {
        // Detaching first returns any held handle to the container before a new one is acquired,
        // so a view never holds two active handles.
        detachActive();
        if (container != null && active2) {
            activeHandle = container.acquireActive(this);
            attachActiveHandle();
            applyActive();
        }
    }

    protected final void detachActive() {
        if (activeHandle != null) {
            // Without a container the handle is dropped without being returned, and the field is
            // still cleared.
            if (container != null) {
                container.releaseActive(activeHandle);
            }
            activeHandle = null;
        }
    }

    private void attachActiveHandle() {
        if (activeHandle != null && container != null) {
            renderScaled(activeHandle, true, container.getHandleAngle());
        }
    }

    private void applyActive() {
        if (activeHandle == null) {
            return;
        }
        activeHandle.setEnabled(visible);
    }

    /**
     * Sets the enabled flag.
     *
     * @param value New enablement flag.
     */
    protected final void setEnabled(boolean value) {
        // Layout dirty is also pushed to the next sibling, whose updateActive reads this view's
        // enabled flag.
        if (enabled != value) {
            enabled = value;
            markLayoutDirty();
        }
    }

    /**
     * @param value Mode character.
     */
    protected final void setMode(char value) {
        if (mode != value) {
            mode = value;
            markLayoutDirty();
        }
    }

    /**
     * @return Mode character.
     */
    protected final char getMode() {
        return mode;
    }

    protected final void attachEnabled() {
        detachEnabled();
        if (container != null && enabled) {
            enabledHandle = container.acquireEnabled(this);
            attachEnabledHandle();
            showEnabledHandle();
        }
    }

    protected final void detachEnabled() {
        if (enabledHandle != null) {
            if (container != null) {
                container.releaseEnabled(enabledHandle);
            }
            enabledHandle = null;
        }
    }

    private void attachEnabledHandle() {
        if (enabledHandle != null && container != null) {
            renderAligned(enabledHandle, true, container.getHandleAngle());
        }
    }

    private void showEnabledHandle() {
        if (enabledHandle == null) {
            return;
        }
        enabledHandle.setEnabled(visible);
    }

    /**
     * @param value Whether the state handle may be attached.
     */
    protected final void setPressed(boolean value) {
        // Read by this view's updateActive and by the previous sibling's updateEnabled.
        if (pressed != value) {
            pressed = value;
            markPaintDirty();
        }
    }

    /**
     * @param value State mode.
     */
    protected final void setState(char value) {
        if (state != value) {
            state = value;
            markPaintDirty();
        }
    }

    /**
     * @return State mode.
     */
    protected final char getState() {
        return state;
    }

    protected final void attachState() {
        detachState();
        if (container != null && pressed) {
            stateHandle = container.acquireState(this);
            attachStateHandle();
            showStateHandle();
        }
    }

    protected final void detachState() {
        if (stateHandle != null) {
            if (container != null) {
                container.releaseState(stateHandle);
            }
            stateHandle = null;
        }
    }

    private void attachStateHandle() {
        if (stateHandle != null && container != null) {
            renderScaled(stateHandle, true, container.getHandleAngle());
        }
    }

    private void showStateHandle() {
        if (stateHandle == null) {
            return;
        }
        stateHandle.setEnabled(visible);
    }

    /**
     * Marks this view and its neighbours dirty in both directions.
     */
    final void refreshState() {
        refreshAll();
    }

    private void refreshAll() {
        markLayoutDirty();
        markPaintDirty();
    }

    /**
     * Sets this view's own layout bit and the successor's paint bit, because both depend on
     * enabled and active2.
     */
    private void markLayoutDirty() {
        layoutDirty = true;
        SceneNode succ = getNextSibling();
        if (succ instanceof PooledView)
            ((PooledView) succ).paintDirty = true;
    }

    /**
     * Sets this view's own paint bit and the predecessor's layout bit, because both depend on
     * pressed and active2.
     */
    private void markPaintDirty() {
        paintDirty = true;
        SceneNode pred = getPreviousSibling();
        if (pred instanceof PooledView)
            ((PooledView) pred).layoutDirty = true;
    }

    private void updateAll() {
        updateEnabled();
        updateActive();
    }

    /**
     * Example: enabled is true, isActive() is true, the successor has active2 false and pressed
     * true, so next is true and the enabled handle is attached. If isActive() is false, only the
     * successor's pressed flag matters. With no successor view, or with enabled false, the handle
     * is detached.
     */
    private void updateEnabled() {
        if (!layoutDirty) {
            return;
        }
        // The dirty bit is cleared only once a container exists, so the update stays pending until
        // then.
        if (container == null) {
            return;
        }
        layoutDirty = false;
        boolean next = false;
        if (enabled) {
            SceneNode sibling = getNextSibling();
            if (sibling instanceof PooledView) {
                PooledView succ = (PooledView) sibling;
                next = isActive() ? !succ.active2 && succ.pressed : succ.pressed;
            }
        }
        if (next) {
            attachEnabled();
        } else {
            detachEnabled();
        }
    }

    /**
     * A handle is only possible when the previous sibling is a PooledView whose enabled flag is
     * set. When isActivatedFromPrevious holds, active2 wins over pressed, so at most one of the
     * active and state handles is attached. Otherwise only pressed can attach the state handle.
     */
    private void updateActive() {
        if (!paintDirty) {
            return;
        }
        if (container == null) {
            return;
        }
        paintDirty = false;
        boolean activeNext = false;
        boolean stateNext = false;
        SceneNode sibling = getPreviousSibling();
        if (sibling instanceof PooledView) {
            PooledView prev = (PooledView) sibling;
            if (prev.enabled) {
                if (isActivatedFromPrevious()) {
                    if (active2)
                        activeNext = true;
                    else if (pressed)
                        stateNext = true;
                } else {
                    if (pressed)
                        stateNext = true;
                }
            }
        }
        if (activeNext) {
            attachActive();
        } else {
            detachActive();
        }
        if (stateNext) {
            attachState();
        } else {
            detachState();
        }
    }

    /**
     * Re-renders the handles already held and never acquires new ones.
     */
    protected void onDirty() {
        super.onDirty();
        attachActiveHandle();
        attachEnabledHandle();
        attachStateHandle();
    }

    protected void onVisibleChanged() {
        super.onVisibleChanged();
        applyActive();
        showEnabledHandle();
        showStateHandle();
    }

    /**
     * Showing or hiding changes layout, so the successor's paint is re-evaluated too.
     */
    protected void onShown() {
        super.onShown();
        markLayoutDirty();
    }

    protected void onHidden() {
        super.onHidden();
        markLayoutDirty();
    }

    protected void onActivate() {
        super.onActivate();
        markPaintDirty();
    }

    protected void onDeactivate() {
        super.onDeactivate();
        markPaintDirty();
    }

    /**
     * Runs the enabled decision before the active and state decisions. It is the only place here
     * where handles are acquired or released as flags change.
     */
    protected void onReset() {
        super.onReset();
        updateAll();
    }

    /**
     * Obtains a view from the shared object pool.
     *
     * @param screen Owning screen view.
     * @param host   Owning container.
     * @return Pooled view instance.
     */
    public static PooledView obtain(ScreenView screen, LayerHost host) {
        PooledView instance = (PooledView) pool.acquire();
        // The screen is assigned before setContainer, so the container can see it from the start.
        instance.screen = screen;
        instance.setContainer(host);
        return instance;
    }

    /**
     * Returns this instance to the pool.
     */
    public void recycle() {
        pool.release(this);
    }

    /**
     * Restores the default state.
     */
    public void reset() {
        super.reset();
        // Both dirty bits start set so the next onReset reconciles every handle. The flags are
        // written directly, bypassing the setters, so neighbours are not marked.
        layoutDirty = true;
        paintDirty = true;
        active2 = false;
        enabled = false;
        pressed = false;
        mode = 'a';
        state = 'a';
    }

    /**
     * Releases the attached handles.
     */
    public void dispose() {
        // Each detach gives its handle back to the container, if one is set, before the superclass
        // disposal runs.
        detachActive();
        detachEnabled();
        detachState();
        super.dispose();
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // The checked lookup failure is rethrown as an unchecked error carrying the same
            // message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
