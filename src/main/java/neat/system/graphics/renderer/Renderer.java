/*
 * Acts as the display service. It keeps one frame image at the component's size: the game draws
 * into it through getSurface, and present copies it to the screen. It decodes image bytes with
 * ImageIO into ImageSprites that hold both the image and its pixel array. It wraps sounds in
 * sprites, and it makes Surfaces from images that the AppletHost service loads or from blank ones.
 * It also stores the settings that the renderer manager gives a layer renderer.
 */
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
import neat.system.applet.AppletHost;
import neat.system.applet.DataChunk;
import neat.system.graphics.ImageFactory;
import neat.system.graphics.ImageSprite;
import neat.util.PooledText;
import neat.util.ResourceStream;

/**
 * The display service: decodes images into sprites, wraps sounds, and shows each frame on the component.
 */
public class Renderer extends Subsystem implements ImageFactory, SurfaceFactory {

    /**
     * KEY and TYPE refer to the same class object.
     */
    public static final Object KEY = Renderer.class, TYPE = KEY;

    public static final PooledText IMAGE_SUFFIX = PooledText.of(".png");

    public static final PooledText SECOND_IMAGE_SUFFIX = PooledText.of(".jpg");

    public static final PooledText THIRD_IMAGE_SUFFIX = PooledText.of(".gif");

    final Component component;

    /**
     * Set by RendererManager.createRenderer and recycled by its releaseRenderer.
     */
    RenderState state;

    private int value;

    private final int[] indices = new int[4];

    private final int[] extent = new int[4];

    /**
     * A weight of -1 means no weight is set, and clearWeight restores it.
     */
    private float weight = -1.0f, weightScale;

    private boolean enabled;

    private boolean visible = true;

    private Image frame;

    private Surface frameSurface;

    public Renderer(Component component) {
        this.component = component;
    }

    /** Shows this turn's frame on the component, at the component's size. */
    public void present() {
        int width = component.getWidth();
        int height = component.getHeight();
        Graphics screen = component.getGraphics();
        // getGraphics gives null while the component is not displayable, and an empty size leaves
        // nothing to show, so the turn is skipped.
        if (screen == null || width <= 0 || height <= 0) {
            return;
        }
        // Closes the frame's open graphics context, so the game's drawing is finished before the
        // frame is copied out.
        getSurface().commit();
        screen.drawImage(frame, 0, 0, null);
        // The context obtained from getGraphics is disposed here, after this one draw.
        screen.dispose();
    }

    /** The frame that the game draws into this turn, at the component's size. */
    public Surface getSurface() {
        // Clamped to 1 because BufferedImage rejects a zero size; for example, a 0x0 component
        // gets a 1x1 frame.
        int width = Math.max(component.getWidth(), 1);
        int height = Math.max(component.getHeight(), 1);
        // A change of component size, say from 640x480 to 800x600, makes a new 800x600 frame and
        // surface, and the earlier drawing is not carried over.
        if (frameSurface == null || frame.getWidth(null) != width || frame.getHeight(null) != height) {
            frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            frameSurface = Surface.obtain((BufferedImage) frame, false, true);
        }
        return frameSurface;
    }

    public int getWidth() {
        return component.getWidth();
    }

    public int getHeight() {
        return component.getHeight();
    }

    /** Whether the frame lives in accelerated memory. */
    public boolean isAccelerated() {
        // False until a first getSurface call has made the frame.
        return frame != null && frame.getCapabilities(component.getGraphicsConfiguration()).isAccelerated();
    }

    public Surface load(PooledText path, int depth) {
        return loadSurface(path, depth, false);
    }

    public Surface loadFlipped(PooledText path, int depth) {
        return loadSurface(path, depth, true);
    }

    /** The image that the applet host loads under the path, as a surface; null when it has none. */
    private Surface loadSurface(PooledText path, int depth, boolean flipped) {
        // Anything other than an ImageSprite, or a sprite without an image, yields null.
        RenderNode node = ((AppletHost) getService(AppletHost.hostClass)).loadImage(path, depth);
        Image image = node instanceof ImageSprite ? ((ImageSprite) node).getImage() : null;
        if (image == null) {
            return null;
        }
        // Redrawn into a new ARGB image, so the surface holds a BufferedImage whatever type was
        // loaded; derived is false because the image was loaded.
        return Surface.obtain(Surface.toImage(image, image.getWidth(null), image.getHeight(null)), flipped, false);
    }

