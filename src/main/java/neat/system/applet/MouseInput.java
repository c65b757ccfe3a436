/*
 * Pools drag events: obtain fills one from an AWT event's coordinates, and obtainCopy fills a
 * separate pooled object from another drag event's x and y. Both go through PointerInput.take,
 * which clears the button flags.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.ObjectPool;

/**
 * The pointer dragged with a button held.
 */
public class MouseInput extends PointerInput {

    private static final ObjectPool pool = new ObjectPool(MouseInput.class);

    public static MouseInput obtain(MouseEvent event) {
        return (MouseInput) take(pool, event.getX(), event.getY());
    }

    public static MouseInput obtainCopy(MouseInput source) {
        return (MouseInput) take(pool, source.x, source.y);
    }
}
