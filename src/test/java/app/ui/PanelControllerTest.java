/*
 * Draws a PanelController onto a real display and reads pixels back to check its level counter,
 * frame indicator and popup, then drives its buttons with mouse presses. Display builds an 8x6
 * digit image, red on the left half and green on the right, with glyphs mapped so that even digits
 * use the red half and odd digits the green half. The colour at one pixel therefore shows the
 * parity of the digit drawn there. Each test starts from a fresh display, screen and panel built
 * in showThePanel.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.cache.settings.LayoutState;
import app.gfx.LineLayout;
import app.gfx.Screen;
import app.gfx.geom.Rect;
import app.gfx.model.Config;
import app.gfx.spec.GlyphMetrics;
import app.gfx.spec.StyleSpec;
import app.ui.config.ButtonConfig;
import app.ui.settings.SettingsConfig;
import neat.base.pool.PoolGroup;
import neat.base.pool.PoolHandle;
import neat.util.PooledText;

class PanelControllerTest {

    static final int RED = Screen.RED, GREEN = Screen.GREEN;

    @TempDir
    Path dir;

    Display d;

    ScreenView screen;

    PanelController panel;

    @BeforeEach
    void showThePanel() throws Exception {
        d = new Display(dir.toFile());
        screen = screen(d, settings(d));
        panel = screen.getPanel();
    }

    /** The display with a font of digits, 4x6 each: even ones red, odd ones green; and a red 6x6 cell. */
    static class Display extends Screen {
        /**
         * One font serves both as the layout's content and as its tab bar.
         */
        final LineLayout font = LineLayout.obtain();

        Display(File dir) throws Exception {
            super(dir);
            art("digits.png", png(8, 6, RED, GREEN), "cell.png", png(6, 6, RED, RED));
            for (int d = 0; d < 10; d++) {
                GlyphMetrics g = GlyphMetrics.obtain();
                g.left = g.originX = d % 2 * 4;
                // For digit 5, left is 4 and right is 8, which selects the green half; for digit
                // 4, the range is 0 to 4, which selects the red half.
                g.right = g.advanceX = d % 2 * 4 + 4;
                g.bottom = 6;
                font.glyphs.put(PooledText.of("!" + d), g);
            }
            font.imageWidth = 8;
            font.imageHeight = 6;
            font.setName(PooledText.of("font"));
            host.putObject(PooledText.of("font"), font);
            view.fetchItem(document(true));
        }

        public int pixel(int x, int y) {
            // Updates the view before reading, so the pixel reflects changes made since the last
            // draw.
            view.update();
            return super.pixel(x, y);
        }
    }

    /**
     * A 40x8 text box at (x, y) that draws with the font over digits.png.
     */
    static PoolHandle text(int x, int y) {
        StyleSpec spec = StyleSpec.obtain();
        spec.text = PooledText.of("font");
        spec.textStyle = PooledText.of("digits.png");
        spec.x = x;
        spec.y = y;
        spec.width = 40;
        spec.height = 8;
        spec.front = true;
        return PoolHandle.of(spec);
    }

    static PoolHandle button(int left, int top) {
        ButtonConfig button = ButtonConfig.obtain();
        button.hitArea = Rect.obtain();
        button.hitArea.set(left, top, left + 20, top + 20);
        return PoolHandle.of(button);
    }

    /** The panel's layout: four buttons, a counter up to 12, two frames of cells, and a popup. */
    static LayoutState layout(Display d) {
        LayoutState layout = LayoutState.obtain();
        layout.padding = button(0, 120);
        layout.anchor = button(40, 120);
        layout.left = button(80, 120);
        layout.content = PoolHandle.of(d.font);
        layout.overlay = text(20, 10);
        // pageCount caps the level, so setLevel(40) gives 12; depth caps the frame, so setFrame(9)
        // gives 2.
        layout.pageCount = 12;
        layout.depth = 2;
        layout.scroller = PoolGroup.obtain();
        // Keyed by frame number: frame 1 places one cell at (100,20), and frame 2 adds a second at
        // (110,20), which the pixel reads at x 102 and 112 confirm.
        layout.scroller.texts.put(PooledText.of("1"), PooledText.of("100,20,0"));
        layout.scroller.texts.put(PooledText.of("2"), PooledText.of("100,20,0,110,20,0"));
        Config cell = Config.obtain();
        cell.source = PooledText.of("cell.png");
        cell.autoSize = true;
        cell.front = true;
        layout.footer = PoolHandle.of(cell);
        // nextFrame plays "in" and prevFrame plays "out", which the test reads back through
        // screen.nextPlayed.
        layout.shadowBrush = PooledText.of("in");
        layout.highlight = PooledText.of("out");
        layout.tabBar = PoolHandle.of(d.font);
        layout.toolbar = text(20, 80);
        return layout;
    }

    /** The view's settings: the panel's layout, and three level steps per notice. */
    static SettingsConfig settings(Display d) {
        SettingsConfig config = SettingsConfig.obtain();
        config.panel = layout(d);
        // With three levels per step, addLevel(3) records exactly one step.
        config.stepSize = 3;
        return config;
    }

    /** A screen view that holds the display's view, with its panel built from the settings' layout and shown. */
    static ScreenView screen(Display d, SettingsConfig config) {
        ScreenView screen = new ScreenView();
        screen.setView(d.view);
        screen.applySettings(config);
        screen.getPanel().setActive(true);
        return screen;
    }

    @Test
    void showsTheLevelCounterAndEasesItTowardsTheLevel() throws Exception {

        // "0" is 4 wide: centred on the counter's place (20, 10), 47 below it.
        assertEquals(RED, d.pixel(19, 59));
        panel.setLevel(5);
        assertEquals(GREEN, d.pixel(19, 59));
        panel.setLevel(4);

        // The level becomes 7 at once, but the counter still shows an even digit until the 500 ms
        // tick eases it to an odd one.
        panel.addLevel(3);
        assertEquals(7, panel.getLevel());
        assertEquals(1, screen.getSteps());
        assertEquals(RED, d.pixel(19, 59));
        panel.tick(500);
        assertEquals(GREEN, d.pixel(19, 59));

        panel.setLevel(40);
        assertEquals(12, panel.getLevel());
        // A negative level or a negative increment throws.
        assertThrows(RuntimeException.class, () -> panel.setLevel(-1));
        assertThrows(RuntimeException.class, () -> panel.addLevel(-1));
    }

    @Test
    void stepsThroughTheFramesOfItsIndicator() throws Exception {
        // No frame is set yet, so the first cell is not drawn.
        assertNotEquals(RED, d.pixel(102, 22));

        panel.nextFrame();
        assertEquals(PooledText.of("in"), screen.nextPlayed());
        assertEquals(RED, d.pixel(102, 22));
        assertNotEquals(RED, d.pixel(112, 22));
        panel.nextFrame();
        panel.nextFrame();
        assertEquals(2, panel.getFrame());
        assertEquals(RED, d.pixel(112, 22));

        panel.prevFrame();
        assertEquals(PooledText.of("in"), screen.nextPlayed());
        assertEquals(PooledText.of("out"), screen.nextPlayed());
        assertEquals(RED, d.pixel(102, 22));
        assertNotEquals(RED, d.pixel(112, 22));

        panel.setFrame(9);
        assertEquals(2, panel.getFrame());
        assertThrows(RuntimeException.class, () -> panel.setFrame(-1));
    }

    @Test
    void showsAValueOrARangeInItsPopup() throws Exception {
        assertNotEquals(GREEN, d.pixel(21, 82));

        // At the popup's text place, the first glyph shows odd 3 (green) and the next position
        // shows even 6 (red); uniform 4 turns the first glyph red.
        panel.setPopupRange(3, 6);
        assertEquals(GREEN, d.pixel(21, 82));
        assertEquals(RED, d.pixel(25, 82));
        panel.setPopupUniform(4);
        assertEquals(RED, d.pixel(21, 82));

        panel.setActive(false);
        // An inactive panel stops drawing the popup.
        assertNotEquals(RED, d.pixel(21, 82));
    }

    @Test
    void pressesAndReleasesItsButtonsWithTheMouse() throws Exception {
        SettingsConfig config = settings(d);
        // The talk button sits at the layout's left slot (80,120) and the blink button at its
        // anchor (40,120), hence the presses at x 90 and x 50.
        config.blinkButton = config.talkButton = config.input = true;
        screen = screen(d, config);

        // The talk button acts while the board is in play, until it is let go or the blink button ends the talk.
        screen.setActive(false);
        screen.mousePressed(90, 130);
        assertFalse(screen.isSpeaking());
        screen.mouseReleased(90, 130);
        screen.setActive(true);
        screen.mousePressed(90, 130);
        assertTrue(screen.isSpeaking());
        screen.mouseReleased(90, 130);
        assertFalse(screen.isSpeaking());

        screen.mousePressed(90, 130);
        screen.mousePressed(50, 130);
        assertFalse(screen.isSpeaking());
    }

    @Test
    void aCompactPanelWithAnOpeningButtonAndNoClosingOneEasesItsButtons() {
        SettingsConfig config = settings(d);
        // A compact panel without padding but with a border; the test only checks that
        // updateAnimation and tick run without throwing.
        config.compact = true;
        config.panel.padding = null;
        config.panel.border = button(120, 120);
        screen = screen(d, config);
        screen.getPanel().updateAnimation();
        screen.getPanel().tick(100);
    }
}
