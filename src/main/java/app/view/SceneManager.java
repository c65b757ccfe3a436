package app.view;

import java.util.ArrayList;

import app.view.base.ResourceView;
import core.view.CommandListener;
import core.view.KeyReleaseListener;
import core.view.MotionListener;
import engine.scene.ScrollListener;
import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.system.applet.MouseInput;
import neat.system.applet.MouseMoveInput;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;
import neat.system.applet.MouseWheelEvent;
import neat.system.applet.PointerInput;
import neat.system.input.InputBase;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * Makes scenes from their configs and keeps them under their configs' names; steps, draws, pauses and resumes
 * them, hands input to them, and tells its listeners when a scene joins, is shown and leaves.
 * The configs of a frame's content are queued, and their scenes join at the next update.
 */
public class SceneManager implements Poolable {

    private static final ObjectPool pool = new ObjectPool(SceneManager.class);

    private PooledList scenes;

    private final ArrayList<ResourceView> pending = new ArrayList<ResourceView>();

    private final ArrayList<SceneAware> listeners = new ArrayList<SceneAware>();

    private boolean paused;

    public static SceneManager create() {
        return (SceneManager) pool.acquire();
    }

    public void release() {
        pool.release(this);
    }

    public void addListener(SceneAware listener) {
        listeners.add(listener);
    }

    public void removeListener(SceneAware listener) {
        listeners.remove(listener);
    }

    /** Queues the configs of the content; their scenes join at the next update. */
    public void load(PooledList content) {
        PooledIterator configs = content.iterator();
        while (configs.hasNext()) {
            pending.add((ResourceView) configs.next());
        }
        configs.release();
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }

    public Attachable attach(ResourceView config) {
        return attachWithOwner(config, null);
    }

    /** Makes the config's scene; the owner takes it before it starts, then the listeners are told. */
    public Attachable attachWithOwner(ResourceView config, SceneAware owner) {
        Attachable scene = config.createDrawable();
        scene.bindHandle(config);
        scene.setKey(config.getName());
        if (owner != null) {
            owner.attachChild(scene);
        }
        config.onStart();
        insert(scene, owner);
        return scene;
    }

    public void add(Attachable scene) {
        insert(scene, null);
    }

    private void insert(Attachable scene, SceneAware told) {
        scenes.add(scene);
        for (SceneAware listener : new ArrayList<SceneAware>(listeners)) {
            if (listener != told) {
                listener.attachChild(scene);
            }
        }
        scene.onCreate();
        scene.onLoad();
        if (!paused) {
            show(scene);
        }
    }

    private void show(Attachable scene) {
        for (SceneAware listener : new ArrayList<SceneAware>(listeners)) {
            listener.activateRenderer(scene);
        }
        if (scene instanceof Lifecycle) {
            ((Lifecycle) scene).onShow();
        }
    }

    /** Takes the scene out: the listeners are told, its config stops and it goes back to its pool. */
    public void remove(Attachable scene) {
        if (!scenes.remove(scene)) {
            return;
        }
        for (SceneAware listener : new ArrayList<SceneAware>(listeners)) {
            listener.clearSlot(scene);
        }
        scene.onDestroy();
        if (scene.getHandle() != null) {
            scene.getHandle().onStop();
        }
        scene.release();
    }

    /** Takes out the scenes that joined; queued configs stay. */
    public void clear() {
        PooledIterator all = scenes.iterator();
        while (all.hasNext()) {
            remove((Attachable) all.next());
        }
        all.release();
    }

    public boolean contains(PooledText key) {
        return get(key) != null;
    }

    public Attachable get(PooledText key) {
        for (int i = 0; i < scenes.size(); i++) {
            Attachable scene = (Attachable) scenes.get(i);
            if (key.equals(scene.getKey())) {
                return scene;
            }
        }
        return null;
    }

    /** The keys of the scenes. */
    public PooledIterator keys() {
        PooledList keys = PooledList.obtain();
        for (int i = 0; i < scenes.size(); i++) {
            PooledText key = ((Attachable) scenes.get(i)).getKey();
            if (key != null) {
                keys.add(key);
            }
        }
        PooledIterator result = keys.iterator();
        keys.release();
        return result;
    }

    /** The scenes. */
    public PooledIterator iterator() {
        return scenes.iterator();
    }

    /** Lets the queued configs' scenes join, then steps each scene. */
    public void update(int delta) {
        while (!pending.isEmpty()) {
            attach(pending.remove(0));
        }
        PooledIterator all = scenes.iterator();
        while (all.hasNext()) {
            Object scene = all.next();
            if (scene instanceof Lifecycle) {
                ((Lifecycle) scene).onTick(delta);
            }
            if (scene instanceof ScrollListener) {
                ((ScrollListener) scene).onScroll(delta);
            }
        }
        all.release();
        all = scenes.iterator();
        while (all.hasNext()) {
            Object scene = all.next();
            if (scene instanceof Lifecycle) {
                ((Lifecycle) scene).onStop(delta);
            }
        }
        all.release();
    }

    /** The draw pass: each scene draws, then learns that its frame was drawn. */
    public void draw() {
        PooledIterator all = scenes.iterator();
        while (all.hasNext()) {
            Object scene = all.next();
            if (scene instanceof Lifecycle) {
                ((Lifecycle) scene).onUpdate();
                ((Lifecycle) scene).onPause();
            }
        }
        all.release();
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        PooledIterator all = scenes.iterator();
        while (all.hasNext()) {
            Object scene = all.next();
            if (scene instanceof Lifecycle) {
                ((Lifecycle) scene).onResume();
            }
        }
        all.release();
    }

    /** Hands the event to the scenes, the last that joined first, until one takes it.
     * The mouse goes to the scenes it drives, and keys to the scenes that take them as commands before the others. */
    public void dispatch(InputBase event) {
        for (int i = scenes.size() - 1; i >= 0; i--) {
            Object scene = scenes.get(i);
            if (event instanceof PointerInput && !(event instanceof MouseWheelEvent) && scene instanceof MotionListener) {
                if (motion((MotionListener) scene, (PointerInput) event)) {
                    return;
                }
            } else if (event instanceof KeyPressInput && scene instanceof CommandListener) {
                if (((CommandListener) scene).handleCommand((KeyPressInput) event)) {
                    return;
                }
            } else if (event instanceof KeyReleaseInput && scene instanceof KeyReleaseListener) {
                if (((KeyReleaseListener) scene).handleKeyRelease((KeyReleaseInput) event)) {
                    return;
                }
            } else if (event instanceof KeyPressInput && scene instanceof Lifecycle) {
                if (((Lifecycle) scene).onKeyEvent((KeyPressInput) event)) {
                    return;
                }
            } else if (event instanceof KeyReleaseInput && scene instanceof Lifecycle) {
                if (((Lifecycle) scene).onKeyRelease((KeyReleaseInput) event)) {
                    return;
                }
            }
        }
    }

    /** Hands a button press or release, a move or a drag to the scene; true when it took it. */
    private static boolean motion(MotionListener scene, PointerInput event) {
        if (event instanceof MousePressInput) {
            return scene.handlePress((MousePressInput) event);
        } else if (event instanceof MouseReleaseInput) {
            return scene.handleRelease((MouseReleaseInput) event);
        } else if (event instanceof MouseMoveInput) {
            return scene.handleMove((MouseMoveInput) event);
        }
        return scene.handleDrag((MouseInput) event);
    }

    public void reset() {
        scenes = PooledList.obtain();
        paused = false;
    }

    public void dispose() {
        clear();
        scenes.release();
        scenes = null;
        pending.clear();
        listeners.clear();
    }
}
