package app;

import app.cache.Engine;
import app.cache.PageCache;
import app.view.base.ResourceView;
import neat.util.PooledIterator;
import neat.util.PooledText;

/**
 * The base of a screen component that is a scene of the engine: it is set up from its config when it joins,
 * resumes once it has its engine, and finds the other scenes it works with (the screen, the command layer) among
 * the engine's scenes.
 */
public abstract class SceneComponent extends PageCache {

    public ResourceView getConfig() {
        return getHandle();
    }

    public Engine getHost() {
        return owner;
    }

    protected void bindHandle(ResourceView config) {
        super.bindHandle(config);
        onSetup(config);
    }

    protected void onSetup(ResourceView config) {
    }

    public void onCreate() {
        super.onCreate();
        onResume();
    }

    public void onResume() {
    }

    public Layer getLayer() {
        return (Layer) findScene(Layer.class);
    }

    /** The first of the engine's scenes that is of the type, or null. */
    protected Object findScene(Class type) {
        Object found = null;
        PooledIterator keys = owner.getSceneKeys();
        while (found == null && keys.hasNext()) {
            Object scene = owner.getSceneByKey((PooledText) keys.next());
            if (type.isInstance(scene)) {
                found = scene;
            }
        }
        keys.release();
        return found;
    }
}
