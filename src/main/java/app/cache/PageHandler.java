package app.cache;

import app.cache.data.Config;

/**
 * The scene of a page that the loader made: it takes the effect config the page is shown with.
 */
public interface PageHandler {

    public void applyConfig(Config config);
}
