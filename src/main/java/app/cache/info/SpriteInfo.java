package app.cache.info;

import app.cache.SpriteAnimator;
import app.cache.data.PageConfig;
import app.view.Attachable;
import neat.system.ObjectPool;
import neat.system.graphics.renderer.ClipSource;
import neat.util.resource.Entry;

/**
 * The config of a sprite's sound: its source, how many clips play it in turn, how long each holds,
 * and whether it loops, runs by itself or follows the engine's pause.
 */
public class SpriteInfo extends PageConfig implements Entry {

    private static final ObjectPool pool = new ObjectPool(SpriteInfo.class);

    public ClipSource source;

    public int frameCount;

    public boolean pauseSync;

    public int holdTime;

    public boolean looping;

    public boolean autoRun;

    public static SpriteInfo obtain() {
        return (SpriteInfo) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Attachable createDrawable() {
        return SpriteAnimator.obtain();
    }

    public void resetState() {
        super.resetState();
        source = null;
        frameCount = holdTime = 0;
        pauseSync = looping = autoRun = false;
    }
}
