package neat.system.graphics.renderer;

import java.applet.AudioClip;

import neat.system.ObjectPool;
import neat.system.Poolable;
import neat.system.applet.AppletHost;
import neat.system.graphics.ImageSprite;
import neat.util.PooledText;
import neat.util.TextBuilder;

/**
 * One voice of a sprite's sound: it plays its source's sound, which its opacity mutes at zero.
 */
public class Clip implements Poolable {

    private static final ObjectPool pool = new ObjectPool(Clip.class);

    private AudioClip sound;

    private float alpha;

    static Clip obtain() {
        return (Clip) pool.acquire();
    }

    void recycle() {
        pool.release(this);
    }

    /** Loads the source's sound from the host, under the base path; the last clip marks the source ready. */
    public void load(AppletHost host, ClipSource source, PooledText base, boolean last) {
        TextBuilder path = TextBuilder.obtain();
        if (base != null) {
            path.append(base);
        }
        path.append(source.name);
        RenderNode node = host.getImage(path.build());
        if (node instanceof ImageSprite) {
            sound = ((ImageSprite) node).getAudioClip();
        }
        if (last) {
            source.ready = true;
        }
    }

    public void play() {
        if (sound != null && alpha > 0.0f) {
            sound.play();
        }
    }

    public void stop() {
        if (sound != null) {
            sound.stop();
        }
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void reset() {
        alpha = 1.0f;
    }

    public void dispose() {
        sound = null;
    }
}
