/*
 * Checks a blended image drawn at once and as a retained node, and checks that an image component
 * takes its size from the PNG that the applet host loaded. Each test builds its own Screen in a
 * temporary directory. Engine.setRetained and SceneView.immediateDisabled are static, so the
 * after-each hook sets them back to drawing at once for the tests that follow.
 */
package app.gfx;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.gfx.geom.Rect;
import app.gfx.model.Config;

class BlendedDrawableTest {

    @TempDir
    Path dir;

    @AfterEach
    void drawAtOnceAgain() {
        Engine.setRetained(false);
        SceneView.immediateDisabled = false;
    }

    /** A front red image that mixes half into the black display, at once and then as a retained node. */
    @Test
    void drawsWithItsTwoBlendWeightsAtOnceAndAsRetainedNodes() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("red.png", Screen.png(10, 10, Screen.RED, Screen.RED));
        s.view.fetchItem(Screen.document(false));
        BlendedDrawable ball = (BlendedDrawable) s.view.createComponent(Screen.image("ball", "red.png", 20, 20, true), null);
        ball.setBlend(0.5f);
        // setBlend(0.5f) shows up as the second weight.
        assertEquals(0.5f, ball.getWeightB());

        s.view.update();
        // Half red over black gives 0x80 in the red channel, opaque.
        assertEquals(0xff800000, s.pixel(25, 25));

        Engine.setRetained(true);
        SceneView.immediateDisabled = true;
        Rect moved = Rect.obtain();
        moved.set(60, 20, 70, 30);
        ball.setBounds(moved);
        // With weights 1 and 0 the moved ball draws full red at its new place from (60, 20) to
        // (70, 30).
        ball.setWeights(1, 0);
        s.view.update();
        assertEquals(Screen.RED, s.pixel(65, 25));
        ball.setMirror(1);
        ball.setBounds(moved);
        // After setMirror(1), a refresh and an update, the same pixel is black.
        ball.refresh();
        s.view.update();
        assertEquals(Screen.BLACK, s.pixel(65, 25));
    }

    @Test
    void takesTheSizeOfAnImageThatTheAppletHostLoads() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("strip.png", Screen.png(20, 8, Screen.RED, Screen.GREEN));
        s.view.fetchItem(Screen.document(false));
        Config missing = Screen.image("gone", "gone.png", 0, 0, true);

        ViewComponent strip = s.view.createComponent(Screen.image("strip", "strip.png", 100, 100, true), null);
        s.view.update();

        // The 20x8 strip placed at (100, 100) ends at (120, 108). Its left half is red and its
        // right half green, so x 105 and x 115 fall on either side of the middle at 110.
        assertEquals("[100, 100, 120, 108]", strip.getBounds().toString());
        assertEquals(Screen.RED, s.pixel(105, 104));
        assertEquals(Screen.GREEN, s.pixel(115, 104));
        // A file the host never loaded gives empty bounds.
        assertEquals("[0, 0, 0, 0]", s.view.createComponent(missing, null).getBounds().toString());
    }
}
