/*
 * Runs the application end to end in a real window: start launches Main with a temporary folder as
 * its argument, finds the visible frame whose first component is Main, and attaches a Recorder
 * subsystem under the app's root so ticks, key presses and wheel events reach it. Tests drive the
 * window with an AWT Robot and poll what the recorder saw from the test thread. The recorder's
 * fields are written in its handlers and read by the test, hence the volatile fields and
 * synchronized access to seen. The frame is sent a closing event after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.AppBase;
import neat.system.Subsystem;
import neat.system.applet.AppletHost;
import neat.system.applet.KeyPressInput;
import neat.system.applet.MouseWheelEvent;
import neat.system.event.EventTypes;
import neat.system.event.TickEvent;
import neat.util.PooledText;

class MainTest {

    /**
     * JUnit gives each test a fresh folder; it is passed to Main and holds page.zip in the loading
     * test.
     */
    @TempDir
    Path dir;

    /** A service that records what reaches it, and on which thread. */
    public static class Recorder extends Subsystem {
        final ArrayList<String> seen = new ArrayList<String>();
        volatile int ticks;
        volatile Thread thread;
        volatile String page;
        AppletHost host;
        final ArrayList<Integer> progress = new ArrayList<Integer>();
        /**
         * -1 means the load has not finished; the loading test waits until it turns non-negative.
         */
        volatile int loadedLength = -1;

        /** Loads the page on the game thread, following its progress. */
        public void receiveEvent(TickEvent tick) {
            ticks++;
            // The first tick after page is set starts the load; the non-null host then keeps it
            // from starting again.
            if (page != null && host == null) {
                host = (AppletHost) getService(AppletHost.hostClass);
                host.loadPage(PooledText.of(page), false, 0);
            } else if (host != null && loadedLength < 0) {
                progress.add(host.getProgress());
                // Progress is recorded on each tick until pollLoad returns false; then the length
                // of a.bin is read once, and the set length stops further polling.
                if (!host.pollLoad()) {
                    loadedLength = host.getData(PooledText.of("a.bin")).getLength();
                }
            }
        }

        public void receiveEvent(KeyPressInput in) {
            // Kept so the key test can check which thread ran the handler.
            thread = Thread.currentThread();
            synchronized (seen) {
                seen.add("key " + in.keyCode);
            }
        }

        public void receiveEvent(MouseWheelEvent in) {
            synchronized (seen) {
                seen.add("wheel " + in.amount);
            }
        }
    }

    Frame frame;
    Main main;
    Recorder recorder = new Recorder();

    void start() throws Exception {
        Main.main(new String[] {dir.toString()});
        for (Frame each : Frame.getFrames()) {
            if (each.isVisible() && each.getComponentCount() > 0 && each.getComponent(0) instanceof Main) {
                frame = each;
                main = (Main) each.getComponent(0);
            }
        }
        // The root subsystem is read from AppBase's root field by reflection, and the recorder
        // attaches under it.
        Field field = AppBase.class.getDeclaredField("root");
        field.setAccessible(true);
        recorder.attach((Subsystem) field.get(main), Recorder.class);
        recorder.subscribe(EventTypes.TICK);
        recorder.subscribe(KeyPressInput.class);
        recorder.subscribe(MouseWheelEvent.class);
    }

    boolean waitFor(String event) throws InterruptedException {
        // Waits up to 200 times 20 ms, about 4 seconds.
        for (int i = 0; i < 200; i++) {
            synchronized (recorder.seen) {
                if (recorder.seen.contains(event)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    @AfterEach
    void close() {
        if (frame != null) {
            // Null when start never found a frame or the test closed the window itself.
            frame.dispatchEvent(new java.awt.event.WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
        }
    }

    @Test
    void ticksAndHandsAKeyOnToTheGameThread() throws Exception {
        start();
        Robot robot = new Robot();
        robot.waitForIdle();
        // Focus lets the Robot's key press reach the Main component.
        main.requestFocus();
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_A);
        robot.keyRelease(KeyEvent.VK_A);

        assertTrue(waitFor("key " + KeyEvent.VK_A), recorder.seen.toString());
        assertTrue(recorder.ticks > 0);
        // The key handler must have run on the thread named Main.
        assertTrue(recorder.thread.getName().equals("Main"));
    }

    @Test
    void handsTheWheelOn() throws Exception {
        start();
        Robot robot = new Robot();
        robot.waitForIdle();
        Point at = main.getLocationOnScreen();
        boolean seen = false;
        // the window may take a moment to be under the pointer
        for (int i = 0; i < 5 && !seen; i++) {
            // Each try moves the pointer 20 pixels inside the component's top-left corner before
            // scrolling.
            robot.mouseMove(at.x + 20, at.y + 20);
            robot.mouseWheel(1);
            seen = waitFor("wheel 1");
        }
        assertTrue(seen, recorder.seen.toString());
    }

    @Test
    void loadsAPageAtTheDocumentBase() throws Exception {
        // The archive holds a single 300000-byte entry named a.bin.
        java.nio.file.Files.write(dir.resolve("page.zip"), neat.system.applet.AppletHostTest.zip("a.bin", new byte[300000]));
        start();
        // The recorder starts the load on its next tick once page is set.
        recorder.page = "page.zip";
        // Waits up to 250 times 20 ms, about 5 seconds.
        for (int i = 0; i < 250 && recorder.loadedLength < 0; i++) {
            Thread.sleep(20);
        }

        assertEquals(300000, recorder.loadedLength);
        // The last progress value recorded before the load ended must be 100.
        assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
    }

    @Test
    void closingTheWindowEndsTheGameThread() throws Exception {
        start();
        Thread.sleep(100);
        Frame closed = frame;
        // Cleared so the after-each step does not close the window a second time.
        frame = null;
        closed.dispatchEvent(new java.awt.event.WindowEvent(closed, java.awt.event.WindowEvent.WINDOW_CLOSING));
        // If the tick count is unchanged 100 ms later, ticking stopped when the window closed.
        int ticks = recorder.ticks;
        Thread.sleep(100);
        assertEquals(ticks, recorder.ticks);
        assertFalse(closed.isDisplayable());
    }
}
