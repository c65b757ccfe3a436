/*
 * A pooled engine that plays one Frame at a time. attachFrame loads the frame's content into the
 * scene manager, configures the ticker from the frame's clock settings and wraps any document in a
 * scene view. stepBy advances the scenes; flush draws the scenes, updates the view and flushes the
 * renderer's redraw. Activity calls these between lock and unlock. The engine keeps a PageLoader
 * primary slot and a Scene secondary slot, filled by activateRenderer, and instances come from and
 * return to a class-wide ObjectPool.
 */
package app.cache;

import app.cache.data.Frame;
import app.core.AbstractGame;
import app.gfx.RenderManager;
import app.gfx.SceneView;
import app.view.Attachable;
import app.view.SceneAware;
import app.view.Stoppable;

import neat.util.PooledIterator;
import neat.common.PackedValue;
import neat.util.PooledText;
import neat.system.ObjectPool;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.system.applet.MouseMoveInput;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;
import neat.system.applet.MouseWheelEvent;
import neat.system.timer.Ticker;

public class Engine extends AbstractGame implements SceneAware, Stoppable {

    /**
     * Shared pool behind current and release, created in the static block.
     */
    private static ObjectPool holder;

    /**
     * Frame now attached; owned here and released by detachFrame.
     */
    private Frame pending = null;

    /**
     * When limit is positive, stepBy advances in step-sized chunks up to limit; attachFrame sets
     * limit to -1.
     */
    private int limit, step;
    private PageLoader primary = null;
    private Scene secondary = null;
    /**
     * Obtained in initialize and recycled in dispose; acquire allocates from it.
     */
    private PackedValue buffers = null;

    private RenderManager binding = null;
    private SceneView view = null;

    private static Class classRef;
    private static String className;

