/*
 * Sets up the program's services on a 200x150 AWT panel for the graphics tests: an applet host, a
 * renderer and a renderer manager on an anonymous root Subsystem. It binds the current Engine to
 * that root and takes the engine's SceneView. Static helpers build the PNGs, scene documents and
 * image records the tests feed in, and pixel reads the drawn frame. It also serves as the host's
 * LoadTarget, with methods that ignore listeners and give no state, url or paths.
 */
package app.gfx;

import java.awt.Component;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.EventListener;

import javax.imageio.ImageIO;

import app.cache.Engine;
import app.gfx.model.ComponentSource;
import app.gfx.model.Config;
import app.gfx.model.SceneConfig;
import app.gfx.model.SceneSource;
import app.gfx.model.TextSource;
import neat.system.Subsystem;
import neat.system.applet.AppletHost;
import neat.system.applet.AppletHostTest;
import neat.system.applet.HostContext;
import neat.system.applet.LoadTarget;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.RendererManager;
import neat.util.ObjectMap;
import neat.util.PooledList;
import neat.util.PooledText;

/** The program's services on a 200x150 panel, an engine locked to them, and its scene view. */
public class Screen implements LoadTarget {

    /**
     * Opaque ARGB colours, as pixel returns them.
     */
    public static final int RED = 0xffff0000, GREEN = 0xff00ff00, WHITE = 0xffffffff, BLACK = 0xff000000;

    final Panel panel = new Panel();
    final Subsystem root = new Subsystem() {
    };
    public final AppletHost host;
    final Renderer display = new Renderer(panel);
    public final Engine engine = Engine.current();
    public final SceneView view;
    final File dir;

    public Screen(File dir) {
        // Order matters here: the panel is sized before the host and the renderers attach, the
        // root starts before the engine takes it as host, and the view is read from the engine
        // after that.
        this.dir = dir;
        panel.setSize(200, 150);
        host = AppletHost.create(root, this);
        display.attach(root, Renderer.KEY);
        new RendererManager(panel).attach(root, RendererManager.serviceKey);
        root.start();
        engine.setHost(root);
        view = engine.getBindingData();
    }

    /** A PNG of the size: the colour, with its right half in the second colour. */
    public static byte[] png(int width, int height, int left, int right) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns below width / 2 take the first colour. For width 10, columns 0 to 4 are
                // left and 5 to 9 are right; for an odd width the right part is one column wider.
                image.setRGB(x, y, x < width / 2 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Loads an archive of the named files into the applet host. */
    public void art(Object... nameAndBytes) throws IOException {
        File file = new File(dir, "art.zip");
        // Every call writes the same art.zip, which is why the tests pass all of their images in
        // one call.
        Files.write(file.toPath(), AppletHostTest.zip(nameAndBytes));
        host.load(PooledText.of(file.getPath()), true);
    }

    /** A scene document with a back layer (under the request node "back") and a front pass. */
    public static SceneSource document(boolean back, ComponentSource... components) {
        SceneSource doc = SceneSource.obtain();
        doc.backEnabled = back;
        doc.frontEnabled = true;
        doc.nodeName = PooledText.of("back");
        doc.layout = TextSource.obtain();
        SceneConfig config = SceneConfig.obtain();
        config.sharedLayer = true;
        // Every config in the document uses 8x8 cells and a shared layer, under the single key
        // "any".
        config.cellWidth = config.cellHeight = 8;
        doc.configs = ObjectMap.obtain();
        doc.configs.put(PooledText.of("any"), config);
        doc.components = PooledList.obtain();
        for (ComponentSource c : components) {
            doc.components.add(c);
        }
        return doc;
    }

    /** An image component's record. */
    static Config image(String name, String file, int x, int y, boolean front) {
        Config c = Config.obtain();
        c.setName(PooledText.of(name));
        c.source = file != null ? PooledText.of(file) : null;
        // autoSize lets the image's own size set the bounds, as the [50, 50, 60, 60] results show.
        c.autoSize = true;
        c.x = x;
        c.y = y;
        c.front = front;
        return c;
    }

    public int pixel(int x, int y) {
        // Alpha is forced on so that results compare against the opaque constants.
        return display.getSurface().getImage().getRGB(x, y) | 0xff000000;
    }

    /**
     * The LoadTarget methods below give the host nothing: listeners are ignored, state, url and
     * paths are null, and isReady is always false.
     */
    public void addListener(EventListener l) {
    }

    public void removeListener(EventListener l) {
    }

    public Component getComponent() {
        return panel;
    }

    public HostContext getState() {
        return null;
    }

    public URL getUrl() {
        return null;
    }

    public PooledText getPath(int index) {
        return null;
    }

    public boolean isReady() {
        return false;
    }
}
