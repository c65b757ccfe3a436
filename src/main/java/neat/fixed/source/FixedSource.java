package neat.fixed.source;

import neat.fixed.FixedPoint;

/**
 * Gives its value as a pooled fixed-point number, which the caller releases.
 */
public interface FixedSource {

    public FixedPoint toFixed();

    /** Gives this source back to its pool. */
    public void free();
}
