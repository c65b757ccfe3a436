/*
 * Tests the engine that the activity owns: attaching and removing scenes by level, delivering
 * ticks, draws and keys, its single-owner lock, page values, renderer caching, and loading sprites
 * and sequences. Each test opens the program in a temporary directory and runs engine calls on the
 * game thread through GameWindow, taking the engine lock by hand or through locked where the
 * engine wants an owner. ProbeScene and ProbeConfig give a scene that counts what reaches it,
 * attached at a chosen level. Pooled objects are checked by obtaining again and comparing
 * identity.
 */
package app.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.GameWindow;
import app.cache.info.SequenceInfo;
import app.cache.info.SequenceStep;
import app.cache.info.SpriteInfo;
import app.gfx.model.Point;
import app.pool.PooledHandle;
import app.pool.PooledState;
import app.cache.data.Config;
import app.cache.data.Context;
import app.cache.data.LoadRequest;
import app.cache.data.LoaderConfig;
import app.cache.data.PageConfig;
import app.view.Attachable;
import app.view.Lifecycle;
import neat.system.applet.AppletHost;
import neat.system.applet.KeyPressInput;
import neat.system.graphics.renderer.ClipSource;
import neat.system.graphics.renderer.RenderLayerBase;
import neat.system.graphics.renderer.Renderer;
import neat.system.timer.Ticker;
import neat.util.PooledList;
import neat.util.PooledText;

class EngineTest {

    @TempDir
    Path dir;

    GameWindow game;

    /** A scene that counts what reaches it. */
    static class ProbeScene extends PageCache implements Lifecycle {
        /**
         * The counters are written on the game thread and read by the test thread; FutureTask.get
         * in GameWindow.call orders those reads after each tick's writes.
         */
        int ticks, draws, keys;
        boolean destroyed;

        public void onTick(int delta) {
            ticks++;
        }

        public void onUpdate() {
            draws++;
        }

        public boolean onKeyEvent(KeyPressInput event) {
            keys++;
            return true;
        }

        public void onDestroy() {
            destroyed = true;
        }

        public void release() {
        }
    }

    static class ProbeConfig extends PageConfig {
        ProbeConfig(int level) {
            // The level is stored as pageCount, and the removal test attaches scenes at 1, 2 and 3
            // and removes by it.
            pageCount = level;
        }

        public Attachable createDrawable() {
            // Each attach gets a new scene, so its counters start at zero.
            return new ProbeScene();
        }

        public void recycle() {
        }
    }

    Activity activity() {
        return (Activity) game.root.getService(Activity.TYPE);
    }

    Engine engine() throws Exception {
        return (Engine) GameWindow.field(activity(), Activity.class, "engine");
    }

    ProbeScene attach(int level) throws Exception {
        return game.call(() -> {
            Engine engine = engine();
            // The root owns the lock around attach, as locked does.
            engine.lock(game.root);
            ProbeScene scene = (ProbeScene) engine.attach(new ProbeConfig(level));
            engine.unlock(game.root);
            return scene;
        });
    }

    @AfterEach
    void close() {
        if (game != null) {
            game.close();
        }
    }

    @Test
    void runsTheStartFrameAndTearsItDownWhenTheWindowCloses() throws Exception {
        game = GameWindow.open(dir);
        // Two ticks let the start frame come up.
        game.ticks(2);
        Engine engine = engine();

        assertNotNull(engine.getPrimary().currentPage());
        assertTrue(engine.getSecondary() instanceof Scene);
        // At start, the primary slot holds a page loader bound to a LoaderConfig, and the
        // secondary holds a Scene.
        assertTrue(engine.getPrimary().getHandle() instanceof LoaderConfig);

        Activity activity = activity();
        game.close();
        // After close, the activity's engine field is cleared and the activity service is
        // unregistered.
        assertNull(GameWindow.field(activity, Activity.class, "engine"));
        assertNull(game.root.getService(Activity.TYPE));
        // Two obtains give distinct objects when the pool held one: the first takes the returned
        // document, and the second makes a new one.
        assertNotSame(app.gfx.model.SceneSource.obtain(), app.gfx.model.SceneSource.obtain(), "the frame's document went back to its pool once");
    }

