package app.game;

import neat.system.ObjectPool;

/**
 * The sidebar page, built from a slider config; it rests while the panel is idle.
 */
public class Effect extends FadeTransition {

    private static final ObjectPool pool = new ObjectPool(Effect.class);

    public boolean isStarted() {
        return isRunning() && !isFading();
    }

    /** Stopped before it finished: fading out. */
    public boolean isCancelled() {
        return isFadingOut();
    }

    public boolean isExpired() {
        return isFinishedState();
    }

    public void onIdle() {
        stop();
    }

    public static Effect obtain(NavigationController nc) {
        Effect page = (Effect) pool.obtain();
        page.init(nc);
        return page;
    }

    public void dispose() {
        pool.release(this);
    }
}
