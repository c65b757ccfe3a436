package app.draw.shadow;

import neat.core.pool.PooledEntry;

public abstract class RenderBase
extends PooledEntry {

}
