/*
 * Contract for a provider of loaded resources: it resolves paths, hands out images, shadows, raw
 * data and cache entries, and lets HostClient listeners subscribe.
 */
package neat.system.applet;

import neat.util.PooledText;
import neat.system.graphics.renderer.AnimShadow;
import neat.system.graphics.renderer.RenderNode;

public interface ResourceSource {

    public void addListener(HostClient resourceListener);

    public void removeListener(HostClient resourceListener);

    public void removeNode(Object node);

    public PooledText resolvePath(PooledText path);

    public RenderNode loadImage(PooledText path, int max);

    /**
     * CacheEntry.resolveImage calls this with a shadow's width and height as the two int arguments
     * and keeps any non-null result.
     */
    public RenderNode loadImageFromData(DataChunk blob, int offset, int length);

    public AnimShadow loadShadow(PooledText tag, int alphaAnim, int normalAnim);

    public CacheEntry loadEntry(PooledText path);

    public RenderNode getImage(PooledText path);

    public DataChunk getData(PooledText path);

}
