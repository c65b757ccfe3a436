package app.view;

import app.view.base.ResourceView;
import neat.system.Poolable;
import neat.util.PooledText;

/**
 * The base of every scene: the config it was made from, the key it is kept under,
 * and the hooks that the scene manager runs when it joins and leaves.
 */
public abstract class Attachable implements Poolable {

    private ResourceView handle;

    private PooledText key;

    protected void bindHandle(ResourceView handle) {
        this.handle = handle;
    }

    public ResourceView getHandle() {
        return handle;
    }

    public PooledText getKey() {
        return key;
    }

    void setKey(PooledText key) {
        this.key = key;
    }

    public abstract void release();

    /** Run after the scene joined and has its owner. */
    protected void onLoad() {
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    /** Run when the scene is taken off its engine. */
    protected void onDetach() {
    }

    public void reset() {
    }

    public void dispose() {
        clear();
    }

    public void clear() {
        handle = null;
        key = null;
    }
}
