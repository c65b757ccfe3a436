package app.ui.settings;

import app.cache.data.PageConfig;
import app.cache.settings.GameState;
import app.cache.settings.LayoutState;
import app.ui.ScreenView;
import app.view.Attachable;
import neat.system.ObjectPool;

/**
 * The config of the game screen's view.
 */
public class SettingsConfig extends PageConfig {

    private static final ObjectPool pool = new ObjectPool(SettingsConfig.class);

    /** The hint scheduler's settings and the panel's layout, or null. */
    public GameState hints;

    public LayoutState panel;

    public static SettingsConfig obtain() {
        return (SettingsConfig) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public void clear() {
        super.clear();
        hints = null;
        panel = null;
    }

    public Attachable createDrawable() {
        return ScreenView.obtain();
    }
}
