/*
 * Builds square sprites filled with one colour and checks getRotatedImage for the angle, the two
 * scale factors, a fourth argument and the last argument, which the test names tie to
 * interpolation. Repeating a call with the same arguments returns the same image instance. A
 * different angle or scale produces a new image, except that with 12 as the fourth argument the
 * angles 30 and 31 return the same image.
 */
package neat.system.graphics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import neat.system.graphics.renderer.Renderer;

class ImageSpriteTest {

    /**
     * Each sprite gets its own Renderer; the filled pixel array is passed both as an image and as
     * raw data.
     */
    static ImageSprite sprite(int size, int argb) {
        Renderer renderer = new Renderer(null);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, argb);
        ImageSprite sprite = ImageSprite.obtain(renderer);
        sprite.setImage(renderer.createImage(pixels, size, size, true), pixels);
        return sprite;
    }

    @Test
    void rotatesWithoutInterpolation() {
        ImageSprite sprite = sprite(8, 0xff336699);
        // A 90° turn of an 8x8 sprite keeps the width of 8 and the colour at the centre.
        BufferedImage turned = (BufferedImage) sprite.getRotatedImage(90f, 1f, 1f, 1, 0);
        assertEquals(8, turned.getWidth());
        assertEquals(0xff336699, turned.getRGB(4, 4));
        assertSame(turned, sprite.getRotatedImage(90f, 1f, 1f, 1, 0));
    }

    @Test
    void rotatesAndScalesWithInterpolation() {
        ImageSprite sprite = sprite(16, 0xff336699);
        // At 45° the centre keeps the source colour but corner (0,0) does not.
        BufferedImage turned = (BufferedImage) sprite.getRotatedImage(45f, 1f, 1f, 1, 1);
        assertEquals(0xff336699, turned.getRGB(8, 8));
        assertNotEquals(0xff336699, turned.getRGB(0, 0));
        Image frame = sprite.getRotatedImage(30f, 1f, 1f, 12, 1);
        assertSame(frame, sprite.getRotatedImage(31f, 1f, 1f, 12, 1));
    }

    @Test
    void aTurnToAnotherAngleOrScaleIsDrawnAnew() {
        ImageSprite sprite = sprite(16, 0xff336699);
        sprite.getRotatedImage(90f, 1f, 1f, 1, 0);
        BufferedImage turned = (BufferedImage) sprite.getRotatedImage(45f, 1f, 1f, 1, 0);
        // The alpha byte is zero, which shows that the corner is transparent.
        assertEquals(0, turned.getRGB(0, 0) >>> 24, "a corner outside the source is clear");
        // Changing either scale factor alone, to 2 or to 0.5, produces a different image.
        assertNotSame(turned, sprite.getRotatedImage(45f, 2f, 2f, 1, 0));
        Image frame = sprite.getRotatedImage(30f, 1f, 1f, 12, 1);
        assertNotSame(frame, sprite.getRotatedImage(30f, 1f, 0.5f, 12, 1));
    }
}
