package neat.system.graphics.renderer;

import neat.util.PooledText;

/**
 * Makes and frees the {@link Surface}s that the game draws with: images loaded by name, blank ones and copies.
 * A flipped surface shows its pixels upside down.
 */
public interface SurfaceFactory {

    /** The image of that name as a surface, or null when there is none. */
    public Surface load(PooledText path, int depth);

    public Surface loadFlipped(PooledText path, int depth);

    public Surface copy(Surface source);

    public Surface createBlank(int width, int height, int depth);

    public Surface createBlankFlipped(int width, int height, int depth);

    public void dispose(Surface surface);

    public void disposeFlipped(Surface surface);
}
