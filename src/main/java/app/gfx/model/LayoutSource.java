package app.gfx.model;

import neat.core.pool.PooledObject;

/**
 * The base of the records that tell how a scene places its points on the screen.
 */
public abstract class LayoutSource extends PooledObject {
}
