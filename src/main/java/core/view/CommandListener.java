package core.view;

import neat.system.applet.KeyPressInput;

/**
 * A scene that takes key presses as commands; true when it took the key.
 */
public interface CommandListener {

    public boolean handleCommand(KeyPressInput input);
}
