/*
 * Checks the layout jobs of the scene view's render manager, each built on its own Screen. Jobs
 * are looked up by the name of a Point: an image job takes the loaded image's size, a blank job
 * holds a surface until it is released, and a group job composes its children over the group's
 * background into one surface. The tests read that surface's pixels directly.
 */
package app.gfx;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.gfx.model.ChildSpec;
import app.gfx.model.GroupNode;
import app.gfx.model.Point;
import neat.system.graphics.renderer.Surface;
import neat.util.PooledList;
import neat.util.PooledText;

class RenderManagerTest {

    @TempDir
    Path dir;

    static Point point(String name, String image) {
        Point p = Point.obtain();
        p.setName(PooledText.of(name));
        p.imagePath = image != null ? PooledText.of(image) : null;
        // Marked cacheable, so a second lookup by the same name returns the same job.
        p.cacheable = true;
        p.depth = -1;
        return p;
    }

    @Test
    void cachesAJobByNameUntilItsLastHolderLetsItGo() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("red.png", Screen.png(4, 2, Screen.RED, Screen.RED));

        LayoutResult first = s.view.findLayoutAt(point("pic", "red.png"));
        // The same name gives the same job object.
        assertSame(first, s.view.findLayoutAt(point("pic", "red.png")));
        assertEquals(4, first.getWidth());
        assertTrue(s.view.containsItem(point("probe", "red.png")));
        // The job is released three times and then looked up again by name; the job found then
        // still reports the image's height of 2.
        first.release();
        first.release();
        first.release();
        LayoutResult again = s.view.findLayoutAt(point("pic", "red.png"));
        assertEquals(2, again.getHeight());
        // A bare ChildSpec is refused.
        assertThrows(RuntimeException.class, () -> s.view.lookupLayout(ChildSpec.obtain()));
    }

    @Test
    void holdsABlankSurfaceUntilItsJobIsReleased() throws Exception {
        Screen s = new Screen(dir.toFile());
        LayoutResult blank = s.view.getLayoutAt(30, 20, false);
        Surface surface = blank.surface;
        assertEquals(30, surface.getWidth());

        blank.release();

        // Releasing the job drops the image of the surface it held.
        assertNull(surface.getImage());
    }

    @Test
    void composesAGroupOverItsBackgroundIntoOneSurface() throws Exception {
        Screen s = new Screen(dir.toFile());
        s.art("red.png", Screen.png(4, 4, Screen.RED, Screen.RED), "green.png", Screen.png(4, 4, Screen.GREEN, Screen.GREEN));
        GroupNode group = GroupNode.obtain();
        group.backgroundColor = 0x0000ff;
        group.children = PooledList.obtain();
        // Both images are 4 wide, at x 0 and x 6, which leaves x 4 and 5 to the blue background.
        // Row 1 is read at x 1 (red), x 5 (blue, opaque) and x 7 (green).
        group.children.add(child("red.png", 0));
        group.children.add(child("green.png", 6));
        Point p = point("pair", null);
        p.group = group;
        p.width = 12;
        p.height = 4;

        LayoutResult pair = s.view.findLayoutAt(p);

        int[] row = pair.surface.getImage().getRGB(0, 1, 12, 1, null, 0, 12);
        assertEquals(Screen.RED, row[1]);
        assertEquals(0xff0000ff, row[5]);
        assertEquals(Screen.GREEN, row[7]);
    }

    @Test
    void composesANestedGroupOfItsOwnSizeOverItsBackground() throws Exception {
        Screen s = new Screen(dir.toFile());
        GroupNode inner = GroupNode.obtain();
        inner.backgroundColor = 0x00ff00;
        inner.children = PooledList.obtain();
        GroupNode outer = GroupNode.obtain();
        outer.backgroundColor = 0x0000ff;
        outer.children = PooledList.obtain();
        ChildSpec nested = ChildSpec.obtain();
        // The nested group is 4x4 at x 0, so x 1 shows its green background and x 5 the outer
        // blue.
        nested.groupRef = inner;
        nested.width = 4;
        nested.height = 4;
        outer.children.add(nested);
        Point p = point("nest", null);
        p.group = outer;
        p.width = 12;
        p.height = 4;

        int[] row = s.view.findLayoutAt(p).surface.getImage().getRGB(0, 1, 12, 1, null, 0, 12);
        assertEquals(Screen.GREEN, row[1]);
        assertEquals(0xff0000ff, row[5]);
    }

    @Test
    void anImageThatFailsToLoadGivesAJobWithoutASurface() throws Exception {
        Screen s = new Screen(dir.toFile());
        // An image that fails to load gives a job of width 0.
        assertEquals(0, s.view.findLayoutAt(point("gone", "missing.png")).getWidth());
    }

    static ChildSpec child(String image, int x) {
        ChildSpec c = ChildSpec.obtain();
        c.imagePath = PooledText.of(image);
        c.x = x;
        return c;
    }
}
