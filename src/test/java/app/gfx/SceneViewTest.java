/*
 * Checks the scene view on its own Screen: showing a document, repainting a component that moved,
 * refusing records of the wrong kind, placing a sprite, and letting go of a scene's own layer. The
 * last test opens the real game instead and polls its window until the start has drawn its tool
 * page's button.
 */
package app.gfx;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.gfx.geom.Rect;
import app.gfx.model.Config;
import app.gfx.model.ItemSource;
import neat.util.PooledText;

class SceneViewTest {

    @TempDir
    Path dir;

    @Test
    void showsADocumentAndRepaintsAComponentThatMoved() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("red.png", Screen.png(10, 10, Screen.RED, Screen.RED), "green.png", Screen.png(10, 10, Screen.GREEN, Screen.GREEN));
        // A document with a back layer and a green floor image at (0, 0) that is not in front.
        s.view.fetchItem(Screen.document(true, Screen.image("floor", "green.png", 0, 0, false)));
        ViewComponent ball = s.view.createComponent(Screen.image("ball", "red.png", 50, 50, true), null);

        assertSame(ball, s.view.getComponent(PooledText.of("ball")));
        // The red image is autosized to 10x10 at (50, 50).
        assertEquals("[50, 50, 60, 60]", ball.getBounds().toString());
        s.view.update();
        assertEquals(Screen.GREEN, s.pixel(5, 5));
        // At (30, 30) neither image is drawn, so the white back shows.
        assertEquals(Screen.WHITE, s.pixel(30, 30));
        assertEquals(Screen.RED, s.pixel(55, 55));

        Rect moved = Rect.obtain();
        moved.set(100, 20, 110, 30);
        ball.setBounds(moved);
        s.view.update();
        assertEquals(Screen.RED, s.pixel(105, 25));
        // The old place is repainted white, not left red.
        assertEquals(Screen.WHITE, s.pixel(55, 55));

        s.view.release();
        // Releasing the view forgets its components.
        assertNull(s.view.getComponent(PooledText.of("ball")));
    }

    @Test
    void refusesRecordsOfTheWrongKindAndWorkOutsideItsPasses() throws Exception {
        Screen s = new Screen(dir.toFile());
        // The view is updated and then made inactive before the document is fetched.
        s.view.update();
        s.view.setActive(false);
        s.view.fetchItem(Screen.document(false));

        ItemSource item = ItemSource.obtain();
        item.setName(PooledText.of("item"));
        assertSame(s.view.acquireItem(item), s.view.getItem(PooledText.of("item")));
        assertThrows(RuntimeException.class, () -> s.view.createDefaultComponent(item));
        assertThrows(RuntimeException.class, () -> s.view.getComponent(null));
        assertThrows(RuntimeException.class, () -> s.view.nextIndex(1));
        Config front = Screen.image("front", null, 0, 0, true);
        assertNotNull(s.view.createDefaultComponent(front));
        front.front = false;
        // Once the record is no longer in front, createComponent under the name "back" throws.
        assertThrows(RuntimeException.class, () -> s.view.createComponent(front, PooledText.of("back")));
    }

    @Test
    void placesASpriteAtItsPointWithoutALayout() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.view.setActive(true);
        Rect place = Rect.obtain();
        place.set(0, 0, 5, 5);
        neat.fixed.space.Vec3 point = neat.fixed.space.Vec3.obtain().set(7, 9, 0);

        s.view.layoutSprite(place, null, point, false);

        // The 5x5 place moves so that it starts at the point (7, 9): [7, 9, 12, 14].
        assertEquals("[7, 9, 12, 14]", place.toString());
    }

    @Test
    void aSceneOfItsOwnLayerLetsGoOfTheLayerWithTheScene() throws Exception {
        Screen s = new Screen(dir.toFile());
        // Two passes, each with a document whose config owns its layer rather than sharing one.
        // After clearDocument the job count is back where it began, so neither pass leaves a
        // layer's job behind.
        int before = jobs(s);
        for (int pass = 0; pass < 2; pass++) {
            app.gfx.model.SceneSource doc = Screen.document(false);
            app.gfx.model.SceneConfig own = (app.gfx.model.SceneConfig) doc.configs.get(PooledText.of("any"));
            own.sharedLayer = false;
            own.ownLayer = true;
            s.view.fetchItem(doc);
            s.view.update();
        }
        s.view.clearDocument();
        assertEquals(before, jobs(s));
    }

    /** How many layout jobs the view's manager holds. */
    static int jobs(Screen s) throws ReflectiveOperationException {
        // Reads the private jobList of the view's RenderManager by reflection.
        return ((neat.util.PooledList) app.GameWindow.field(s.view.getSource(), RenderManager.class, "jobList")).size();
    }

    @Test
    void theStartDrawsThePagesPlaceholderAtTheToolPagesButtonInTheWindow() throws Exception {
        // Opens the real game with the relative path "page", not the temporary directory.
        app.GameWindow game = app.GameWindow.open(java.nio.file.Paths.get("page"));
        try {
            neat.system.graphics.renderer.Renderer display = (neat.system.graphics.renderer.Renderer) game.root.getService(neat.system.graphics.renderer.Renderer.KEY);
            // the frame is read on the game thread, which draws it
            java.util.function.IntBinaryOperator pixel = (x, y) -> {
                try {
                    // The alpha channel is forced on, so the comparison ignores stored alpha.
                    return game.call(() -> display.getSurface().getImage().getRGB(x, y) | 0xff000000);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            };
            int grey = 0xffd3d3d3;
            long end = System.currentTimeMillis() + 5000;
            // Polls one tick at a time for up to 5 seconds, until the start has drawn the grey
            // button.
            while (pixel.applyAsInt(280, 220) != grey && System.currentTimeMillis() < end) {
                game.ticks(1);
            }
            assertEquals(grey, pixel.applyAsInt(280, 220), "the option's button");
            assertEquals(Screen.WHITE, pixel.applyAsInt(100, 100), "the back layer at an empty place");
        } finally {
            game.close();
        }
    }
}
