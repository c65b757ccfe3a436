/*
 * Drives AppletHost against a stub page target that owns an AWT panel. Zip archives are built in
 * memory, then either written to a temporary directory or served through a custom URL handler.
 * They are loaded at once or on a worker thread, and read back as raw data, decoded text, cached
 * images and nested archive entries. Other tests check that failed loads are reported and that the
 * read stream is closed. A final test shows that key and mouse input captured on the panel reaches
 * a subscribed subsystem only when the host updates, with mouse moves held until a tick.
 */
package neat.system.applet;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neat.system.Subsystem;
import neat.system.event.TickEvent;
import neat.system.graphics.ImageSprite;
import neat.system.graphics.renderer.AnimShadow;
import neat.system.graphics.renderer.RenderNode;
import neat.system.graphics.renderer.Renderer;
import neat.util.PooledText;

public class AppletHostTest {

    @TempDir
    Path dir;

    /**
     * An empty subsystem that serves as the root of the tree each host is created on.
     */
    static class Root extends Subsystem {
    }

    /** Records the input events that reach it. */
    public static class Recorder extends Subsystem {
        /**
         * Entries are kept in arrival order, so assertions can compare the whole list through
         * toString.
         */
        final ArrayList<String> seen = new ArrayList<String>();

        public void receiveEvent(KeyPressInput in) {
            seen.add("key " + in.keyCode);
        }

        public void receiveEvent(MouseMoveInput in) {
            seen.add("move " + in.x);
        }
    }

    /** The part of the page that hosts the program. */
    static class Target implements LoadTarget {
        /**
         * The listener the host registers is cast to both KeyListener and MouseMotionListener, so
         * it must implement both or a ClassCastException is thrown.
         */
        final Panel panel = new Panel();
        /**
         * Base address of the page: the temporary directory in the file tests, or a custom scheme
         * in the stream test.
         */
        final URL url;

        Target(URL url) {
            this.url = url;
        }

        public void addListener(EventListener l) {
            panel.addKeyListener((java.awt.event.KeyListener) l);
            panel.addMouseMotionListener((java.awt.event.MouseMotionListener) l);
        }

        public void removeListener(EventListener l) {
            panel.removeKeyListener((java.awt.event.KeyListener) l);
            panel.removeMouseMotionListener((java.awt.event.MouseMotionListener) l);
        }

        public Component getComponent() {
            return panel;
        }

        public HostContext getState() {
            return null;
        }

        public URL getUrl() {
            return url;
        }

        public PooledText getPath(int index) {
            return null;
        }

        public boolean isReady() {
            return false;
        }
    }

