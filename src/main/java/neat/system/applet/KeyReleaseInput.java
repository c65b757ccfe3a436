/*
 * Hands out key-release events from this class's own pool, filled with the key's code and
 * character by KeyInput.take.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.ObjectPool;

/**
 * A key went up.
 */
public class KeyReleaseInput extends KeyInput {

    private static final ObjectPool pool = new ObjectPool(KeyReleaseInput.class);

    public static KeyReleaseInput obtain(KeyEvent event) {
        return (KeyReleaseInput) take(pool, event);
    }
}
