/*
 * Builds a three-node content graph and a layout with 6x6 tiles, an offset of 2, one slot image,
 * one glyph and one timer rule, attaches it to a screen, and checks the TileLayer that the screen
 * creates from it. The test drives the layer through node drawing, glyph lookup, choosing visible
 * nodes and applying replacement layouts. The steps depend on their order: the tile drawn first is
 * reused later as the output for a second node, and the later layouts replace the first one. The
 * helpers build pooled image points and graph nodes, and read single pixels back out of a drawn
 * result.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.GameWindow;
import app.cache.settings.ContentGraph;
import app.cache.settings.LayoutSpec;
import app.cache.settings.ListState;
import app.cache.settings.TimerState;
import app.gfx.LayoutResult;
import app.gfx.Screen;
import app.gfx.model.Point;
import app.ui.settings.SettingsConfig;
import neat.base.pool.PoolHandle;
import neat.system.graphics.renderer.Surface;
import neat.util.ObjectMap;
import neat.util.PooledList;
import neat.util.PooledText;

class TileLayerTest {

    /**
     * Screen's own colour constants, so pixel checks compare against exactly what Screen.png
     * painted into the art files.
     */
    static final int RED = Screen.RED, GREEN = Screen.GREEN;

    @TempDir
    Path dir;

    /**
     * Wraps a cacheable Point that uses the file name both as its name and as its image path.
     */
    static PoolHandle image(String file) {
        Point p = Point.obtain();
        p.setName(PooledText.of(file));
        p.imagePath = PooledText.of(file);
        p.cacheable = true;
        p.depth = -1;
        return PoolHandle.of(p);
    }

    /**
     * The item and the group show the same image; the conflicts text becomes the node's filter,
     * and null leaves the filter unset, as for n3.
     */
    static ListState node(String content, String conflicts) {
        ListState n = ListState.obtain();
        n.item = image(content);
        n.group = image(content);
        n.filter = conflicts != null ? PooledText.of(conflicts) : null;
        return n;
    }

    /**
     * Reaches the private surface field of LayoutResult by reflection to read one ARGB pixel, so
     * renaming that field makes every pixel check fail with NoSuchFieldException.
     */
    static int pixel(LayoutResult job, int x, int y) throws Exception {
        java.lang.reflect.Field f = LayoutResult.class.getDeclaredField("surface");
        f.setAccessible(true);
        return ((Surface) f.get(job)).getImage().getRGB(x, y);
    }

    @Test
    void loadsTheLayoutDrawsNodesAndGlyphsAndChoosesTheVisibleByWeight() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("red.png", Screen.png(2, 2, RED, RED), "green.png", Screen.png(2, 2, GREEN, GREEN));
        ContentGraph graph = ContentGraph.obtain();
        graph.put(PooledText.of("n1"), node("red.png", "n2"));
        graph.put(PooledText.of("n2"), node("green.png", "n1"));
        graph.put(PooledText.of("n3"), node("green.png", null));
        LayoutSpec layout = LayoutSpec.obtain();
        layout.graphRef = PoolHandle.of(graph);
        // With 6-pixel tiles and an offset of 2, a 2x2 image covers pixels 2 and 3, so (3,3) lies
        // inside the content and (0,0) stays the white background.
        layout.tileWidth = layout.tileHeight = 6;
        layout.offsetX = layout.offsetY = 2;
        layout.slotRefs = PooledList.obtain();
        layout.slotRefs.add(image("red.png"));
        layout.glyphRefs = ObjectMap.obtain();
        layout.glyphRefs.put(PooledText.of("a"), image("green.png"));
        // The ticker lists the nodes this rule shows, here the conflicting pair n1 and n2.
        TimerState rule = TimerState.obtain();
        rule.ticker = PooledText.of("n1,n2");
        rule.interval = 10;
        layout.ruleRefs = ObjectMap.obtain();
        layout.ruleRefs.put(PooledText.of("r"), PoolHandle.of(rule));

        SettingsConfig config = SettingsConfig.obtain();
        config.tiles = layout;
        ScreenView screen = PathAndLayersTest.attach(s, config);
        // The layer is private to ScreenView, so it is fetched by field name.
        TileLayer tiles = (TileLayer) GameWindow.field(screen, ScreenView.class, "tiles");
        assertFalse(s.engine.getRenderer().isIdle(), "the tiles asked for a redraw");

        // a node's tile: white, with its content at the layout's offset
        LayoutResult tile = tiles.drawNode(PooledText.of("n1"), null, 0, 0);
        // The tile takes its width from tileWidth, which is 6.
        assertEquals(6, tile.getWidth());
        assertEquals(0xffffffff, pixel(tile, 0, 0));
        assertEquals(RED, pixel(tile, 3, 3));
        assertNotNull(tiles.getNodeImage(PooledText.of("n2"), false, false));
        assertNotNull(tiles.getNodeAltImage(PooledText.of("n3"), false, false));
        assertEquals(GREEN, pixel(tiles.getCharGlyph('a'), 0, 0));
        assertNull(tiles.getCharGlyph('.'));
        // A key that is absent from the graph draws nothing and gives null.
        assertNull(tiles.drawNode(PooledText.of("none"), null, 0, 0));
        // drawn into an output, a node's tile is copied there once it is drawn: n3's content over n1's tile
        tiles.drawNode(PooledText.of("n3"), tile, 0, 0);
        // Drawing n3 into the existing tile painted its green content over n1's red at (3,3).
        assertEquals(GREEN, pixel(tile, 3, 3));

        // the rule makes n1 and n2 visible, but they conflict: one of them is chosen, with n3
        tiles.invalidateKeys(PooledText.of("r,n3"));
        // The keys "r,n3" expand to n1, n2 and n3; only one of the conflicting pair is kept,
        // giving 2 entries, while a limit of 0 gives null.
        PooledList chosen = tiles.collectVisible(5);
        assertEquals(2, chosen.size());
        assertTrue(chosen.contains(PooledText.of("n3")));
        assertNull(tiles.collectVisible(0));

        // a layout without a graph has no nodes; its rules still load
        LayoutSpec bare = LayoutSpec.obtain();
        TimerState again = TimerState.obtain();
        again.ticker = PooledText.of("n1");
        bare.ruleRefs = ObjectMap.obtain();
        bare.ruleRefs.put(PooledText.of("r"), PoolHandle.of(again));
        // Applying a layout replaces the previous one, so n1 is no longer in any graph and cannot
        // be drawn.
        tiles.apply(bare);
        assertNull(tiles.drawNode(PooledText.of("n1"), null, 0, 0));
        // and a layout without rules takes keys to show
        tiles.apply(LayoutSpec.obtain());
        // Makes no assertion: the test passes as long as invalidateKeys does not throw on a layout
        // with no rules.
        tiles.invalidateKeys(PooledText.of("r,n3"));
    }
}
