/*
 * Drives the navigation controller through one real game window, which is opened in a temporary
 * directory and run for ten ticks before any test and closed after all of them. Every touch of the
 * engine goes through run, so it happens on the game thread under the engine's lock: attaching a
 * controller to a config, stepping time, forwarding input and reading the start screen's panel.
 * Page configs come from the page and button helpers. Tool pages are taken from the start screen's
 * own config, so their option and confirm button sit where the start's pages put them. All tests
 * share the window; most attach their own controller to a fresh SpriteNode config.
 */
package app.game;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.GameScreen;
import app.GameWindow;
import app.cache.Activity;
import app.cache.Engine;
import app.draw.shadow.BoundsLayer;
import app.scene.actor.AbstractWidget;
import app.scene.actor.ComboWidget;
import app.scene.actor.FlashEffect;
import app.scene.actor.ImageWidget;
import app.scene.actor.LabelWidget;
import app.scene.actor.ListWidget;
import app.scene.actor.ShapeWidget;
import app.scene.actor.SliderWidget;
import app.scene.actor.SpriteNode;
import neat.core.pool.PoolRef;
import neat.core.pool.PooledObject;
import neat.fixed.plane.expr.Vector2Expr;
import neat.graphics.pool.PooledNode;
import neat.system.applet.KeyPressInput;
import neat.system.applet.MouseMoveInput;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;
import neat.util.PooledText;

/**
 * The navigation controller as the program runs it: a scene of the engine made from its config, ticked by the
 * engine's update and reached by the engine's input.
 */
class NavigationTest {

    /**
     * Static because the BeforeAll and AfterAll methods that use it are static; JUnit fills it
     * before open runs.
     */
    @TempDir
    static Path dir;

    /**
     * One window for the whole class, so every test shares its engine and its start screen.
     */
    static GameWindow game;

    @BeforeAll
    static void open() throws Exception {
        game = GameWindow.open(dir);
        // Runs ten ticks before any test, so no test meets an engine that has not yet run.
        game.ticks(10);
    }

    @AfterAll
    static void close() {
        game.close();
    }

    /** Runs the code on the game thread under the engine's lock, as the program runs page code. */
    <T> T run(Callable<T> code) throws Exception {
        // The code's return value is handed back to the caller, which lets tests take pages and
        // views out of the locked section.
        return game.locked(code);
    }

    Engine engine() throws Exception {
        // Reads the Activity service's private field named engine by reflection and casts it to
        // Engine.
        return (Engine) GameWindow.field(game.root.getService(Activity.TYPE), Activity.class, "engine");
    }

    NavigationController attach(SpriteNode config) throws Exception {
        // The cast throws ClassCastException if the engine builds anything other than a
        // NavigationController for this config.
        return run(() -> (NavigationController) engine().attach(config));
    }

    void step(int ms) throws Exception {
        run(() -> {
            // Moves the engine's clock by ms; the fade and hold assertions below depend on how
            // many steps of what length have run.
            engine().stepBy(ms);
            return null;
        });
    }

    void send(Object event) throws Exception {
        run(() -> {
            Engine engine = engine();
            // forwardEvent is overloaded per input kind, so the event is dispatched on its runtime
            // type; anything that is not a mouse press, release or move is cast to KeyPressInput
            // and fails there if it is not one.
            if (event instanceof MousePressInput) {
                engine.forwardEvent((MousePressInput) event);
            } else if (event instanceof MouseReleaseInput) {
                engine.forwardEvent((MouseReleaseInput) event);
            } else if (event instanceof MouseMoveInput) {
                engine.forwardEvent((MouseMoveInput) event);
            } else {
                engine.forwardEvent((KeyPressInput) event);
            }
            return null;
        });
    }

