/*
 * Checks TextFlow components drawn with a bitmap font built by hand. withFont loads an 8x6 image,
 * red on its left half and green on its right, stores a LineLayout of two 4-wide glyphs under the
 * host key "font", and fetches a document. Each label record names that font and an image style,
 * and sits at (30, 40). The tests measure widths, read pixels after update, and change the text,
 * the wrapping and the padding.
 */
package app.gfx;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.gfx.spec.GlyphMetrics;
import app.gfx.spec.StyleSpec;
import neat.util.PooledText;

class TextFlowTest {

    @TempDir
    Path dir;

    /** A font of two 4x6 glyphs side by side in its image: A (red) and B (green). */
    static Screen withFont(Path dir) throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("glyphs.png", Screen.png(8, 6, Screen.RED, Screen.GREEN));
        LineLayout font = LineLayout.obtain();
        // The glyph keys are kept as they stand: "!A" at x 0 and "!B" at x 4.
        font.glyphs.put(PooledText.of("!A"), glyph(0));
        font.glyphs.put(PooledText.of("!B"), glyph(4));
        font.spaceWidth = 2;
        font.imageWidth = 8;
        font.imageHeight = 6;
        s.host.putObject(PooledText.of("font"), font);
        s.view.fetchItem(Screen.document(false));
        return s;
    }

    static GlyphMetrics glyph(int left) {
        GlyphMetrics g = GlyphMetrics.obtain();
        // glyph(0) covers x 0 to 4 of the image and glyph(4) covers x 4 to 8, both 6 high, which
        // matches the red and green halves.
        g.left = g.originX = left;
        g.right = g.advanceX = left + 4;
        g.bottom = 6;
        return g;
    }

    static StyleSpec label(String style, String text) {
        StyleSpec spec = StyleSpec.obtain();
        spec.setName(PooledText.of("label"));
        spec.text = PooledText.of("font");
        spec.textStyle = PooledText.of(style);
        spec.secondary = PooledText.of(text);
        spec.x = 30;
        spec.y = 40;
        spec.width = 50;
        spec.height = 20;
        spec.front = true;
        return spec;
    }

    @Test
    void laysOutAndPaintsItsTextWithItsBitmapFont() throws Exception {
        Screen s = withFont(dir);
        TextFlow text = (TextFlow) s.view.createComponent(label("glyphs.png", "AB"), null);

        // Two glyphs: 4 + 4 = 8.
        assertEquals(8, text.measure(PooledText.of("AB")));
        // A, B, a space and A: 4 + 4 + 2 + 4 = 14.
        assertEquals(14, text.measure(PooledText.of("A{!B} A")));
        s.view.update();
        // The text starts at x 30: A covers 30 to 33 in red, B covers 34 to 37 in green, and x 39
        // lies past the text.
        assertEquals(Screen.RED, s.pixel(31, 42));
        assertEquals(Screen.GREEN, s.pixel(35, 42));
        assertEquals(Screen.BLACK, s.pixel(39, 42));

        text.setSecondaryText(PooledText.of("BA"));
        s.view.update();
        assertEquals(Screen.GREEN, s.pixel(31, 42));
        assertEquals(Screen.RED, s.pixel(35, 42));
        // An unclosed brace is refused.
        assertThrows(RuntimeException.class, () -> text.setSecondaryText(PooledText.of("A{<")));
    }

    @Test
    void wrapsAtItsWidthPlacesItsLinesBelowTheTopPaddingAndClearsWithoutText() throws Exception {
        Screen s = withFont(dir);
        s.view.fetchItem(Screen.document(true));
        LineLayout font = (LineLayout) s.host.getObject(PooledText.of("font"));
        // The font is changed after withFont has fetched the document with a back layer.
        font.topPadding = 3;
        font.lineGap = 6;
        StyleSpec spec = label("glyphs.png", "AB AB");
        spec.wrap = true;
        // Width 10 holds one 8-wide word and its 2-wide space, but not a second word, so "AB AB"
        // wraps.
        spec.width = 10;
        TextFlow text = (TextFlow) s.view.createComponent(spec, null);

        s.view.update();
        assertNotEquals(Screen.RED, s.pixel(31, 41));
        // With topPadding 3 the first line starts at y 43, so y 41 is not red and y 44 is.
        assertEquals(Screen.RED, s.pixel(31, 44), "the first line, below the top padding");
        assertEquals(Screen.RED, s.pixel(31, 53), "the second word on its own line");

        // without text, moved to a new place, it draws nothing there
        text.setSecondaryText(null);
        app.gfx.geom.Rect moved = app.gfx.geom.Rect.obtain();
        moved.set(100, 40, 110, 60);
        text.setBounds(moved);
        s.view.update();
        assertNotEquals(Screen.RED, s.pixel(101, 44));
    }

    @Test
    void drawsABlankPlaceholderWhereItsArtIsMissing() throws Exception {
        Screen s = withFont(dir);
        s.view.createComponent(label("missing.png", "AB"), null);

        s.view.update();

        // Where the style's image is missing, the label draws black where its text would be.
        assertEquals(Screen.BLACK, s.pixel(31, 42));
    }
}
