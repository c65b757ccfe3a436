/*
 * Hands out key-press events from this class's own pool, filled with the key's code and character
 * by KeyInput.take.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.ObjectPool;

/**
 * A key went down.
 */
public class KeyPressInput extends KeyInput {

    private static final ObjectPool pool = new ObjectPool(KeyPressInput.class);

    public static KeyPressInput obtain(KeyEvent event) {
        return (KeyPressInput) take(pool, event);
    }
}
