package app.ui;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The cards of a game in the order they are played: the current one, how many were played,
 * and whether one is left. Past the last card there is no current one.
 */
public class ScorePlaylist implements Poolable {

    private static final ObjectPool pool = new ObjectPool(ScorePlaylist.class);

    private PooledList cards;

    private int current;

    private int played;

    public static ScorePlaylist obtain() {
        return (ScorePlaylist) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void add(PooledText card) {
        cards.add(card);
    }

    public boolean accepts(PooledText card) {
        return card != null && cards.contains(card);
    }

    /** Back before the first card. */
    public void reset() {
        if (cards == null) {
            cards = PooledList.obtain();
        }
        current = -1;
        played = 0;
    }

    /** Moves to the next card; false, with no current card, past the last. */
    public boolean next() {
        if (current + 1 < cards.size()) {
            current++;
            played++;
            return true;
        }
        current = -1;
        return false;
    }

    public boolean hasNext() {
        return current + 1 < cards.size();
    }

    public int getFirst() {
        return 0;
    }

    public int getCurrent() {
        return current;
    }

    public int getCount() {
        return played;
    }

    public void dispose() {
        cards.clear();
    }
}
