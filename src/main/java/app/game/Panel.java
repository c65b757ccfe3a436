package app.game;

import neat.system.ObjectPool;

/**
 * The panel page, built from a combo config: it opens with its fade in, at the level of the screen.
 */
public class Panel extends FadeTransition {

    private static final ObjectPool pool = new ObjectPool(Panel.class);

    private int level;

    public void open() {
        play();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public static Panel obtain(NavigationController nc) {
        Panel page = (Panel) pool.obtain();
        page.init(nc);
        return page;
    }

    public void dispose() {
        pool.release(this);
    }
}
