package app.game;

import app.cache.Engine;
import neat.system.ObjectPool;
import neat.system.applet.AppletHost;
import neat.system.graphics.ImageSprite;
import neat.system.graphics.renderer.RenderNode;
import neat.util.PathResolver;
import neat.util.PooledText;

/**
 * Plays the sounds named by widgets: the name is resolved under the engine's base path and the applet host's
 * sound of that address is played.
 */
public class SoundPlayer {

    private static final ObjectPool pool = new ObjectPool(SoundPlayer.class);

    private Engine engine;

    public static SoundPlayer obtain(Engine engine) {
        SoundPlayer player = (SoundPlayer) pool.obtain();
        player.engine = engine;
        return player;
    }

    public void release() {
        engine = null;
        pool.release(this);
    }

    public void play(PooledText name) {
        if (name == null || engine == null) {
            return;
        }
        PooledText path = PathResolver.resolve(name, engine.getBackgroundTexture());
        RenderNode node = ((AppletHost) engine.getService(AppletHost.hostClass)).getImage(path);
        path.release();
        if (node instanceof ImageSprite && ((ImageSprite) node).getAudioClip() != null) {
            ((ImageSprite) node).getAudioClip().play();
        }
    }
}
