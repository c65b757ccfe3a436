/*
 * Pools move events: obtain takes the coordinates of an AWT event, and obtainCopy takes those of
 * another move event. Both pass through PointerInput.take, so a copy keeps only x and y, with both
 * button flags false.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.ObjectPool;

/**
 * The pointer moved with no button held.
 */
public class MouseMoveInput extends PointerInput {

    private static final ObjectPool pool = new ObjectPool(MouseMoveInput.class);

    public static MouseMoveInput obtain(MouseEvent event) {
        return (MouseMoveInput) take(pool, event.getX(), event.getY());
    }

    public static MouseMoveInput obtainCopy(MouseMoveInput source) {
        return (MouseMoveInput) take(pool, source.x, source.y);
    }
}
