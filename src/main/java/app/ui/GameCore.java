package app.ui;

import app.gfx.geom.Rect;
import neat.util.PooledIterator;

/**
 * The game's model as the screen's controllers read it.
 */
public interface GameCore {

    /** The number of items in the game. */
    public int getLength();

    /** The number of units in play; with the flag, also those not yet placed. */
    public int countUnits(boolean all);

    /** The game's mode; 1 while units are placed on free slots. */
    public int getMode();

    /** Adds the area where a unit may go now to the rectangle; false when there is none. */
    public boolean tryAdd(Rect area, boolean all);

    /** The board's pointer targets ({@link PooledHolder}); the caller releases the iterator. */
    public PooledIterator iterateSlots();
}
