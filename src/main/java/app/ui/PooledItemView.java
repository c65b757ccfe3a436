package app.ui;

import app.gfx.ViewComponent;
import neat.fixed.FixedPoint;
import neat.fixed.FixedValue;
import neat.system.ObjectPool;

/**
 * Item view backed by a shared runtime object pool.
 */
public class PooledItemView extends PooledView {

    private static ObjectPool pool;
    protected ViewComponent handle = null;
    protected boolean handleActive, handleVisible;
    private int index;
    private char kind;
    private static Class poolLoaderClass2;
    private static String poolClassName2;

    static {
        poolClassName2 = decode("");
        pool = new ObjectPool(PooledItemView.class);
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * @param value Row index.
     */
    final void setIndex(int value) {
        index = value;
    }

    /**
     * @return Row index.
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param value Row kind.
     */
    final void setKind(char value) {
        kind = value;
    }

    /**
     * @return Row kind.
     */
    public char getKind() {
        return kind;
    }

    /**
     * Requests removal from the owning container, or recycles when there is none.
     */
    public final void release() {
        if (container == null) {
            recycle();
        } else {
            container.remove(this);
        }
    }

    /**
     * Assigns child component used by this item view.
     *
     * @param component Child component.
     */
    protected final void bind(ViewComponent component) {
        releaseHandle();
        handle = component;
        handleActive = false;
        handleVisible = false;
        onDirty();
        onVisibleChanged();
    }

    /**
     * Detaches child component without disposing it.
     *
     * @return Previously bound component.
     */
    protected final ViewComponent unbind() {
        ViewComponent previous = handle;
        if (handle != null) {
            handle.setEnabled(false);
            handle = null;
        }
        handleActive = false;
        return previous;
    }

    /**
     * Detaches and clears the bound child component.
     */
    protected final void releaseHandle() {
        ViewComponent c = unbind();
        if (c != null) {
            c.dispose();
        }
    }

    /**
     * @return Bound child component.
     */
    protected final ViewComponent getHandle() {
        return handle;
    }

    protected boolean isHandleActive() {
        return handleActive;
    }

    protected void refreshActive() {
        if (container == null) {
            return;
        }
        if (handle == null) {
            return;
        }
        FixedValue limit = container.getLowerLimit();
        boolean now = getThreshold().isGreaterThan(limit);
        if (now != handleActive) {
            handleActive = now;
            if (handleActive)
                container.updateActive(this, true);
        }
    }

    protected boolean isHandleVisible() {
        return handleVisible;
    }

    /**
     * Re-evaluates the visible flag against the container's upper limit.
     */
    protected void refreshVisible() {
        if (container == null) {
            return;
        }
        if (handle == null) {
            return;
        }
        FixedValue limit = container.getUpperLimit();
        boolean now = getThreshold().isGreaterThan(limit);
        if (now != handleVisible) {
            handleVisible = now;
            if (handleVisible)
                container.updateVisible(this);
        }
    }

    private void attachHandle() {
        if (handle == null) {
            return;
        }
        renderMatrix(handle, false, screen.isRotated());
    }

    private void showHandle() {
        if (handle == null) {
            return;
        }
        handle.setEnabled(visible);
    }

    /**
     * @return Style value.
     */
    public FixedValue getStyle() {
        if (container == null) {
            return FixedPoint.ZERO;
        } else {
            return container.getDefaultValue();
        }
    }

    /**
     * @return Always {@code false}.
     */
    protected final boolean isLocked() {
        return false;
    }

    /**
     * @return {@code true} for the kinds 'j' and 'k'.
     */
    public boolean isScrollable() {
        return kind == 'j' || kind == 'k';
    }

    protected void onBegin() {
        super.onBegin();
        if (container != null) {
            container.notifyBegin(this);
        }
    }

    protected FixedValue getClipBounds() {
        if (container == null) {
            return super.getClipBounds();
        } else {
            return container.getClipValue();
        }
    }

    protected FixedValue getBoundsOffset() {
        if (container == null) {
            return super.getBoundsOffset();
        } else {
            return container.getOffsetValue();
        }
    }

    protected void onDirty() {
        super.onDirty();
        refreshActive();
        refreshVisible();
        attachHandle();
    }

    protected void onVisibleChanged() {
        super.onVisibleChanged();
        showHandle();
    }

    protected void advanceAnimation(int ticks) {
        super.advanceAnimation(ticks);
    }

    /**
     * Obtains a view from the shared object pool.
     *
     * @param screen Owning screen view.
     * @param host   Owning container.
     * @return Pooled view instance.
     */
    public static PooledItemView obtain(ScreenView screen, LayerHost host) {
        PooledItemView instance = (PooledItemView) pool.acquire();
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
        index = -1;
        kind = 'x';
        setActive(true);
        setEnabled(true);
        setPressed(true);
    }

    /**
     * Releases the bound child component.
     */
    public void dispose() {
        super.dispose();
        releaseHandle();
    }

    static Class loadClass2(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
