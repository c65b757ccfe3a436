/*
 * Abstract pooled base for the layer classes, with one static enabled flag shared by all
 * subclasses.
 */
package app.draw.shadow;

import neat.core.pool.PooledObject;

public abstract class ShadowBase
extends PooledObject {
    public static boolean enabled;
}
