package app.cache.data;

import app.gfx.model.SceneSource;
import app.view.Attachable;
import neat.common.pool.Token;
import neat.system.ObjectPool;
import neat.util.PooledList;

/**
 * What the engine runs: the configs of its scenes, its clock, and the scene it shows first, if any.
 */
public class Frame extends Token {

    private static final ObjectPool pool = new ObjectPool(Frame.class);

    /** The configs of the frame's scenes. */
    public PooledList content;

    /** The ticker's interval in milliseconds while the frame runs; 0 keeps it. */
    public int clockConfig;

    public Attachable startView;

    /** The scene document that the engine's scene view shows, or null. */
    public SceneSource document;

    public static Frame obtain() {
        return (Frame) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void resetState() {
        content = PooledList.obtain();
        clockConfig = 0;
    }

    public void clear() {
        super.clear();
        content.releaseElements();
        content.release();
        content = null;
        startView = null;
        if (document != null) {
            document.release();
            document = null;
        }
    }
}
