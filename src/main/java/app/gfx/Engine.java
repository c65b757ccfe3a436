package app.gfx;

import app.gfx.geom.Rect;
import app.gfx.model.Point;
import neat.system.graphics.ImageSprite;
import neat.system.graphics.renderer.Renderer;
import neat.util.PooledText;

/**
 * The drawing state that components paint under: the scene view being painted, whether drawings are
 * kept as retained nodes or drawn at once, and the layout drawn into with its place on the screen.
 */
public final class Engine {

    private static final Engine instance = new Engine();

    private static SceneView view;

    private static boolean retained;

    private static LayoutResult screen, blank;

    private static SceneView blankOwner;

    private static final Rect screenRect = Rect.obtain();

    private Engine() {
    }

    public static Engine getInstance() {
        return instance;
    }

    /** In simple mode, as in software drawing, retained nodes are reused in any order. */
    public boolean isSimpleMode() {
        return !view.isAccelerated();
    }

    /** Whether the display is at least 800 pixels wide. */
    public boolean isLargeScreen() {
        return view != null && ((Renderer) view.getGame().lookupService(Renderer.KEY)).getWidth() >= 800;
    }

    /** Chooses retained nodes or drawing at once. */
    public static void setRetained(boolean keepNodes) {
        retained = keepNodes;
    }

    public static boolean isRetained() {
        return retained;
    }

    public static boolean isImmediate() {
        return !retained;
    }

    static void setView(SceneView current) {
        view = current;
    }

    static SceneView getView() {
        return view;
    }

    /** The display's frame as a layout. */
    static LayoutResult getScreen() {
        Renderer display = (Renderer) view.getGame().lookupService(Renderer.KEY);
        if (screen == null) {
            screen = LayoutResult.newInstance(null);
            screen.activate();
        }
        screen.surface = display.getSurface();
        screenRect.set(0, 0, screen.getWidth(), screen.getHeight());
        return screen;
    }

    /** The layout drawn into: the view's active layer during its back pass, else the display. */
    public static LayoutResult getClipLayout() {
        if (view.isBusy() && view.getActiveLayer() != null) {
            return view.getActiveLayer();
        }
        return getScreen();
    }

    /** Where the layout drawn into lies on the screen. */
    public static Rect getParentClip() {
        if (getClipLayout() != screen) {
            return view.getScreenRect();
        }
        return screenRect;
    }

    /** A blank placeholder that a component without art of its own paints with; one for each view. */
    public static LayoutResult getDefaultLayout() {
        if (blankOwner != view) {
            blank = view.getLayoutAt(1, 1, false);
            blankOwner = view;
        }
        return blank;
    }

    /** A new retained node, held by the view being painted. */
    public static Node newNode() {
        return view.createHandle();
    }

    public static int allocateIndex(int index) {
        return view.nextIndex(index);
    }

    /** A new layout that shows the sprite's image. */
    public static LayoutResult createGraphicLayout(ImageSprite graphic) {
        LayoutResult layout = view.getLayoutAt(graphic.getWidth(), graphic.getHeight(), false);
        layout.drawImage(graphic.getImage());
        return layout;
    }

    public static LayoutResult createPointLayout(Point point) {
        return view.findLayoutAt(point);
    }

    /** The font of that name that the applet host holds, or null. */
    public static LineLayout layoutOf(PooledText name) {
        Object font = view.getGame().getInput().getObject(name);
        return font instanceof LineLayout ? (LineLayout) font : null;
    }
}