    MouseEvent mouse(int id, int x, int y) {
        // A left-button event with the applet as source, no modifiers and a click count of 1,
        // ready to be wrapped by an input's obtain method.
        return new MouseEvent(game.applet, id, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    KeyPressInput key(int code) {
        // The key code doubles as the key character, so VK_ENTER also carries the newline
        // character.
        return KeyPressInput.obtain(new KeyEvent(game.applet, KeyEvent.KEY_PRESSED, 0L, 0, code, (char) code));
    }

    static <T extends AbstractWidget> T page(T config, String key, int index, boolean releases) {
        // Turns a widget config into a page: key is the name that getView finds it by, and index
        // is the slot it asks for in the stack. releases goes into dirtyFlag; the panel made with
        // true releases itself once it has faded out.
        config.key = PooledText.of(key);
        config.anchorIndex = index;
        config.rowCount = 5000;
        config.selectedIndex = 5000;
        config.dirtyFlag = releases;
        return config;
    }

    /** A button's effect: a hit area of the size at the place, and its hotkeys. */
    static PooledNode button(int x, int y, String hotkeys) {
        FlashEffect effect = FlashEffect.obtain();
        BoundsLayer area = BoundsLayer.obtain();
        // fillShape carries the 20x20 size and shadowShape the place.
        area.fillShape = vec(20, 20);
        area.shadowShape = vec(x, y);
        effect.hitArea = area;
        // A null hotkeys string leaves the effect with no hotkey text at all.
        effect.hotkeys = hotkeys == null ? null : PooledText.of(hotkeys);
        return PooledNode.of(effect);
    }

    static Vector2Expr vec(long x, long y) {
        // Each call takes a fresh pooled vector, so no two fields ever share one.
        Vector2Expr e = Vector2Expr.obtain();
        e.value.set(x, y);
        return e;
    }

    /** A new tool page as the start's pages make it: its option at (260, 200) and its confirm button at (340, 200). */
    ShapeWidget tool() throws Exception {
        return run(() -> {
            // The tool config sits in slot07 of the config of the start screen's panel. It is
            // detached from that reference so the shape can be put into a new PoolRef in another
            // config.
            PoolRef made = ((SpriteNode) ((GameScreen) engine().getSecondary()).getSecondaryPanel().getConfig()).slot07;
            ShapeWidget tool = (ShapeWidget) made.getValue();
            made.detach();
            return tool;
        });
    }

    @Test
    void theGameScreenOfTheStartFrameHasTheNavigationControllerAsItsPanel() throws Exception {
        // The start screen's panel is read rather than attached, so its host is the shared engine.
        NavigationController nav = run(() -> ((GameScreen) engine().getSecondary()).getSecondaryPanel());
        assertTrue(nav.getConfig() instanceof SpriteNode);
        assertSame(engine(), nav.getHost());
        step(10);
        // Ten ms after the start no page is on it, so there is nothing to go back to.
        assertNull(nav.topPage());
        assertFalse(nav.canGoBack());
    }

    @Test
    void pagesArePushedFadedInAndOutPoppedAndCleared() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        // Room for three pages, so the panel at index 0 and the notice at index 1 are both held at
        // once.
        config.stackSize = 3;
        // Each slot holds a factory, so every show builds a new page from its slot; that is how
        // the notice can show again after the stack has been emptied.
        config.slot03 = PoolRef.of(() -> page(ComboWidget.obtainCombo(), "panel", 0, true));
        config.slot12 = PoolRef.of(() -> page(LabelWidget.obtainLabel(), "notice", 1, false));
        NavigationController nav = attach(config);

        run(() -> {
            nav.showPanel();
            return null;
        });
        Panel panel = (Panel) nav.topPage();
        // Right after showing, the panel is running and not yet fading; the 5000 ms step is what
        // turns isFading on.
        assertTrue(panel.isShown() && panel.isRunning() && !panel.isFading());
        step(5000);
        assertTrue(panel.isFading(), "faded in, it holds");
        assertTrue(panel.hasFocus());

        run(() -> {
            nav.showNotice();
            return null;
        });
        Notice notice = (Notice) nav.topPage();
        assertSame(panel, nav.findPage(Panel.class));
        assertSame(notice, nav.getView(PooledText.of("notice")));
        assertTrue(notice.hasFocus());
        assertFalse(panel.hasFocus(), "focus moves to the top page");

        run(() -> {
            // Popping from index 1 drops the notice and every page above it, so the panel is on
            // top again and takes the focus back.
            nav.popPagesFrom(1);
            return null;
        });
        assertSame(panel, nav.topPage());
        assertNull(nav.getView(PooledText.of("notice")));
        assertTrue(panel.hasFocus());

        run(() -> {
            nav.removeAllPages();
            return null;
        });
        assertFalse(nav.isTopVisible());
        // removeAllPages only starts the fade out: the panel is still there and finishing when the
        // stack reports nothing visible on top.
        assertTrue(panel.isFinishedState(), "fading out");
        step(5000);
        // The extra 1 ms after the 5000 ms fade gives the page the step in which it releases
        // itself; the next assertion relies on it.
        step(1);
        assertNull(nav.topPage(), "faded out, it released itself");
        assertNull(nav.getView(PooledText.of("panel")));

        run(() -> {
            nav.showNotice();
            return null;
        });
        assertNotNull(nav.getView(PooledText.of("notice")), "a page shows again from its slot");
        assertTrue(nav.isTopVisible());
        run(() -> {
            nav.refresh();
            return null;
        });
        assertNull(nav.getView(PooledText.of("notice")), "refreshed, the controller forgets its views");
        run(() -> {
            // clearPages right after showing empties the stack with no step in between, so no fade
            // is waited for.
            nav.showNotice();
            nav.clearPages();
            return null;
        });
        assertNull(nav.topPage());
    }

    @Test
    void anOptionIsChosenByMouseAndConfirmedByItsHotkey() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        // showTool builds its page from whatever slot07 holds.
        config.slot07 = PoolRef.of(tool());
        NavigationController nav = attach(config);
        run(() -> {
            nav.showTool();
            return null;
        });
        StateTransition tool = nav.currentTool();
        assertTrue(tool.isShown());
        assertFalse(tool.isActive());

        // The move goes to (150, 150), away from both buttons, before the press. The press and
        // release at (270, 210) then fall inside the option's 20x20 area that starts at (260,
        // 200).
        send(MouseMoveInput.obtain(mouse(MouseEvent.MOUSE_MOVED, 150, 150)));
        send(MousePressInput.obtain(mouse(MouseEvent.MOUSE_PRESSED, 270, 210)));
        send(MouseReleaseInput.obtain(mouse(MouseEvent.MOUSE_RELEASED, 270, 210)));
        assertEquals("0", tool.getMusic().toString(), "the chosen option's key is handed on");
        assertTrue(tool.isActive());

        // Enter is the hotkey of the confirm button at (340, 200), so no click there is needed;
        // the 10 ms step lets the states run.
        send(key(KeyEvent.VK_ENTER));
        step(10);
        assertTrue(tool.isFinished(), "the confirm button's hotkey ran the states to the end");

        run(() -> {
            nav.dismissOverlay();
            return null;
        });
        // Dismissing the overlay leaves no current tool.
        assertNull(nav.currentTool());
    }