    /**
     * Takes alternating entry names and contents; because it returns bytes, its result can be
     * nested as an entry of another archive.
     */
    public static byte[] zip(Object... nameAndBytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < nameAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) nameAndBytes[i]));
                zip.write((byte[]) nameAndBytes[i + 1]);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Encodes a fully transparent ARGB image of the given size as PNG.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /**
     * The order of steps matters: the host is created on the root, then a Renderer is attached
     * under Renderer.KEY, and only then is the root started.
     */
    AppletHost host(Root root) throws IOException {
        AppletHost host = AppletHost.create(root, new Target(dir.toUri().toURL()));
        new Renderer(null).attach(root, Renderer.KEY);
        root.start();
        return host;
    }

    File write(String name, byte[] data) throws IOException {
        File file = dir.resolve(name).toFile();
        Files.write(file.toPath(), data);
        return file;
    }

    @Test
    void loadsAPageArchiveFromAFileAtOnce() throws IOException {
        // "é" is one byte in ISO-8859-1, giving four bytes in all, which resolvePath must turn
        // back into the same string.
        byte[] text = "caf\u00e9".getBytes("ISO-8859-1");
        File file = write("page.zip", zip("note.txt", text, "pic.png", png(3, 2)));
        AppletHost host = host(new Root());

        // The second argument is true here, and the test name describes this as loading at once,
        // so no load is still pending when pollLoad is called afterwards.
        host.load(PooledText.of(file.getPath()), true);

        assertFalse(host.hasLoadFailed());
        assertFalse(host.pollLoad());
        assertEquals(100, host.getProgress());
        // Only the first four bytes are compared, so a backing array longer than the entry still
        // passes.
        assertArrayEquals(text, java.util.Arrays.copyOf(host.getData(PooledText.of("note.txt")).getBytes(), text.length));
        assertEquals("caf\u00e9", host.resolvePath(PooledText.of("note.txt")).toString());
        ImageSprite image = (ImageSprite) host.loadImage(PooledText.of("pic.png"), -1);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // A second load of the same name returns the same sprite instance.
        assertSame(image, host.loadImage(PooledText.of("pic.png"), -1));
    }

    @Test
    void loadsFromAUrlOnAWorkerThreadWithProgress() throws Exception {
        // 200000 zero bytes give the background load enough to report progress over several polls.
        write("page.zip", zip("a.bin", new byte[200000]));
        AppletHost host = host(new Root());

        // The loop polls until the load finishes or 10 seconds pass, asserting that progress never
        // goes down.
        host.loadPage(PooledText.of("page.zip"), false, 0);
        int last = 0;
        long end = System.currentTimeMillis() + 10000;
        while (host.pollLoad() && System.currentTimeMillis() < end) {
            int progress = host.getProgress();
            assertTrue(progress >= last);
            last = progress;
            Thread.sleep(1);
        }

        assertFalse(host.pollLoad());
        assertEquals(100, host.getProgress());
        assertFalse(host.hasLoadFailed());
        assertEquals(200000, host.getData(PooledText.of("a.bin")).getLength());
    }

    @Test
    void readsANestedArchiveThroughItsCacheEntry() throws IOException {
        File file = write("page.zip", zip("inner.zip", zip("pic.png", png(4, 5))));
        AppletHost host = host(new Root());
        host.load(PooledText.of(file.getPath()), true);

        // The inner archive is opened as a cache entry; after relinquish, the same entry can be
        // acquired again.
        CacheEntry entry = host.loadEntry(PooledText.of("inner.zip"));
        assertTrue(entry.acquire());
        RenderNode image = entry.resolveImage(host, new AnimShadow(), PooledText.of("pic.png"));

        assertEquals(4, ((ImageSprite) image).getWidth());
        entry.relinquish();
        assertTrue(entry.acquire());
    }

    @Test
    void reportsAMissingFileAndAFileThatIsNoArchiveAsFailed() throws IOException {
        AppletHost host = host(new Root());
        // A missing file and a file that is not a zip are both reported as failed loads.
        host.load(PooledText.of(new File(dir.toFile(), "missing.zip").getPath()), true);
        assertTrue(host.hasLoadFailed());

        File file = write("plain.zip", "not an archive".getBytes());
        host.load(PooledText.of(file.getPath()), true);
        assertTrue(host.hasLoadFailed());
        assertNull(host.getData(PooledText.of("plain.zip")));
    }

    @Test
    void closesTheStreamThatAPageIsReadFrom() throws IOException {
        byte[] page = zip("a.bin", new byte[10]);
        // One-element arrays let the anonymous classes increment the counters.
        int[] opened = {0}, closed = {0};
        URLStreamHandler handler = new URLStreamHandler() {
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    public void connect() {
                    }

                    public InputStream getInputStream() {
                        opened[0]++;
                        return new ByteArrayInputStream(page) {
                            public void close() {
                                closed[0]++;
                            }
                        };
                    }
                };
            }
        };
        Root root = new Root();
        // No Renderer is attached here; the relative name "page.zip" is read through this handler,
        // which must open exactly one stream and close it once.
        AppletHost host = AppletHost.create(root, new Target(new URL(null, "page:/site/", handler)));
        root.start();

        host.load(PooledText.of("page.zip"), true);

        assertEquals(10, host.getData(PooledText.of("a.bin")).getLength());
        assertEquals(1, opened[0]);
        assertEquals(1, closed[0]);
    }

    @Test
    void handsCapturedInputOnInUpdateAndCoalescesMoves() throws IOException {
        Root root = new Root();
        AppletHost host = host(root);
        Recorder recorder = new Recorder();
        recorder.attach(root, Recorder.class);
        recorder.subscribe(KeyPressInput.class);
        recorder.subscribe(MouseMoveInput.class);
        // The panel is reached through the host's private context field.
        Component panel = ((Target) getTarget(host)).panel;

        // Calling the panel's first key listener directly stands in for a real key press; the
        // event is held until update runs.
        panel.getKeyListeners()[0].keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
        assertTrue(recorder.seen.isEmpty());
        host.update();
        // VK_ENTER has the key code 10.
        assertEquals("[key 10]", recorder.seen.toString());

        // After setLimit(100), the three moves are not delivered by update; the 100 ms TickEvent
        // delivers them as a single move carrying the last x, which is 3.
        host.setLimit(100);
        for (int x = 1; x <= 3; x++) {
            panel.getMouseMotionListeners()[0].mouseMoved(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x, 0, 0, false));
        }
        host.update();
        assertEquals("[key 10]", recorder.seen.toString());
        TickEvent tick = new TickEvent();
        tick.elapsed = 100;
        root.dispatch(tick);
        assertEquals("[key 10, move 3]", recorder.seen.toString());
    }

    /**
     * Wraps reflection failures in an AssertionError so a renamed field fails the test directly.
     */
    static Object getTarget(AppletHost host) {
        try {
            java.lang.reflect.Field field = AppletHost.class.getDeclaredField("context");
            field.setAccessible(true);
            return field.get(host);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
