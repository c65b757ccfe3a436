package app.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.GameWindow;
import app.cache.data.Config;
import app.cache.data.Context;
import app.cache.data.LoadRequest;
import app.cache.data.LoaderConfig;
import app.cache.data.PageConfig;
import app.view.Attachable;
import app.view.Lifecycle;
import neat.system.applet.AppletHost;
import neat.system.applet.KeyPressInput;
import neat.system.timer.Ticker;
import neat.util.PooledText;

class EngineTest {

    @TempDir
    Path dir;

    GameWindow game;

    /** A scene that counts what reaches it. */
    static class ProbeScene extends PageCache implements Lifecycle {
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
            pageCount = level;
        }

        public Attachable createDrawable() {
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
        game.ticks(2);
        Engine engine = engine();

        assertNotNull(engine.getPrimary().currentPage());
        assertTrue(engine.getSecondary() instanceof Scene);
        assertTrue(engine.getPrimary().getHandle() instanceof LoaderConfig);

        Activity activity = activity();
        game.close();
        assertNull(GameWindow.field(activity, Activity.class, "engine"));
        assertNull(game.root.getService(Activity.TYPE));
    }

    @Test
    void ticksStepAndDrawTheScenesAndKeysReachThem() throws Exception {
        game = GameWindow.open(dir);
        ProbeScene scene = attach(1);
        game.ticks(3);
        Robot robot = new Robot();
        game.applet.requestFocus();
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_SPACE);
        robot.keyRelease(KeyEvent.VK_SPACE);
        game.ticks(5);

        assertTrue(scene.ticks >= 3);
        assertTrue(scene.draws >= 3);
        assertEquals(1, scene.keys);
    }

    @Test
    void foregroundSetsTheTickerAndTheInputDelay() throws Exception {
        game = GameWindow.open(dir);
        Ticker ticker = (Ticker) game.root.getService(Ticker.TYPE);
        AppletHost host = (AppletHost) game.root.getService(AppletHost.hostClass);

        game.call(() -> {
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
            engine().removeFromLevel(3);
            return null;
        });
        assertTrue(third.destroyed);
        assertFalse(second.destroyed);

        game.call(() -> {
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
        request.content = Context::obtain;
        request.effect = Config::obtain;
        ((Context) scene.getHandle()).nodes.put(PooledText.of("next"), request);

        assertFalse(game.call(() -> scene.accepts(PooledText.of("none"))));
        assertTrue(game.call(() -> scene.accepts(PooledText.of("next"))));
        game.ticks(2);

        assertNotSame(scene, engine().getSecondary());
        assertTrue(engine().getSecondary() instanceof Scene);
    }

    @Test
    void aSceneRefusesAConfigOfAnotherKind() {
        Scene scene = Scene.current();
        assertThrows(RuntimeException.class, () -> scene.bindHandle(LoaderConfig.obtain()));
    }

    @Test
    void theEngineLockKeepsOneOwner() throws Exception {
        game = GameWindow.open(dir);
        game.call(() -> {
            Engine engine = engine();
            engine.lock(game.root);
            assertThrows(RuntimeException.class, () -> engine.lock(activity()));
            assertThrows(RuntimeException.class, () -> engine.unlock(activity()));
            engine.unlock(game.root);
            assertFalse(engine.isLocked());
            return null;
        });
    }
}
