/*
 * Contract for an object that takes pointer and key events and reports whether it is ready, reset
 * or hit.
 */
package app.game;

import app.ui.PooledHolder;
import app.ui.PooledItemView;

public interface PointerTarget {
    void show();
    boolean isReady();
    boolean reset();
    boolean isHit();
    boolean handlePointer(PooledHolder mouse, boolean action);
    boolean handleKey(PooledItemView key);
    void applyConfig(PooledHolder effect);
    void onPointerUp(PooledHolder mouse);
}
