package neat.system.graphics.renderer;

import neat.util.PooledText;

/**
 * Where a sprite's clips come from: the sound's name, its opacity, and whether its clips are loaded.
 */
public class ClipSource {

    public PooledText name;

    public float opacity = 1.0f;

    public boolean ready;
}
