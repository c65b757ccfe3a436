package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.GameScreen;
import app.cache.settings.CellData;
import app.cache.settings.GameState;
import app.cache.settings.LayoutState;
import app.cache.settings.Snapshot;
import app.game.NavigationController;
import app.game.StateMachineView;
import app.gfx.Screen;
import app.gfx.geom.Rect;
import app.scene.actor.ImageWidget;
import app.scene.actor.SpriteNode;
import app.screen.ScreenConfig;
import app.ui.config.ButtonConfig;
import neat.base.pool.PoolHandle;
import neat.common.pool.Node;
import neat.system.applet.MousePressInput;
import neat.util.ObjectMap;
import neat.util.PooledText;

class ControllerTest {

    @TempDir
    Path dir;

    static PooledText text(String s) {
        return PooledText.of(s);
    }

    /** A request: its cooldown (ms) and its priority (lower first); it shows the hint page. */
    static CellData request(int cooldown, int priority) {
        CellData cell = CellData.obtain();
        cell.baseLevel = cooldown;
        cell.priority = priority;
        ImageWidget page = ImageWidget.obtainImage();
        page.key = text("hint-page");
        cell.hintPage = PoolHandle.of(page);
        return cell;
    }

    /**
     * The scheduler's settings: the root node's requests "hint", "tap" and "hit" (300 ms); page "page" arms
     * "hint", selection 0 arms "tap", a hit arms "hit".
     */
    static GameState settings() {
        Snapshot requests = Snapshot.obtain();
        requests.cells = ObjectMap.obtain();
        requests.cells.put(text("hint"), request(0, 0));
        requests.cells.put(text("tap"), request(0, 1));
        requests.cells.put(text("hit"), request(300, 0));
        Node root = new Node() {
            public void recycle() {
            }
        };
        root.source = requests;
        GameState state = GameState.obtain();
        state.nodes = ObjectMap.obtain();
        state.nodes.put(text(""), root);
        state.links = ObjectMap.obtain();
        state.links.put(text("page"), text("hint"));
        state.indexes = ObjectMap.obtain();
        state.indexes.put(text("0"), text("tap"));
        state.primaryKeys = text("hit");
        return state;
    }

    /** The card takes a slot of the board and the round opens at the board's first card, as the game screen does it. */
    static void enter(ScreenView screen, String card) {
        screen.setCards(text(card), null);
        screen.flushPending();
        screen.startRound();
    }

    /**
     * A screen on "page" (its slot 0), with the engine's game screen, a page stack of three and a panel whose
     * blink button is at (40, 120, 60, 140), and the board's targets; the scheduler has its settings.
     */
    ScreenView screen(PooledHolder... targets) {
        Screen display = new Screen(dir.toFile());
        ScreenView screen = new ScreenView();
        screen.setGameScreen((GameScreen) display.engine.attach(ScreenConfig.obtain()));
        SpriteNode pages = SpriteNode.obtain();
        pages.stackSize = 3;
        screen.setPageStack((NavigationController) display.engine.attach(pages));
        screen.setView(display.view);
        enter(screen, "page");
        LayoutState layout = LayoutState.obtain();
        ButtonConfig blink = ButtonConfig.obtain();
        blink.hitArea = Rect.obtain();
        blink.hitArea.set(40, 120, 60, 140);
        layout.anchor = PoolHandle.of(blink);
        app.ui.settings.SettingsConfig config = app.ui.settings.SettingsConfig.obtain();
        config.hints = settings();
        config.panel = layout;
        config.targets = neat.util.PooledList.obtain();
        for (PooledHolder target : targets) {
            config.targets.add(target);
        }
        screen.applySettings(config);
        return screen;
    }

    static StateMachineView hintPage(ScreenView screen) {
        return (StateMachineView) screen.getPageStack().findPage(StateMachineView.class);
    }

    @Test
    void firesAHitsRequestAsAPlanOnTheHintPageOnceItsCooldownRanOutAndRoutesThePointerToIt() {
        PooledHolder first = target(), second = target(), other = PooledHolder.obtain();
        ScreenView screen = screen(first, second);
        Controller hints = screen.getController();
        screen.setActive(true);

        // The hit arms "hit" (300 ms) with a plan of the two ready targets of its code and index.
        assertFalse(screen.press(first, false));
        screen.tick(200);
        assertNull(hintPage(screen));
        assertFalse(hints.isBusy());
        assertFalse(screen.press(first, false));
        screen.tick(100);
        assertNotNull(hintPage(screen));
        assertTrue(hints.isBusy());

        assertFalse(screen.press(other, false));
        assertTrue(screen.press(first, false));
        assertTrue(screen.press(second, false));
    }

    static PooledHolder target() {
        PooledHolder target = PooledHolder.obtain();
        target.ready = true;
        target.state.code = 'p';
        target.state.index = 2;
        return target;
    }

    @Test
    void aPressOnATargetsAreaPressesItAndGivesItTheFocus() {
        PooledHolder first = target(), second = target();
        ScreenView screen = screen(first, second);
        screen.setActive(true);
        first.area.set(10, 10, 30, 30);
        second.area.set(40, 10, 60, 30);

        // The press on the first's area arms "hit" (300 ms) as a hit on it does.
        screen.handlePress(MousePressInput.obtain(new MouseEvent(new Canvas(), MouseEvent.MOUSE_PRESSED, 0L, 0, 20, 20, 1, false, MouseEvent.BUTTON1)));
        assertSame(first, FocusTracker.getInstance().getFocused());
        screen.tick(300);
        assertNotNull(hintPage(screen));
    }

    @Test
    void knowsNoRequestBeforeItsSettingsAndRefusesARequestTwice() {
        ScreenView screen = new ScreenView();
        screen.applySettings(app.ui.settings.SettingsConfig.obtain());
        Controller hints = screen.getController();
        enter(screen, "page");
        hints.restart();
        hints.onRepeat();
        assertFalse(hints.tryFire());
        // an index entry without its request is passed over
        GameState gap = settings();
        gap.indexes.put(text("1"), null);
        hints.applySettings(gap);

        // A page's requests may not take a name the root's requests have.
        GameState twice = settings();
        Snapshot again = Snapshot.obtain();
        again.cells = ObjectMap.obtain();
        again.cells.put(text("hint"), request(0, 0));
        Node other = new Node() {
            public void recycle() {
            }
        };
        other.source = again;
        twice.nodes.put(text("page-requests"), other);
        enter(screen, "page-requests");
        screen.advanceBoth(true, false);
        hints.applySettings(twice);
        assertThrows(RuntimeException.class, hints::refreshTarget);
    }
}
