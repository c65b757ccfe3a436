package app.game;

import neat.system.ObjectPool;

/**
 * The menu page, built from a list config: it is open while shown and closed once it fades out or rests.
 */
public class Menu extends FadeTransition {

    private static final ObjectPool pool = new ObjectPool(Menu.class);

    public boolean isClosed() {
        return isFinishedState();
    }

    public static Menu obtain(NavigationController nc) {
        Menu page = (Menu) pool.obtain();
        page.init(nc);
        return page;
    }

    public void dispose() {
        pool.release(this);
    }
}
