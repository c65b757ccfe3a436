package app.draw.shadow;

import neat.core.pool.Pooled;

public abstract class ShadowBase
extends Pooled {
    public static boolean enabled;
}
