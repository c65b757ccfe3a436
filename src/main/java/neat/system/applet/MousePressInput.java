/*
 * Pools press events: after take clears the flags, buttons sets pressed for button 1 and secondary
 * for button 3, so a middle-button press leaves both false.
 */
package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.ObjectPool;

/**
 * A mouse button went down.
 */
public class MousePressInput extends PointerInput {

    private static final ObjectPool pool = new ObjectPool(MousePressInput.class);

    public static MousePressInput obtain(MouseEvent event) {
        return (MousePressInput) take(pool, event.getX(), event.getY()).buttons(event);
    }
}
