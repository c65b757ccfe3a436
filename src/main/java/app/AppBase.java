package app;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;

import app.cache.Activity;
import app.cache.Engine;
import app.cache.data.Context;
import app.cache.data.LoaderConfig;
import app.cache.data.PageData;
import app.cache.data.Session;
import app.cache.settings.CellData;
import app.cache.settings.GameState;
import app.cache.settings.LayoutState;
import app.cache.settings.Snapshot;
import app.cache.settings.StyleState;
import app.draw.shadow.BoundsLayer;
import app.gfx.geom.Rect;
import app.gfx.model.Config;
import app.gfx.model.ItemSource;
import app.gfx.model.SceneConfig;
import app.gfx.model.SceneSource;
import app.gfx.model.TextSource;
import app.scene.actor.FlashEffect;
import app.scene.actor.ImageWidget;
import app.scene.actor.ProxyBinding;
import app.scene.actor.ShapeWidget;
import app.scene.actor.SliderWidget;
import app.scene.actor.SpriteNode;
import app.screen.PanelConfig;
import app.screen.ScreenConfig;
import app.screen.ScreenHook;
import app.ui.PooledHolder;
import app.ui.config.ButtonConfig;
import app.ui.settings.LaneSpec;
import app.ui.settings.SettingsConfig;
import neat.base.pool.PoolHandle;
import neat.common.pool.Node;
import neat.core.pool.PoolRef;
import neat.fixed.FixedPoint;
import neat.fixed.plane.expr.Vector2Expr;
import neat.graphics.pool.PooledNode;
import neat.system.Subsystem;
import neat.system.applet.AppletHost;
import neat.system.applet.HostContext;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.system.applet.LoadTarget;
import neat.system.applet.MouseMoveInput;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;
import neat.system.applet.MouseWheelEvent;
import neat.system.event.TickEvent;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.RendererManager;
import neat.system.timer.DrawEvent;
import neat.system.timer.Ticker;
import neat.util.ObjectMap;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The applet: it hosts the engine's services, captures input for them and runs the game thread.
 */
public abstract class AppBase extends Applet implements LoadTarget, HostContext, Runnable {

    /** The registry that every service attaches to. */
    private static class Root extends Subsystem {
        void turn() {
            update();
        }
    }

    private Root root;

    private Ticker ticker;

    private volatile Thread thread;

    /** The placeholder art, from the page's archive. */
    private static final String ART = "blank.png";

    /** The program's activity: it runs an engine from the engine pool. */
    private static class GameActivity extends Activity {
        protected Engine createEngine() {
            return Engine.current();
        }
    }

    /** Whether the game thread waits; the subclass keeps the flag. */
    protected abstract boolean isPaused();

    public void init() {
        root = new Root();
        // the page's archive of art, as the page would name it
        AppletHost.create(root, this).load(PooledText.of("art.zip"), true);
        ticker = new Ticker();
        ticker.attach(root, Ticker.TYPE);
        new Renderer(this).attach(root, Renderer.KEY);
        new RendererManager(this).attach(root, RendererManager.serviceKey);
        Activity activity = new GameActivity();
        activity.attach(root, Activity.TYPE);
        activity.setSession(startSession());
        // resources are named from the document base itself, as the host keeps them
        activity.setLoadRef(PooledText.of(""));
        activity.setForeground(true, 0);
        Class[] events = {TickEvent.class, DrawEvent.class, KeyPressInput.class, KeyReleaseInput.class,
                MousePressInput.class, MouseReleaseInput.class, MouseMoveInput.class, MouseWheelEvent.class};
        for (Class type : events) {
            activity.subscribe(type);
        }
    }

    /** A part of the game screen: its scene's config, kept under the key. */
    private static PanelConfig part(String key, app.cache.data.Source config) {
        PanelConfig part = PanelConfig.obtain();
        part.key = PooledText.of(key);
        part.source = config;
        return part;
    }

