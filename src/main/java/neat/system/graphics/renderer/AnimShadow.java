package neat.system.graphics.renderer;

import neat.util.asset.Asset;

/**
 * The frames of an animation, with the size given to them.
 */
public class AnimShadow implements Asset {

    public Object frames;

    public int width;

    public int height;

    public void configure(int frameCount, int tagCount) {
        width = frameCount;
        height = tagCount;
    }
}
