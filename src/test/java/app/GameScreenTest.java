/*
 * Drives the running program's game screen from JUnit: each test opens the program in a temporary
 * directory through GameWindow and runs its probes on the game thread at a tick, either plainly
 * through call or under the engine's lock through locked. Private state such as phase, substate
 * and active is read by reflection. Mouse presses go in through the activity and space keys go
 * straight to the engine. Waits tick until a condition holds or a wall-clock deadline passes. Each
 * test opens its own window and the after-each hook closes it. The exit test runs a nested main in
 * a child JVM, because the engine ends the process.
 */
package app;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.cache.Activity;
import app.cache.Engine;
import app.game.NavigationController;
import app.ui.ScreenView;

class GameScreenTest {

    /**
     * JUnit makes a fresh directory for each test, and its path becomes the page argument of the
     * program's main.
     */
    @TempDir
    Path dir;

    /**
     * Set by each test that opens the program; it stays null if a test fails before open, which
     * close checks.
     */
    GameWindow game;

    @AfterEach
    void close() {
        // Skips closing when a test never reached open, so a failed setup isn't followed by a
        // NullPointerException.
        if (game != null) {
            game.close();
        }
    }

    /** The program's activity: it hands input to the engine under the engine's lock. */
    Activity activity() {
        // Looked up in the root subsystem's services on each call, so it returns whatever activity
        // is registered at that moment.
        return (Activity) game.root.getService(Activity.TYPE);
    }

    Engine engine() throws Exception {
        // Reads Activity's private engine field; EngineTest shows that this field is null after
        // the window closes.
        return (Engine) GameWindow.field(game.root.getService(Activity.TYPE), Activity.class, "engine");
    }

    /** The game screen's own method that moves it to a phase or substate. */
    static java.lang.reflect.Method step(String name) throws NoSuchMethodException {
        // getDeclaredMethod finds only methods declared on GameScreen itself taking one int, so a
        // renamed or re-typed step fails here with NoSuchMethodException.
        java.lang.reflect.Method method = GameScreen.class.getDeclaredMethod(name, int.class);
        // Lifts the access check so a test can force a phase or substate without playing up to it.
        method.setAccessible(true);
        return method;
    }

    int phase(GameScreen screen) throws Exception {
        // The reflected field comes back boxed, and it is unboxed through the Integer cast.
        return (Integer) GameWindow.field(screen, GameScreen.class, "phase");
    }

    @Test
    void theStartShowsTheGameScreenWithItsPartsAndADrawnFrameMovesItToTheToolPage() throws Exception {
        game = GameWindow.open(dir);
        // Three ticks let the start frame build the game screen before it is fetched as the
        // engine's secondary scene.
        game.ticks(3);
        GameScreen screen = (GameScreen) engine().getSecondary();

        // active is read before close and again after it, so the pair shows that closing
        // deactivates the screen.
        assertTrue((Boolean) GameWindow.field(screen, GameScreen.class, "active"));
        // The three panel types are checked under the engine lock, as the program reads them.
        assertTrue(game.locked(() -> screen.getPrimaryPanel() instanceof ScreenView
                && screen.getSecondaryPanel() instanceof NavigationController && screen.getTertiaryPanel() instanceof SubScreen));
        // phase 10 showed the tool page and waited for a frame; phase 11 waits for the page's option
        assertEquals(11, phase(screen));
        assertEquals(11, (int) (Integer) GameWindow.field(screen, GameScreen.class, "substate"));

        // Closing here lets the test read the screen after teardown; the hook's close then does
        // nothing, because GameWindow.close acts only while the frame is displayable.
        game.close();
        assertFalse((Boolean) GameWindow.field(screen, GameScreen.class, "active"));
    }

    java.awt.event.MouseEvent press(int x, int y) {
        // A left-button press with no modifiers and one click at applet coordinates; the
        // coordinates alone decide which on-screen item is hit.
        return new java.awt.event.MouseEvent(game.applet, java.awt.event.MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false,
                java.awt.event.MouseEvent.BUTTON1);
    }

