package app.ui;

import app.gfx.ViewComponent;
import neat.fixed.FixedValue;
import neat.system.ObjectPool;

/**
 * Single-content view backed by a shared runtime object pool.
 */
public class PooledPanelView extends PooledView {

    private static ObjectPool pool;
    protected ViewComponent content = null;
    private static Class poolLoaderClass3;
    private static String poolClassName3;

    static {
        poolClassName3 = decode("");
        pool = new ObjectPool(PooledPanelView.class);
    }

    private static String decode(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 78;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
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
     * Assigns child component used by this panel view.
     *
     * @param component Child component.
     */
    protected final void bind(ViewComponent component) {
        releaseContent();
        content = component;
        onDirty();
        onVisibleChanged();
    }

    /**
     * Detaches child component without disposing it.
     *
     * @return Previously bound component.
     */
    protected final ViewComponent unbind() {
        ViewComponent previous = content;
        if (content != null) {
            content.setEnabled(false);
            content = null;
        }
        return previous;
    }

    /**
     * Detaches and clears the bound child component.
     */
    protected final void releaseContent() {
        ViewComponent c = unbind();
        if (c != null) {
            c.dispose();
        }
    }

    private void attachContent() {
        if (content == null) {
            return;
        }
        renderMatrix(content, true, false);
    }

    private void showContent() {
        if (content == null) {
            return;
        }
        content.setEnabled(visible);
    }

    protected FixedValue getClipBounds() {
        if (container == null) {
            return super.getClipBounds();
        } else {
            return container.getPrimaryValue();
        }
    }

    protected FixedValue getBoundsOffset() {
        if (container == null) {
            return super.getBoundsOffset();
        } else {
            return container.getSecondaryValue();
        }
    }

    protected void onDirty() {
        super.onDirty();
        attachContent();
    }

    protected void onVisibleChanged() {
        super.onVisibleChanged();
        showContent();
    }

    /**
     * Obtains a view from the shared object pool.
     *
     * @param screen Owning screen view.
     * @param host   Owning container.
     * @return Pooled view instance.
     */
    public static PooledPanelView obtain(ScreenView screen, LayerHost host) {
        PooledPanelView instance = (PooledPanelView) pool.acquire();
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
        setActive(false);
        setEnabled(true);
        setPressed(false);
    }

    /**
     * Releases the bound child component.
     */
    public void dispose() {
        super.dispose();
        releaseContent();
    }

    static Class loadClass3(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
