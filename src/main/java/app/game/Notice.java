package app.game;

import neat.system.ObjectPool;

/**
 * The notice page, built from a label config: it shows the values it is configured with.
 */
public class Notice extends FadeTransition {

    private static final ObjectPool pool = new ObjectPool(Notice.class);

    private int first, second, third;

    private boolean flag;

    public void configure(int first, int second, int third, boolean flag) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    public static Notice obtain(NavigationController nc) {
        Notice page = (Notice) pool.obtain();
        page.init(nc);
        return page;
    }

    public void dispose() {
        pool.release(this);
    }
}
