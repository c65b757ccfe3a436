package app;

import app.cache.PageCache;
import app.view.Lifecycle;
import neat.system.ObjectPool;

/**
 * The game screen's overlay: the page level that the screen's own pages stand on. It clears the pages above
 * its level, and it is shown or hidden with the screen.
 */
public class SubScreen extends PageCache implements Lifecycle {

    private static final ObjectPool pool = new ObjectPool(SubScreen.class);

    private boolean active;

    public static SubScreen obtain() {
        return (SubScreen) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Shows the overlay again while it is active. */
    public void refreshLayout() {
        if (active) {
            onShow();
        }
    }

    /** Takes out the pages above the given level over the overlay's own. */
    public void removeAboveLevel(int level) {
        owner.removeAboveLevel(getPageCount() + level);
    }

    /** Takes out the pages that stand on the overlay. */
    public void clearSlots() {
        owner.dropLayer(this);
    }

    public void reset() {
        super.reset();
        active = true;
    }
}
