package app.cache.info;

import neat.util.PooledList;
import neat.util.PooledText;

/**
 * One step of a sequence: the image pack it loads and the names of the render commands in it,
 * then the audio pack it loads and the names of the sprites it plays.
 */
public class SequenceStep {

    public PooledText imageName;

    public PooledList images;

    public PooledText audioName;

    public PooledList sounds;
}