    /** Presses a target and waits up to three seconds for the hint page. */
    app.game.StateMachineView pressTargetAndWaitForTheHintPage(GameScreen screen) throws Exception {
        // The press is handed to the activity on the game thread, as window input would be.
        game.call(() -> {
            activity().receiveEvent(neat.system.applet.MousePressInput.obtain(press(220, 320)));
            return null;
        });
        // A three-second wall-clock deadline bounds the wait; each loop pass blocks for one tick,
        // so the loop doesn't spin.
        long end = System.currentTimeMillis() + 3000;
        while (screen.getSecondaryPanel().findPage(app.game.StateMachineView.class) == null && System.currentTimeMillis() < end) {
            game.ticks(1);
        }
        // Looked up again rather than kept from the loop, so a timeout returns null and the
        // caller's assertNotNull reports it.
        return (app.game.StateMachineView) screen.getSecondaryPanel().findPage(app.game.StateMachineView.class);
    }

    @Test
    void theStartsOptionPlaysARoundWhoseTargetsAndPanelActAndARestartBuildsTheViewAnew() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(3);
        GameScreen screen = (GameScreen) engine().getSecondary();
        // In this flow, a press at (280, 220) hits the start page's option, which starts a round.
        game.call(() -> {
            activity().receiveEvent(neat.system.applet.MousePressInput.obtain(press(280, 220)));
            return null;
        });
        // the round shows the sidebar page, which fades in, and the card takes its slot
        long end = System.currentTimeMillis() + 5000;
        // Both must hold at once, phase 40 and the card text in slot 0; five seconds allow for the
        // fade.
        while (!(phase(screen) == 40 && screen.getPrimaryPanel().getSlotFor(neat.util.PooledText.of("0")) == 0)
                && System.currentTimeMillis() < end) {
            game.ticks(1);
        }
        // Checked again after the loop, so a timeout fails with the actual phase and slot instead
        // of passing silently.
        assertEquals(40, phase(screen));
        assertEquals(0, screen.getPrimaryPanel().getSlotFor(neat.util.PooledText.of("0")), "the card is on the board");

        // in play, the talk button acts on a press, and a press on a target shows the hint page a second later
        assertTrue(game.call(() -> {
            activity().receiveEvent(neat.system.applet.MousePressInput.obtain(press(615, 435)));
            return screen.getPrimaryPanel().isSpeaking();
        }));
        assertNotNull(pressTargetAndWaitForTheHintPage(screen), "the hint page");

        // after a pause, which lets go of the hint page, a press on a target shows a new one
        neat.system.applet.KeyPressInput space = neat.system.applet.KeyPressInput.obtain(new java.awt.event.KeyEvent(
                game.applet, java.awt.event.KeyEvent.KEY_PRESSED, 0L, 0, java.awt.event.KeyEvent.VK_SPACE, ' '));
        // Two space presses: the first pauses and the second resumes, as the toggle test shows;
        // three ticks after each let the screen settle.
        for (int pause = 0; pause < 2; pause++) {
            game.call(() -> {
                // forwardEvent hands the key to the engine directly, bypassing the activity.
                engine().forwardEvent(space);
                return null;
            });
            game.ticks(3);
        }
        // Read from the test thread after the ticks, when the pause has let go of the old hint
        // page.
        assertNull(screen.getSecondaryPanel().findPage(app.game.StateMachineView.class));
        assertNotNull(pressTargetAndWaitForTheHintPage(screen), "a second hint page");