    public Surface copy(Surface source) {
        return source.copy();
    }

    public Surface createBlank(int width, int height, int depth) {
        // toImage with a null source gives a blank ARGB image of at least 1x1.
        return Surface.obtain(Surface.toImage(null, width, height), false, true);
    }

    public Surface createBlankFlipped(int width, int height, int depth) {
        return Surface.obtain(Surface.toImage(null, width, height), true, true);
    }

    public void dispose(Surface surface) {
        surface.recycle();
    }

    public void disposeFlipped(Surface surface) {
        dispose(surface);
    }

    Component getComponent() {
        return component;
    }

    // the settings of a layer renderer, made by the renderer manager

    public RenderState getState() {
        return state;
    }

    /**
     * Drops only the reference; unlike RendererManager.releaseRenderer, it does not recycle the
     * state.
     */
    public void clearState() {
        state = null;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setIndices(int primary, int secondary, int last, int flags) {
        indices[0] = primary;
        indices[1] = secondary;
        indices[2] = last;
        indices[3] = flags;
    }

    public void setExtent(int offset, int width, int anchor, int length) {
        extent[0] = offset;
        extent[1] = width;
        extent[2] = anchor;
        extent[3] = length;
    }

    public void setWeight(float weight, float scale) {
        this.weight = weight;
        weightScale = scale;
    }

    public void clearWeight() {
        weight = -1.0f;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A sound clip of this display. */
    public Clip obtainClip() {
        return Clip.obtain();
    }

    public void recycleClip(Clip clip) {
        clip.recycle();
    }

    /** Opens the page in the desktop's browser, where there is one. */
    public void openPage(PooledText name) {
        // Any exception, such as URISyntaxException for a malformed name or IOException from
        // browse, is swallowed, so a failed open does nothing.
        try {
            // A browse is attempted only where the platform supports a desktop and its browse
            // action.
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
        // Reads only the first getLength() bytes of the chunk's array.
        return decode(new ByteArrayInputStream(blob.getBytes(), 0, blob.getLength()));
    }

    /** Decodes the given part of the bytes, or all of them when the part is empty. */
    public RenderNode createFromBytes(byte[] data, int size, int offset, int length, int flags) {
        // A length of zero or less means the whole buffer; for example, size 100, offset 20 and
        // length 0 decode bytes 0 to 99.
        if (length <= 0) {
            offset = 0;
            length = size;
        }
        return decode(new ByteArrayInputStream(data, offset, length));
    }

    public RenderNode createSound(AudioClip clip) {
        // The sound rides on an ImageSprite, and Clip.load reads it back with getAudioClip.
        ImageSprite sprite = ImageSprite.obtain(this);
        sprite.setAudioClip(clip);
        return sprite;
    }

    private RenderNode decode(InputStream in) {
        BufferedImage image;
        try {
            // An IOException, or a null from ImageIO for an unknown format, makes decode return
            // null rather than throw.
            image = ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
        if (image == null) {
            return null;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Gives width*height packed ARGB ints in row order; for example, a 3x2 image gives 6 ints.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        ImageSprite sprite = ImageSprite.obtain(this);
        // Transparency follows the decoded colour model, so an opaque image becomes an RGB image;
        // the pixel array goes to the sprite as well.
        sprite.setImage(createImage(pixels, width, height, image.getColorModel().hasAlpha()), pixels);
        return sprite;
    }

    public Image createImage(int[] argb, int width, int height, boolean hasTransparency) {
        // An RGB image drops the alpha byte of each ARGB value.
        BufferedImage image = new BufferedImage(width, height, hasTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // The scan stride equals width, so argb must hold at least width*height ints in row order.
        image.setRGB(0, 0, width, height, argb, 0, width);
        return image;
    }
}