    @Test
    void anOptionWithoutAKeyResetsTheOverlay() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        ShapeWidget shape = tool();
        // Nulling headerChild is what leaves the chosen option without a key in this test.
        shape.headerChild = null;
        config.slot07 = PoolRef.of(shape);
        NavigationController nav = attach(config);
        run(() -> {
            nav.showTool();
            return null;
        });
        StateTransition tool = nav.currentTool();
        send(MousePressInput.obtain(mouse(MouseEvent.MOUSE_PRESSED, 270, 210)));
        // One press with no release, then a step: the tool gets no music and stays neither active
        // nor finished.
        step(10);
        assertNull(tool.getMusic());
        assertFalse(tool.isActive());
        assertFalse(tool.isFinished());
    }

    @Test
    void aHintPageMovesToItsTargetHoldsAndEnds() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        // A single-slot stack, filled by the hint page at index 0.
        config.stackSize = 1;
        ImageWidget hint = page(ImageWidget.obtainImage(), "hint", 0, true);
        hint.iconChild = PooledText.of("0,40");
        hint.bannerChild = PooledText.of("0,30");
        hint.scrollChild = BoundsLayer.obtain();
        hint.scrollChild.fillShape = vec(40, 40);
        // The button sits at (300, 300), far from the press at (5, 5) below.
        hint.buttonB = button(300, 300, null);
        config.slot01 = null;
        NavigationController nav = attach(config);
        StateMachineView page = run(() -> {
            // The page is pushed directly and then prepared, shown and made active by hand, in
            // place of a show method of the controller. The 20000 ms hold is set last.
            StateMachineView view = (StateMachineView) nav.pushPage(PoolRef.of(hint));
            view.prepare();
            view.setShown(true);
            nav.setActive(true);
            view.setHoldTime(20000);
            return view;
        });

        send(MousePressInput.obtain(mouse(MouseEvent.MOUSE_PRESSED, 5, 5)));
        assertFalse(page.isReady(), "a tap on its track makes it hold");
        // After 10000 of the 20000 ms hold the page is still shown and not fading.
        step(10000);
        assertTrue(page.isShown() && !page.isFinishedState());

        int left = page.getPosition().left, top = page.getPosition().top;
        run(() -> {
            // Attaching a MenuItem moves the page, so both its left and its top are smaller than
            // the ones read just before.
            page.attach(MenuItem.obtain());
            return null;
        });
        assertTrue(page.getPosition().left < left && page.getPosition().top < top, "moved to the first free cell");

        // This second 10000 ms step adds up to the 20000 ms hold, which is why the fade out starts
        // now.
        step(10000);
        assertTrue(page.isFinishedState(), "the hold ran out: it fades out");
        step(5000);
        // Again the extra 1 ms after the 5000 ms fade is the step in which the page ends.
        step(1);
        assertNull(nav.topPage(), "and ends");
    }

    @Test
    void aPageAboveTheStackTakesItsTopSlot() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        config.stackSize = 1;
        NavigationController nav = attach(config);
        FadeTransition high = run(() -> {
            // The low page at index 0 takes the only slot that stackSize 1 gives. The high page
            // asks for index 3, above the stack, and takes the top slot, so the low page's view is
            // gone.
            nav.pushPage(PoolRef.of(page(LabelWidget.obtainLabel(), "low", 0, false)));
            return nav.pushPage(PoolRef.of(page(LabelWidget.obtainLabel(), "high", 3, false)));
        });
        assertSame(high, nav.topPage());
        assertNull(nav.getView(PooledText.of("low")));
    }

    @Test
    void aToolPageIsConfiguredWithTheSettingsFlagOnAndLetsGoOfADetachedButtonOnce() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        config.stackSize = 1;
        NavigationController nav = attach(config);
        ShapeWidget shape = tool();
        // A bare tool: no icon or hint child, and a button with no hotkeys at (100, 100) as its
        // tooltip child.
        shape.iconChild = null;
        shape.hintChild = null;
        shape.tooltipChild = button(100, 100, null);
        run(() -> {
            // The settings flag is reset in finally, so a failing step cannot leave it on for the
            // later tests that share the window.
            nav.getSettings().enabled = true;
            try {
                // a transition never configured before, as a new pool hands it out
                StateTransition tool = new StateTransition();
                tool.init(nav);
                tool.applyConfig(shape);
                ((Widget) tool.iterateWidgets().next()).recycle();
                tool.release();
            } finally {
                nav.getSettings().enabled = false;
            }
            return null;
        });
    }

    @Test
    void eachWidgetConfigBuildsItsPage() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        config.stackSize = 1;
        NavigationController nav = attach(config);
        // Each config is paired with the page class it must build. Every key differs, because a
        // second view under a key that is already taken is refused.
        Object[][] pages = {
                {page(ListWidget.obtainList(), "list", 0, false), Menu.class},
                {page(ComboWidget.obtainCombo(), "combo", 0, false), Panel.class},
                {page(LabelWidget.obtainLabel(), "label", 0, false), Notice.class},
                {page(SliderWidget.obtainSlider(), "slider", 0, false), Effect.class},
                {page(ImageWidget.obtainImage(), "image", 0, false), StateMachineView.class},
                {tool(), StateTransition.class}};
        for (Object[] each : pages) {
            // popView builds the page and registers it under its key, so getView returns the same
            // object.
            NavigationViewBase view = run(() -> nav.popView(PoolRef.of((PooledObject) each[0])));
            assertEquals(each[1], view.getClass());
            assertSame(view, nav.getView(view.getKey()));
        }
    }

    @Test
    void badConfigsAreRefused() throws Exception {
        SpriteNode config = SpriteNode.obtain();
        config.stackSize = 1;
        NavigationController nav = attach(config);
        // A FlashEffect is not a page config.
        assertThrows(RuntimeException.class, () -> run(() -> nav.pushPage(PoolRef.of(FlashEffect.obtain()))));
        // A list config that did not go through page has no key.
        assertThrows(RuntimeException.class, () -> run(() -> nav.popView(PoolRef.of(ListWidget.obtainList()))));
        run(() -> nav.popView(PoolRef.of(page(ListWidget.obtainList(), "twice", 0, false))));
        // A second page under the key "twice" is refused.
        assertThrows(RuntimeException.class,
                () -> run(() -> nav.popView(PoolRef.of(page(ListWidget.obtainList(), "twice", 0, false)))));
        ShapeWidget shape = tool();
        Widget widget = run(() -> {
            StateTransition tool = (StateTransition) nav.popView(PoolRef.of(shape));
            return (Widget) tool.iterateWidgets().next();
        });
        // Setting a widget's owner to the owner it already has, or adding that owner again as a
        // listener, throws.
        assertThrows(RuntimeException.class, () -> widget.setOwner(widget.owner));
        assertThrows(RuntimeException.class, () -> widget.addListener((WidgetListener) widget.owner));
    }
}
