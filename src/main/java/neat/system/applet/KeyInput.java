/*
 * Fills pooled key events from AWT key events; each subclass passes its own pool to take.
 */
package neat.system.applet;

import java.awt.event.KeyEvent;

import neat.system.ObjectPool;
import neat.system.input.InputBase;

/**
 * A key event: the key's code and its character.
 */
public abstract class KeyInput extends InputBase {

    public int keyCode;

    public char keyChar;

    static KeyInput take(ObjectPool pool, KeyEvent event) {
        KeyInput input = (KeyInput) pool.acquire();
        // Recorded so that release returns the object to the pool it came from.
        input.pool = pool;
        input.keyCode = event.getKeyCode();
        input.keyChar = event.getKeyChar();
        return input;
    }
}
