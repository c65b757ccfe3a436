package neat.system.applet;

import java.awt.event.MouseEvent;

import neat.system.ObjectPool;
import neat.system.input.InputBase;

/**
 * A mouse event at a point of the component.
 */
public abstract class PointerInput extends InputBase {

    public int x;

    public int y;

    /** Whether the first button, or another one, went down or up (for a press or a release). */
    public boolean pressed, secondary;

    static PointerInput take(ObjectPool pool, int x, int y) {
        PointerInput input = (PointerInput) pool.acquire();
        input.pool = pool;
        input.x = x;
        input.y = y;
        input.pressed = input.secondary = false;
        return input;
    }

    PointerInput buttons(MouseEvent event) {
        pressed = event.getButton() == MouseEvent.BUTTON1;
        secondary = event.getButton() == MouseEvent.BUTTON3;
        return this;
    }
}
