package app.cache.data;

import app.view.base.ResourceView;

/**
 * The config of a page scene: the level of pages it stands on.
 */
public abstract class PageConfig extends ResourceView {

    public int pageCount;

    public void resetState() {
        pageCount = 0;
    }
}
