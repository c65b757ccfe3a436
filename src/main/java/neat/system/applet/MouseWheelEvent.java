package neat.system.applet;

import neat.system.ObjectPool;

/**
 * The mouse wheel turned: the number of notches, negative away from the user.
 */
public class MouseWheelEvent extends PointerInput {

    private static final ObjectPool pool = new ObjectPool(MouseWheelEvent.class);

    public int amount;

    public static MouseWheelEvent obtain(java.awt.event.MouseWheelEvent event) {
        MouseWheelEvent input = (MouseWheelEvent) take(pool, event.getX(), event.getY());
        input.amount = event.getWheelRotation();
        return input;
    }
}