    /** The session that the program starts from: a frame with the configs of the page loader, a page scene and the game screen. */
    private static Session startSession() {
        LoaderConfig loader = LoaderConfig.obtain();
        loader.source = AppBase::page;
        app.cache.data.Frame frame = app.cache.data.Frame.obtain();
        frame.content.add(loader);
        frame.content.add(Context.obtain());
        ScreenConfig screen = ScreenConfig.obtain();
        screen.viewConfig = part("view", AppBase::viewSettings);
        screen.panelConfig = part("panel", AppBase::pages);
        screen.overlayConfig = part("overlay", ScreenHook::obtain);
        frame.content.add(screen);
        Session session = Session.obtain();
        SceneSource document = SceneSource.obtain();
        document.backEnabled = document.frontEnabled = true;
        // the request node that shows the back layer in the window
        document.nodeName = PooledText.of("back");
        document.layout = TextSource.obtain();
        SceneConfig shown = SceneConfig.obtain();
        shown.sharedLayer = true;
        shown.cellWidth = shown.cellHeight = 16;
        document.configs = ObjectMap.obtain();
        document.configs.put(PooledText.of(""), shown);
        frame.document = document;
        session.source = frame;
        return session;
    }

    /** The page's data: its link, the page beside the game's that the tool page's confirm opens. */
    private static PageData page() {
        PageData page = PageData.obtain();
        page.pendingSource = PooledText.of("index.html");
        return page;
    }

    /** The game screen's pages: a stack of three, the tool page and the sidebar page, made anew for each showing. */
    private static SpriteNode pages() {
        SpriteNode pages = SpriteNode.obtain();
        pages.stackSize = 3;
        pages.slot07 = PoolRef.of(AppBase::toolPage);
        pages.slot24 = PoolRef.of(AppBase::sidebar);
        pages.slot25 = PoolRef.of(AppBase::sidebar);
        return pages;
    }

    /** The sidebar page: it fades in for 300 ms while the card waits for the board, and leaves when it is hidden. */
    private static SliderWidget sidebar() {
        SliderWidget sidebar = SliderWidget.obtainSlider();
        sidebar.key = PooledText.of("sidebar");
        sidebar.rowCount = 300;
        sidebar.dirtyFlag = true;
        return sidebar;
    }

    /**
     * The tool page: one option, the card "0", and the button that confirms it, also with the Enter key, and its
     * overlay above them.
     */
    private static ShapeWidget toolPage() {
        ShapeWidget tool = ShapeWidget.obtainShape();
        tool.key = PooledText.of("tool");
        tool.headerChild = PooledText.of("0");
        tool.iconChild = toolButton(260, 200, null);
        tool.hintChild = toolButton(340, 200, "");
        tool.centerChild = PooledNode.of(art(null, 300, 140, 40, 40));
        return tool;
    }

    /**
     * A button of the tool page: a 40x40 area from the point (a size alone would be centred on it), its hotkeys, and
     * the placeholder in each of its states.
     */
    private static PooledNode toolButton(int x, int y, String hotkeys) {
        FlashEffect button = FlashEffect.obtain();
        BoundsLayer area = BoundsLayer.obtain();
        area.fillShape = Vector2Expr.obtain();
        area.fillShape.value.set(40, 40);
        area.strokeShape = Vector2Expr.obtain();
        area.strokeShape.value.set(x, y);
        button.hitArea = area;
        button.hotkeys = hotkeys == null ? null : PooledText.of(hotkeys);
        button.flashSprite = PoolRef.of(art(null, x, y, 40, 40));
        button.idleImage = PooledText.of(ART);
        button.focusImage = PooledText.of(ART);
        button.hoverImage = PooledText.of(ART);
        button.pressedImage = PooledText.of(ART);
        return PooledNode.of(button);
    }

    /** The record of a component in front that shows the placeholder at the place, of the size. */
    private static Config art(String name, int x, int y, int width, int height) {
        Config art = Config.obtain();
        art.setName(name == null ? null : PooledText.of(name));
        art.source = PooledText.of(ART);
        art.front = true;
        art.x = x;
        art.y = y;
        art.width = width;
        art.height = height;
        return art;
    }

