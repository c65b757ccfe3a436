package neat.system.graphics.renderer;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.imageio.ImageIO;

import neat.system.Subsystem;
import neat.system.applet.DataChunk;
import neat.system.graphics.ImageFactory;
import neat.system.graphics.ImageSprite;
import neat.util.PooledText;
import neat.util.ResourceStream;

/**
 * The display service: decodes images into sprites, wraps sounds, and shows each frame on the component.
 */
public class Renderer extends Subsystem implements ImageFactory {

    public static final Object KEY = Renderer.class;

    public static final PooledText IMAGE_SUFFIX = PooledText.of(".png");

    public static final PooledText SECOND_IMAGE_SUFFIX = PooledText.of(".jpg");

    public static final PooledText THIRD_IMAGE_SUFFIX = PooledText.of(".gif");

    private final Component component;

    private Image frame;

    public Renderer(Component component) {
        this.component = component;
    }

    /** Shows this turn's frame on the component, at the component's size. */
    public void present() {
        int width = component.getWidth();
        int height = component.getHeight();
        Graphics screen = component.getGraphics();
        if (screen == null || width <= 0 || height <= 0) {
            return;
        }
        if (frame == null || frame.getWidth(null) != width || frame.getHeight(null) != height) {
            frame = component.createImage(width, height);
        }
        screen.drawImage(frame, 0, 0, null);
        screen.dispose();
    }

    /** Opens the page in the desktop's browser, where there is one. */
    public void openPage(PooledText name) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(name.toString()));
            }
        } catch (Exception ignored) {
        }
    }

    public RenderNode createImage(PooledText key, ResourceStream in, int maxFrames) {
        return decode(in);
    }

    public RenderNode decodeImage(PooledText key, DataChunk blob, int maxFrames) {
        return decode(new ByteArrayInputStream(blob.getBytes(), 0, blob.getLength()));
    }

    /** Decodes the given part of the bytes, or all of them when the part is empty. */
    public RenderNode createFromBytes(byte[] data, int size, int offset, int length, int flags) {
        if (length <= 0) {
            offset = 0;
            length = size;
        }
        return decode(new ByteArrayInputStream(data, offset, length));
    }

    public RenderNode createSound(AudioClip clip) {
        ImageSprite sprite = ImageSprite.obtain(this);
        sprite.setAudioClip(clip);
        return sprite;
    }

    private RenderNode decode(InputStream in) {
        BufferedImage image;
        try {
            image = ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        ImageSprite sprite = ImageSprite.obtain(this);
        sprite.setImage(createImage(pixels, width, height, image.getColorModel().hasAlpha()), pixels);
        return sprite;
    }

    public Image createImage(int[] argb, int width, int height, boolean hasTransparency) {
        BufferedImage image = new BufferedImage(width, height, hasTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }
}