    // unmask the XOR-encoded class name, then create the pool
    static {
        // Same walk as Activity.xorToString, with its own five keys chosen by index % 5.
        char[] chars = "".toCharArray();
        int index = 0, len = chars.length;
        boolean ready = len != 1;
        for ( ; ; ) {
            if (ready) {
                if (len <= index) {
                    className = new String(chars).intern();
                    break;
                }
                ready = false;
            }
            char key;
            switch (index % 5) {
                case 0: key = (char) 17;
                    break;
                case 1: key = 'Q';
                    break;
                case 2: key = '\'';
                    break;
                case 3: key = (char) 1;
                    break;
                default: key = (char) 127;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
            ready = true;
        }
        holder = new ObjectPool(Engine.class);
    }

    /**
     * Any earlier frame and view are released first, so at most one of each is held. The frame is
     * owned here from now on.
     */
    public void attachFrame(Frame frame) {
        detachFrame();
        pending = frame;
        getSceneManager().load(frame.content);
        ((Ticker) getService(Ticker.TYPE))
                .configure(frame.clockConfig);
        if (frame.document != null) {
            view = getBindingData();
            view.setDocument(frame.document);
            // the view takes the document over and gives it back to its pool
            frame.document = null;
            view.setActive(true);
            // the first pass draws the whole back layer
            view.addDirtyRect(view.getScreenRect());
        }
        // A limit of -1 makes stepBy pass the tick's delta straight through.
        limit = -1;
    }

    /**
     * With nothing attached, only clearScenes has any effect.
     */
    public void detachFrame() {
        clearScenes();
        if (view != null) {
            view.release();
            view = null;
        }
        if (pending != null) {
            pending.release();
            pending = null;
        }
    }

    /**
     * Needs an attached frame: it reads pending without a null check, and the start view fills the
     * matching slot.
     */
    public void runFrame() {
        clearScenes();
        if (pending.startView != null) {
            activateRenderer(pending.startView);
        }
    }

    /**
     * With limit 25 and step 10, the updates are 10, 10, then 10-(30-25)=5, for a total of 25.
     * delta is ignored in that branch.
     */
    public void stepBy(int delta) {
        if (limit > 0) {
            int count = 0;
            while (count < limit) {
                int chunk = step;
                count += chunk;
                if (count >= limit) {
                    chunk = chunk - (count - limit);
                }
                getSceneManager().update(chunk);
            }
        } else {
            getSceneManager().update(delta);
        }
    }

    /**
     * Order: scenes draw first, then the document view updates, then the renderer flushes its
     * redraw.
     */
    public void flush() {
        getSceneManager().draw();
        if (view != null) {
            view.update();
        }
        getRenderer().flushRedraw();
    }

    /**
     * Each forwardEvent overload hands the event to the scene manager unchanged.
     */
    public void forwardEvent(KeyPressInput e) {
        getSceneManager().dispatch(e);
    }

    public void forwardEvent(KeyReleaseInput e) {
        getSceneManager().dispatch(e);
    }

    public void forwardEvent(MouseMoveInput e) {
        getSceneManager().dispatch(e);
    }

    public void forwardEvent(MousePressInput e) {
        getSceneManager().dispatch(e);
    }

    public void forwardEvent(MouseReleaseInput e) {
        getSceneManager().dispatch(e);
    }

    public void forwardEvent(MouseWheelEvent e) {
        getSceneManager().dispatch(e);
    }


    /**
     * Looked up by Activity.TYPE; may be null, which the ref getters handle.
     */
    public Activity currentActivity() {
        return (Activity) getService(Activity.TYPE);
    }

    /**
     * Removes each PageCache child whose page count is level or more; other children stay. The
     * iterator goes back to its pool afterwards.
     */
    public void removeFromLevel(int level) {
        PooledIterator cursor = getSceneManager().iterator();
        while (cursor.hasNext()) {
            Attachable handle = (Attachable) cursor.next();
            if (handle instanceof PageCache && ((PageCache) handle).getPageCount() >= level) {
                removeChild(handle);
            }
        }
        cursor.release();
    }

    /**
     * Strictly above: level 2 removes page counts of 3 and up.
     */
    public void removeAboveLevel(int level) {
        removeFromLevel(level + 1);
    }

    /**
     * Keeps the given layer and shallower ones, and removes deeper ones.
     */
    public void dropLayer(PageCache layer) {
        removeAboveLevel(layer.getPageCount());
    }

    public PageLoader getPrimary() {
        return primary;
    }

    public Scene getSecondary() {
        return secondary;
    }

    /**
     * The secondary is also removed as a child, while the primary is only forgotten.
     */
    private void clearSlots() {
        if (secondary != null) {
            removeChild(secondary);
            secondary = null;
        }
        primary = null;
    }

    /**
     * Chosen by type; a handle of any other type is ignored, and the other slot keeps its value.
     */
    public void activateRenderer(Attachable handle) {
        if (handle instanceof PageLoader) {
            primary = (PageLoader) handle;
        } else if (handle instanceof Scene) {
            secondary = (Scene) handle;
        }
    }

    /**
     * Compares by identity and clears only the slot that holds this exact object.
     */
    public void clearSlot(Attachable obj) {
        if (obj == primary) {
            primary = null;
        } else if (obj == secondary) {
            secondary = null;
        }
    }

    /**
     * Returns the activity's held ref as is, with no acquire.
     */
    public PooledText getFirstRef() {
        Activity activity = currentActivity();
        if (activity == null) return null;
        return activity.getFirstRef();
    }

    public PooledText getSecondRef() {
        Activity activity = currentActivity();
        if (activity == null) return null;
        return activity.getSecondRef();
    }


    /**
     * Works only between initialize and dispose, while buffers exists.
     */
    public int acquire(int size) {
        return buffers.allocate(size);
    }

    public PackedValue getBuffers() {
        return buffers;
    }

    /**
     * Makes a new SceneView on each call; the one kept in view is released by detachFrame.
     */
    public SceneView getBindingData() {
        return binding.createCommand();
    }

    /** The scene view of the frame's document, or null. */
    public SceneView getView() {
        return view;
    }

    protected final RenderManager getBinding() {
        return binding;
    }

    public void exit() {
        super.exit();
    }

    /**
     * Only PageCache children get this engine as owner, which lets Scene.accepts reach the primary
     * slot.
     */
    public void attachChild(Attachable obj) {
        if (obj instanceof PageCache) {
            ((PageCache) obj).setOwner(this);
        }
    }

    /** One turn of the engine: its scenes step by the ticker's interval and draw. */
    public void runLoop() {
        // The ticker interval is cut to int, and flush follows each step.
        stepBy((int) ((Ticker) getService(Ticker.TYPE)).getInterval());
        flush();
    }

    public static Engine current() {
        return (Engine) holder.acquire();
    }

    public void release() {
        holder.release(this);
    }

    /**
     * Buffers are ready before super.initialize, and the listener and render manager are set up
     * after it.
     */
    public void initialize() {
        buffers = PackedValue.obtain();
        super.initialize();
        getSceneManager().addListener(this);
        binding = RenderManager.obtain(this);
    }

    /**
     * The slots and frame (with its view) are cleared before the render manager is recycled;
     * buffers go last, after super.dispose.
     */
    public void dispose() {
        clearSlots();
        detachFrame();
        getSceneManager().removeListener(this);
        binding.recycle();
        binding = null;
        super.dispose();
        buffers.recycle();
        buffers = null;
    }

    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