    /**
     * The game screen's view: a board of the window with two targets of one code and index (a hint's plan takes both),
     * one lane across it, the card's page, a panel of a blink and a talk button that take input, the hint scheduler
     * with the request that a hit arms, and the pacing engine.
     */
    private static SettingsConfig viewSettings() {
        SettingsConfig view = SettingsConfig.obtain();
        view.board = Rect.obtain();
        view.board.set(0, 0, 640, 480);
        view.targets = PooledList.obtain();
        for (int i = 0; i < 2; i++) {
            PooledHolder target = PooledHolder.obtain();
            target.ready = true;
            target.state.code = 'p';
            target.state.index = 0;
            target.area.set(200 + i * 200, 300, 240 + i * 200, 340);
            view.targets.add(target);
        }
        LaneSpec lane = LaneSpec.obtain();
        lane.y = 100;
        lane.moves = PooledText.of("4444444444");
        lane.limit = 50;
        lane.step = FixedPoint.fromDouble(0.5);
        lane.cap = FixedPoint.fromInt(1);
        view.lanes = PooledList.obtain();
        view.lanes.add(lane);
        view.pages = PooledList.obtain();
        view.pages.add(PooledText.of("0"));
        view.panel = LayoutState.obtain();
        view.panel.anchor = panelButton("blink", 560, 420);
        view.panel.left = panelButton("talk", 600, 420);
        view.blinkButton = view.talkButton = view.input = true;
        view.hints = hints();
        view.pacing = StyleState.obtain();
        view.limit = 2;
        view.pageSize = 1;
        return view;
    }

    /** A button of the panel: a 30x30 hit area from the point, and its visual, the placeholder in each state. */
    private static PoolHandle panelButton(String name, int left, int top) {
        ButtonConfig button = ButtonConfig.obtain();
        button.hitArea = Rect.obtain();
        button.hitArea.set(left, top, left + 30, top + 30);
        button.visual = art(name, left, top, 30, 30);
        button.idleImage = PooledText.of(ART);
        button.hoverImage = PooledText.of(ART);
        button.pressedImage = PooledText.of(ART);
        button.latchedImage = PooledText.of(ART);
        return PoolHandle.of(button);
    }

    /**
     * The hint scheduler's settings: a hit arms the request "hit", which shows the hint page after a second, a
     * new one at each showing.
     */
    private static GameState hints() {
        CellData hit = CellData.obtain();
        hit.baseLevel = 1000;
        hit.hintPage = PoolHandle.of(AppBase::hint);
        Snapshot requests = Snapshot.obtain();
        requests.cells = ObjectMap.obtain();
        requests.cells.put(PooledText.of("hit"), hit);
        Node root = new Node() {
            public void recycle() {
            }
        };
        root.source = requests;
        GameState hints = GameState.obtain();
        hints.nodes = ObjectMap.obtain();
        hints.nodes.put(PooledText.of(""), root);
        hints.primaryKeys = PooledText.of("hit");
        return hints;
    }

    /** The hint page, with the placeholder as its image; it fades out over a second when it is stopped. */
    private static ProxyBinding hint() {
        ImageWidget page = ImageWidget.obtainImage();
        page.key = PooledText.of("hint");
        page.selectedIndex = 1000;
        page.sliderChild = PooledNode.of(art(null, 0, 0, 40, 40));
        ItemSource image = ItemSource.obtain();
        image.setName(PooledText.of(ART));
        ProxyBinding hint = ProxyBinding.obtainBinding();
        hint.target = PoolRef.of(page);
        hint.firstImage = PoolRef.of(image);
        return hint;
    }

    public void start() {
        if (thread == null) {
            root.start();
            thread = new Thread(this, getClass().getName());
            thread.start();
        }
    }

