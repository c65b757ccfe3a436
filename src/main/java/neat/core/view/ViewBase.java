package neat.core.view;

import neat.core.pool.PooledObject;

/**
 * A pooled view record: the scene manager starts it when its scene joins and stops it when the scene leaves.
 */
public abstract class ViewBase extends PooledObject {

    public void onStart() {
    }

    public void onStop() {
    }
}
