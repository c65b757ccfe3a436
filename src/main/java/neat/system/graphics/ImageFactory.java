package neat.system.graphics;

import java.awt.Image;

/**
 * Makes images from ARGB pixels.
 */
public interface ImageFactory {

    public Image createImage(int[] argb, int width, int height, boolean hasTransparency);
}