    public void destroy() {
        Thread running = thread;
        thread = null;
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException ignored) {
            }
        }
        root.destroy();
    }

    /** The game thread: each turn ticks, hands input on and draws (the activity shows the frame), then sleeps. */
    public void run() {
        TickEvent tick = new TickEvent();
        DrawEvent draw = new DrawEvent();
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            if (!isPaused()) {
                tick.elapsed = now - last;
                root.dispatch(tick);
                root.turn();
                root.dispatch(draw);
            }
            last = now;
            try {
                Thread.sleep(ticker.getInterval());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void addListener(EventListener listener) {
        if (listener instanceof KeyListener) {
            addKeyListener((KeyListener) listener);
        }
        if (listener instanceof MouseListener) {
            addMouseListener((MouseListener) listener);
        }
        if (listener instanceof MouseMotionListener) {
            addMouseMotionListener((MouseMotionListener) listener);
        }
        if (listener instanceof MouseWheelListener) {
            addMouseWheelListener((MouseWheelListener) listener);
        }
        setFocusable(true);
        requestFocus();
    }

    public void removeListener(EventListener listener) {
        if (listener instanceof KeyListener) {
            removeKeyListener((KeyListener) listener);
        }
        if (listener instanceof MouseListener) {
            removeMouseListener((MouseListener) listener);
        }
        if (listener instanceof MouseMotionListener) {
            removeMouseMotionListener((MouseMotionListener) listener);
        }
        if (listener instanceof MouseWheelListener) {
            removeMouseWheelListener((MouseWheelListener) listener);
        }
    }

    public Component getComponent() {
        return this;
    }

    public HostContext getState() {
        return this;
    }

    public URL getUrl() {
        return getDocumentBase();
    }

    /** The local folder of the document base, for files that are read from it; null for a remote page. */
    public PooledText getPath(int index) {
        URL base = getDocumentBase();
        if (base == null || !"file".equals(base.getProtocol())) {
            return null;
        }
        return PooledText.of(new File(base.getPath()).getPath() + File.separator);
    }

    /** Input is handed on while the program runs. */
    public boolean isReady() {
        return false;
    }

    public void showDocument(URL url, PooledText target) {
        getAppletContext().showDocument(url, target.toString());
    }

    /**
     * Stands in for the browser that hosts the applet: its page is the URL or folder given as the first
     * argument, else the working folder; it shows the applet in a window and stops and destroys it when the
     * window closes.
     */
    public static void show(AppBase applet, String[] args) throws Exception {
        String where = args.length > 0 ? args[0] : ".";
        URL base = where.contains(":/") ? new URL(where) : new File(where).getAbsoluteFile().toURI().toURL();
        Frame frame = new Frame(applet.getClass().getName());
        applet.setStub(new BrowserStub(base, frame));
        frame.add(applet);
        frame.setSize(640, 480);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
    }

    /** The page that the browser stand-in gives the applet. */
    private static class BrowserStub implements AppletStub, AppletContext {
        private final URL base;
        private final HashMap<String, InputStream> streams = new HashMap<String, InputStream>();
        private final Frame frame;

        BrowserStub(URL base, Frame frame) {
            this.base = base;
            this.frame = frame;
        }

        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return base;
        }

        public URL getCodeBase() {
            return base;
        }

        public String getParameter(String name) {
            return null;
        }

        public AppletContext getAppletContext() {
            return this;
        }

        public void appletResize(int width, int height) {
        }

        public AudioClip getAudioClip(URL url) {
            return Applet.newAudioClip(url);
        }

        public Image getImage(URL url) {
            return Toolkit.getDefaultToolkit().getImage(url);
        }

        public Applet getApplet(String name) {
            return null;
        }

        public Enumeration<Applet> getApplets() {
            return Collections.emptyEnumeration();
        }

        public void showDocument(URL url) {
            showDocument(url, "_self");
        }

        /** Opens the page in the desktop's browser, where there is one; else prints its address. */
        public void showDocument(URL url, String target) {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(url.toURI());
                    return;
                }
            } catch (Exception ignored) {
            }
            System.out.println(url);
        }

        /** The window's title is the page's status line, or the applet's name while the line is empty. */
        public void showStatus(String status) {
            frame.setTitle(status.isEmpty() ? frame.getComponent(0).getClass().getName() : status);
        }

        public void setStream(String key, InputStream stream) {
            streams.put(key, stream);
        }

        public InputStream getStream(String key) {
            return streams.get(key);
        }

        public Iterator<String> getStreamKeys() {
            return streams.keySet().iterator();
        }
    }
}
