/*
 * Base for pooled controllers that keep an owner, a host, a holder, a layer and a copy of a config
 * image. Subclasses call configure to read the layer and image, and dispose releases the image
 * copy and drops every reference. The remaining protected methods are hooks with no-op, true or
 * false defaults for subclasses to override.
 */
package app.ui;

import app.ui.config.ControllerConfig;
import neat.system.Poolable;
import neat.util.PooledText;

/**
 * Base for pooled controllers configured from a {@link ControllerConfig}.
 */
public abstract class BaseController implements Poolable {

    /* Entity / pooling */

    protected Attachable owner = null;

    protected GameCore host = null;

    /**
     * Holder whose {@code controller} reference is cleared on dispose.
     */
    protected PooledHolder holder = null;

    protected int layer;

    protected PooledText image = null;

    /* Config */

    private void readConfig(ControllerConfig config) {
        layer = config.layer;
        if (config.image != null) {
            image = config.image.copy();
        }
    }
    /**
     * Releases only the image copy this controller made in readConfig; owner and host are just
     * dropped.
     */
    private void clearReferences() {
        if (image != null) {
            image.release();
            image = null;
        }
        if (holder != null) {
            // Clears the holder's back reference so the holder no longer points at this instance
            // once the pool hands it out again.
            holder.controller = null;
            holder = null;
        }
        host = null;
        owner = null;
    }
    /**
     * Reads the layer and image from the config.
     */
    protected void configure(ControllerConfig config) {
        readConfig(config);
    }

    protected void sendEvent(UiEvent event) {
        // Needs owner to be set; after dispose it is null and this throws.
        owner.post(event);
    }

    protected void onStart() {
    }

    protected abstract void onEnabledChanged(boolean enabled);

    protected void onTick(int delta) {
    }

    protected boolean canActivate() {
        return true;
    }

    protected void onHide() {
    }

    protected boolean isBusy() {
        return false;
    }

    protected void onHoverChanged(boolean hovered) {
    }

    protected void onFocus() {
    }

    protected void onResize() {
    }

    protected boolean canHandle(int kind) {
        return true;
    }

    /* Lifecycle */

    public void init() {
    }

    public void dispose() {
        clearReferences();
    }

    public abstract void release();

}
