package app.ui.settings;

import app.cache.data.PageConfig;
import app.ui.ScreenView;
import app.view.Attachable;
import neat.system.ObjectPool;

/**
 * The config of the game screen's view.
 */
public class SettingsConfig extends PageConfig {

    private static final ObjectPool pool = new ObjectPool(SettingsConfig.class);

    public static SettingsConfig obtain() {
        return (SettingsConfig) pool.acquire();
    }

    public void recycle() {
        pool.release(this);
    }

    public Attachable createDrawable() {
        return ScreenView.obtain();
    }
}
