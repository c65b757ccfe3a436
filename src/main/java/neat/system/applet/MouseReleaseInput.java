/*
 * Pools release events: after take clears the flags, buttons sets pressed for button 1 and
 * secondary for button 3, so a middle-button release leaves both false.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.ObjectPool;

/**
 * A mouse button went up.
 */
public class MouseReleaseInput extends PointerInput {

    private static final ObjectPool pool = new ObjectPool(MouseReleaseInput.class);

    public static MouseReleaseInput obtain(MouseEvent event) {
        return (MouseReleaseInput) take(pool, event.getX(), event.getY()).buttons(event);
    }
}
