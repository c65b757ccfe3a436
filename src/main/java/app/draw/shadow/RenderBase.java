/*
 * Abstract PooledObject base with no members, shared by the pooled shadow render nodes.
 */
package app.draw.shadow;

import neat.core.pool.PooledObject;

public abstract class RenderBase
extends PooledObject {

}
