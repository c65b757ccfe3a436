package core.view;

import neat.system.applet.KeyReleaseInput;

/**
 * A scene that takes key releases; true when it took the key.
 */
public interface KeyReleaseListener {

    public boolean handleKeyRelease(KeyReleaseInput input);
}