        // Two restarts in a row, so the second pass checks the view that the first restart took
        // back from the pool.
        for (int round = 0; round < 2; round++) {
            assertTrue(game.locked(() -> {
                ScreenView view = screen.getPrimaryPanel();
                // One lane means layer 0 is present and layer 1 is absent; it is taken before
                // stop, so it describes the view built by the previous start.
                boolean built = view.getLayerAt(0) != null && view.getLayerAt(1) == null;
                // stop then start under the lock, so the next pass inspects the rebuilt view.
                screen.stop();
                screen.start();
                return built;
            }), "one lane, also in the view that a restart takes back from the pool");
        }
    }

    @Test
    void spaceTogglesTheGameBetweenItsPlayAndPausePhases() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(3);
        GameScreen screen = (GameScreen) engine().getSecondary();
        // Forcing phase 40 by reflection skips playing into a round.
        java.lang.reflect.Method change = step("changePhase");
        neat.system.applet.KeyPressInput space = neat.system.applet.KeyPressInput.obtain(new java.awt.event.KeyEvent(
                game.applet, java.awt.event.KeyEvent.KEY_PRESSED, 0L, 0, java.awt.event.KeyEvent.VK_SPACE, ' '));
        // Forcing, toggling and reading share one call, so no engine tick intervenes; space takes
        // phase 40 to 41.
        assertEquals(41, (int) game.call(() -> {
            change.invoke(screen, 40);
            engine().forwardEvent(space);
            return phase(screen);
        }));
        // A second space in a new call takes 41 back to 40.
        assertEquals(40, (int) game.call(() -> {
            engine().forwardEvent(space);
            return phase(screen);
        }));
    }

    @Test
    void aSubstateThatWaitsFiveSecondsAbortsTheRoundAndStartsOver() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(3);
        GameScreen screen = (GameScreen) engine().getSecondary();
        java.lang.reflect.Method change = step("changePhase"), request = step("requestSubstate");
        // both steps in one call: the engine's own ticks in between would add to the substate's time
        assertEquals("20 10", game.locked(() -> {
            change.invoke(screen, 20);
            request.invoke(screen, 106);
            // At 4999 ms the substate still waits and the phase stays 20; one more ms reaches
            // 5000, the round aborts to phase 10, and the result is "20 10".
            screen.onTick(4999);
            int before = phase(screen);
            screen.onTick(1);
            return before + " " + phase(screen);
        }));
    }

    @Test
    void keepsItsValuesInThePageStoreThroughARestart() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(3);
        GameScreen screen = (GameScreen) engine().getSecondary();
        neat.util.PooledText card = neat.util.PooledText.of("card");

        game.locked(() -> {
            // A fresh store reads -1 as its long value, and the first write of 0 reports true.
            assertEquals(-1L, screen.getLongValue());
            assertTrue(screen.setLongValue(0L));
            screen.setBit(3, true);
            // the per-card keys are hidden blank literals: every typed getter reads the blank key
            assertTrue(screen.putStringValue(card, neat.util.PooledText.of(""), neat.util.PooledText.of("7")));
            // stop and start sit between the writes and the reads, so the reads show the values
            // survived a restart.
            screen.stop();
            screen.start();
            assertTrue(screen.isBitSet(3));
            // Bit 2 was never set, so only bit 3 reads as set.
            assertFalse(screen.hasBit(2));
            assertEquals("7", screen.getStringValue(card, neat.util.PooledText.of("")).toString());
            // The stored text "7" comes back from getCardSelection as the int 7.
            assertEquals(7, screen.getCardSelection(card, 0));
            return null;
        });
    }

    @Test
    void theViewsSoundsPlayThroughTheAppletHostOnTheNextTick() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(3);
        GameScreen screen = (GameScreen) engine().getSecondary();
        // A one-element array lets the anonymous clip count plays, since inner classes can capture
        // only effectively final locals.
        int[] played = {0};
        // Only play counts; loop and stop do nothing.
        java.applet.AudioClip clip = new java.applet.AudioClip() {
            public void play() {
                played[0]++;
            }

            public void loop() {
            }

            public void stop() {
            }
        };
        game.locked(() -> {
            // The sound wrapped around the counting clip is stored in the applet host under the
            // name that playText then asks for.
            neat.system.applet.AppletHost host = (neat.system.applet.AppletHost) engine().getService(neat.system.applet.AppletHost.hostClass);
            host.putObject(neat.util.PooledText.of("in.au"),
                    ((neat.system.graphics.renderer.Renderer) engine().getService(neat.system.graphics.renderer.Renderer.KEY)).createSound(clip));
            screen.getPrimaryPanel().playText(neat.util.PooledText.of("in.au"));
            // The returned count is not used: the clip plays on a later tick, so the count is
            // asserted after two more ticks.
            return played[0];
        });
        game.ticks(2);
        assertEquals(1, played[0]);
    }

    /** The page that the browser stand-in was asked to show, as the applet's context sees it. */
    static class Pages implements java.applet.AppletStub, java.applet.AppletContext {
        final java.net.URL base;
        /**
         * shown and status are written on the game thread and read by the test thread, hence
         * volatile.
         */
        volatile java.net.URL shown;
        volatile String status;

        Pages(java.net.URL base) {
            this.base = base;
        }

        public boolean isActive() { return true; }
        public java.net.URL getDocumentBase() { return base; }
        public java.net.URL getCodeBase() { return base; }
        public String getParameter(String name) { return null; }
        public java.applet.AppletContext getAppletContext() { return this; }
        public void appletResize(int width, int height) { }
        public java.applet.AudioClip getAudioClip(java.net.URL url) { return null; }
        public java.awt.Image getImage(java.net.URL url) { return null; }
        public java.applet.Applet getApplet(String name) { return null; }
        public java.util.Enumeration<java.applet.Applet> getApplets() { return java.util.Collections.emptyEnumeration(); }
        /**
         * Both showDocument forms record the URL and ignore the target frame.
         */
        public void showDocument(java.net.URL url) { shown = url; }
        public void showDocument(java.net.URL url, String target) { shown = url; }
        public void showStatus(String status) { this.status = status; }
        public void setStream(String key, java.io.InputStream stream) { }
        public java.io.InputStream getStream(String key) { return null; }
        public java.util.Iterator<String> getStreamKeys() { return null; }
    }

    @Test
    void theToolPagesConfirmOpensThePagesLinkThroughTheAppletHost() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(3);
        // Uses the applet's own document base, so relative links resolve the same way after the
        // stub is swapped.
        Pages pages = new Pages(game.applet.getDocumentBase());
        // Replacing the stub routes the applet's context, and with it showDocument and showStatus,
        // to Pages.
        game.applet.setStub(pages);
        GameScreen screen = (GameScreen) engine().getSecondary();

        game.call(() -> {
            // In this flow, a press at (350, 210) hits the tool page's confirm.
            activity().receiveEvent(neat.system.applet.MousePressInput.obtain(press(350, 210)));
            return null;
        });
        game.ticks(3);
        // The link resolves against the document base, so it is compared with a URL built the same
        // way.
        assertEquals(new java.net.URL(game.applet.getDocumentBase(), "index.html"), pages.shown);
        assertFalse(screen.getState().redrawFlag);

        game.locked(() -> {
            // The music key is set on the screen's state, and refreshLabel puts it on the status
            // line.
            screen.getState().musicKey = neat.util.PooledText.of("music.html");
            screen.refreshLabel();
            return null;
        });
        assertEquals("music.html", pages.status, "the page's music link is the status line");
    }

    /**
     * Opens the program and toggles its game screen with no music page (with a second argument, with no page loader
     * either): the engine ends the process.
     */
    public static class Exit {
        public static void main(String[] args) throws Exception {
            GameWindow game = GameWindow.open(java.nio.file.Paths.get(args[0]));
            game.ticks(3);
            Engine engine = (Engine) GameWindow.field(game.root.getService(Activity.TYPE), Activity.class, "engine");
            // The finally runs even when the call throws, so the child always ends; the parent
            // treats exit code 2 as failure, because it expects the engine to end the process
            // first with 0.
            try {
                game.call(() -> {
                    if (args.length > 1) {
                        // With a second argument, the primary slot is cleared, which removes the
                        // page loader.
                        engine.clearSlot(engine.getPrimary());
                    }
                    ((GameScreen) engine.getSecondary()).handleToggle();
                    return null;
                });
            } finally {
                System.exit(2);
            }
        }
    }

    @Test
    void theToggleWithoutAMusicPageOrPageLoaderExitsThroughTheEngine() throws Exception {
        // Two runs: one with only the directory, and one with an extra argument that removes the
        // page loader.
        for (String[] args : new String[][] {{dir.toString()}, {dir.toString(), "no loader"}}) {
            // Runs the test's own java binary and classpath, so the child sees the program's
            // classes.
            java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                    java.nio.file.Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), Exit.class.getName()));
            command.addAll(java.util.Arrays.asList(args));
            // inheritIO puts the child's output in the test log.
            Process process = new ProcessBuilder(command).inheritIO().start();
            // waitFor returns false after thirty seconds, so a hanging child fails the test
            // instead of blocking it.
            assertTrue(process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
            // Exit 0 means the engine ended the process before the finally's exit 2; the message
            // names the failing run.
            assertEquals(0, process.exitValue(), String.join(" ", args));
        }
    }
}
