package app;

import neat.util.PooledText;

/**
 * A scene that takes keyed commands from the components of the screen.
 */
public interface Layer {

    public void dispatch(PooledText key);
}