    @Test
    void ticksStepAndDrawTheScenesAndKeysReachThem() throws Exception {
        game = GameWindow.open(dir);
        ProbeScene scene = attach(1);
        game.ticks(3);
        // Robot sends a real key through AWT, so the space key takes the window's own path to the
        // scene; the frame is raised and focused, and waitForIdle lets focus settle.
        Robot robot = new Robot();
        game.frame.toFront();
        game.applet.requestFocus();
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_SPACE);
        robot.keyRelease(KeyEvent.VK_SPACE);
        // Up to 100 ticks for the key to arrive.
        for (int i = 0; i < 100 && scene.keys == 0; i++) {
            game.ticks(1);
        }

        // At least 3, not exactly 3: the window's own ticks also reach the scene.
        assertTrue(scene.ticks >= 3);
        assertTrue(scene.draws >= 3);
        // Only the press is counted.
        assertEquals(1, scene.keys);
    }

    @Test
    void foregroundSetsTheTickerAndTheInputDelay() throws Exception {
        game = GameWindow.open(dir);
        Ticker ticker = (Ticker) game.root.getService(Ticker.TYPE);
        AppletHost host = (AppletHost) game.root.getService(AppletHost.hostClass);

        game.call(() -> {
            // In the background, the ticker interval becomes 10 and the host's limit 100; in the
            // foreground they become 1 and 0.
            activity().setForeground(false, 0);
            return null;
        });
        assertEquals(10L, ticker.getInterval());
        assertEquals(100, GameWindow.field(host, AppletHost.class, "limit"));

        game.call(() -> {
            activity().setForeground(true, 0);
            return null;
        });
        assertEquals(1L, ticker.getInterval());
        assertEquals(0, GameWindow.field(host, AppletHost.class, "limit"));
    }

    @Test
    void removesTheScenesAtAndAboveALevel() throws Exception {
        game = GameWindow.open(dir);
        ProbeScene first = attach(1);
        ProbeScene second = attach(2);
        ProbeScene third = attach(3);

        game.call(() -> {
            // removeFromLevel(3) destroys only the scene attached at level 3.
            engine().removeFromLevel(3);
            return null;
        });
        assertTrue(third.destroyed);
        assertFalse(second.destroyed);

        game.call(() -> {
            // dropLayer(first) destroys the scene above first but keeps first itself, and the
            // primary loader stays.
            engine().dropLayer(first);
            return null;
        });
        assertTrue(second.destroyed);
        assertFalse(first.destroyed);
        assertNotNull(engine().getPrimary());
    }

    @Test
    void keepsPageValuesByKeySlotAndProperty() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(2);
        PageLoader loader = engine().getPrimary();
        PooledText key = PooledText.of("k"), slot = PooledText.of("s"), name = PooledText.of("p");

        // A missing entry reads null; the first set returns true and an identical set returns
        // false; a null slot is a separate key from slot s; setting null removes the entry and
        // returns true.
        assertNull(loader.getEntry(key, slot, name));
        assertTrue(loader.setEntry(key, slot, name, PooledText.of("v")));
        assertFalse(loader.setEntry(key, slot, name, PooledText.of("v")));
        assertEquals("v", loader.getEntry(key, slot, name).toString());
        assertNull(loader.getEntry(key, null, name));
        assertTrue(loader.setEntry(key, null, name, PooledText.of("w")));
        assertEquals("w", loader.getEntry(key, null, name).toString());
        assertTrue(loader.setEntry(key, slot, name, null));
        assertNull(loader.getEntry(key, slot, name));
        assertTrue(loader.isPermitted());
    }

    @Test
    void appliesARequestThatASceneAccepts() throws Exception {
        game = GameWindow.open(dir);
        game.ticks(2);
        Scene scene = engine().getSecondary();
        LoadRequest request = LoadRequest.obtain();
        // The request builds its content and effect through these pooled factories.
        request.content = Context::obtain;
        request.effect = Config::obtain;
        ((Context) scene.getHandle()).nodes.put(PooledText.of("next"), request);

        // An unknown key is refused; the key stored under nodes is accepted, and two ticks later
        // the engine has a new scene.
        assertFalse(game.call(() -> scene.accepts(PooledText.of("none"))));
        assertTrue(game.call(() -> scene.accepts(PooledText.of("next"))));
        game.ticks(2);

        assertNotSame(scene, engine().getSecondary());
        assertTrue(engine().getSecondary() instanceof Scene);
    }

    @Test
    void aSceneRefusesAConfigOfAnotherKind() {
        // Needs no window: Scene.current() alone gives a scene, and binding a LoaderConfig to it
        // throws.
        Scene scene = Scene.current();
        assertThrows(RuntimeException.class, () -> scene.bindHandle(LoaderConfig.obtain()));
    }

    @Test
    void theEngineLockKeepsOneOwner() throws Exception {
        game = GameWindow.open(dir);
        game.call(() -> {
            Engine engine = engine();
            engine.lock(game.root);
            // While the root owns the lock, both lock and unlock by another owner throw.
            assertThrows(RuntimeException.class, () -> engine.lock(activity()));
            assertThrows(RuntimeException.class, () -> engine.unlock(activity()));
            engine.unlock(game.root);
            assertFalse(engine.isLocked());
            return null;
        });
    }

    @Test
    void cachesRenderersMadeFromStatesAndGivesDisplayLayersBack() throws Exception {
        game = GameWindow.open(dir);
        game.locked(() -> {
            Engine engine = engine();
            PooledState state = PooledState.obtain();
            state.setName(PooledText.of("made"));
            // A named state yields a renderer cached under that name.
            Renderer made = engine.createRenderer(state);
            assertSame(made, engine.getRendererByKey(PooledText.of("made")));

            PooledHandle handle = PooledHandle.obtain();
            handle.setName(PooledText.of("current"));
            // applyRendererState caches the current renderer under the handle's name.
            assertTrue(engine.applyRendererState(handle));
            assertSame(engine.getRenderer().getCurrentRenderer(), engine.getRendererByKey(PooledText.of("current")));

            // Releasing removes the cache entry, and a second release of the same renderer throws.
            engine.releaseRenderer(made);
            assertNull(engine.getRendererByKey(PooledText.of("made")));
            assertThrows(RuntimeException.class, () -> engine.releaseRenderer(made));

            RenderLayerBase layer = engine.getDisplay();
            // A selected layer given back through releaseDisplay comes back unselected.
            layer.select(2);
            engine.releaseDisplay(layer);
            assertFalse(layer.isSelected());
            return null;
        });
    }

    @Test
    void aSpriteLoadsItsClipsAndPlaysThemInTurnWithHoldTimes() throws Exception {
        // 800 zero bytes at 8000 Hz, 8-bit mono, make 0.1 s of silence, written as a WAV file in
        // the page directory so the clip source can load it by name.
        byte[] silence = new byte[800];
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000f, 8, 1, true, false);
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(
                new java.io.ByteArrayInputStream(silence), format, silence.length),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, dir.resolve("beep.wav").toFile());
        game = GameWindow.open(dir);
        SpriteInfo info = SpriteInfo.obtain();
        info.source = new ClipSource();
        info.source.name = PooledText.of("beep.wav");
        // Two frames, each held for 50 ms.
        info.frameCount = 2;
        info.holdTime = 50;

        SpriteAnimator sprite = game.locked(() -> {
            SpriteAnimator made = (SpriteAnimator) engine().attach(info);
            assertTrue(made.prepare(false));
            // After two triggers with no tick between them, the frame index is 1; once a 50 ms
            // tick passes the hold time, the next trigger wraps to 0 of the 2 frames.
            made.trigger();
            made.trigger();
            return made;
        });

        assertTrue(info.source.ready);
        assertEquals(2, ((PooledList) GameWindow.field(sprite, SpriteAnimator.class, "frames")).size());
        assertEquals(1, GameWindow.field(sprite, SpriteAnimator.class, "frameIndex"));
        game.locked(() -> {
            sprite.onTick(50);
            sprite.trigger();
            return null;
        });
        assertEquals(0, GameWindow.field(sprite, SpriteAnimator.class, "frameIndex"));
    }

    @Test
    void aSequenceLoadsItsImagePackQueuesItsCommandsAndEnds() throws Exception {
        // A zip holding one 10-byte entry, a.png, is written as pack.zip so the step can load it.
        java.nio.file.Files.write(dir.resolve("pack.zip"), neat.system.applet.AppletHostTest.zip("a.png", new byte[10]));
        game = GameWindow.open(dir);
        AppletHost host = (AppletHost) game.root.getService(AppletHost.hostClass);
        Point command = Point.obtain();
        SequenceStep step = new SequenceStep();
        step.imageName = PooledText.of("pack.zip");
        step.images = PooledList.obtain();
        step.images.add(PooledText.of("commands"));
        SequenceInfo info = SequenceInfo.obtain();
        info.steps = PooledList.obtain();
        info.steps.add(step);

        SpriteSequencer sequence = game.locked(() -> {
            // The command object is stored under the name that the step lists in its images.
            host.putObject(PooledText.of("commands"), command);
            SpriteSequencer made = (SpriteSequencer) engine().attach(info);
            made.trigger();
            return made;
        });
        // Up to 100 ticks for the sequence to finish.
        for (int i = 0; i < 100 && sequence.isActive(); i++) {
            game.ticks(1);
        }

        assertFalse(sequence.isActive());
        assertNotNull(host.getData(PooledText.of("a.png")));
        // The pack's entry is in the host's data, and the command went back to the Point pool,
        // since obtain returns it again.
        assertSame(command, Point.obtain());
    }

    /** Runs a sequence of the one step, as the engine ticks it, for up to 200 turns; true while it still runs. */
    boolean runs(SequenceStep step) throws Exception {
        SequenceInfo info = SequenceInfo.obtain();
        info.steps = PooledList.obtain();
        info.steps.add(step);
        SpriteSequencer sequence = SpriteSequencer.obtain();
        // The sequence is bound here but attached inside the loop.
        sequence.bindHandle(info);
        boolean active = true;
        // Each turn attaches, triggers and ticks the sequence by 20 ms under the lock; the loop
        // ends when it stops, or after 200 turns, which is 4000 ms of ticks.
        for (int i = 0; i < 200 && active; i++) {
            active = game.locked(() -> {
                engine().attachChild(sequence);
                sequence.trigger();
                sequence.onTick(20);
                return sequence.isActive();
            });
        }
        return active;
    }

    @Test
    void aSequenceStopsOnAnImagePackThatFailsToLoadAndEndsOnASoundPackWithoutSounds() throws Exception {
        game = GameWindow.open(dir);
        SequenceStep images = new SequenceStep();
        images.imageName = PooledText.of("missing.zip");
        // The failed load throws inside the locked call, and call rethrows the cause, so
        // assertThrows sees it.
        assertThrows(RuntimeException.class, () -> runs(images));

        SequenceStep sounds = new SequenceStep();
        sounds.audioName = PooledText.of("missing.zip");
        // A missing sound pack lets the sequence end, so runs returns false.
        assertFalse(runs(sounds));
    }
}
