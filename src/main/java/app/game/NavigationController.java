/*
 * Keeps the views of one scene component and decides which of them are stacked, shown and given
 * input. Every view is registered by its text key in a list and a map by createPage. A fixed
 * number of stack slots hold the keys of FadeTransition pages by depth, and one more key marks a
 * single overlay kept outside the stack. Page kinds are created from handles held by the
 * SpriteNode config, and the show methods reuse a page of the wanted class when one is already
 * stacked. Input from the mouse and key listeners is routed through the registered views, and
 * scroll ticks process queued removals and update the views. onSetup must run first to load the
 * config, build the registry and then the stack, and onDestroy tears them down in the reverse
 * order.
 */
package app.game;

import app.SceneComponent;
import app.Layer;
import app.scene.actor.AbstractWidget;
import app.scene.actor.PooledWidget;
import app.scene.actor.ProxyRef;
import app.scene.actor.SpriteNode;
import app.ui.ScreenView;
import app.ui.settings.SettingsConfig;
import app.cache.Engine;
import core.view.CommandListener;
import core.view.KeyReleaseListener;
import app.view.Lifecycle;
import core.view.MotionListener;
import neat.system.Poolable;
import engine.scene.ScrollListener;
import app.view.base.ResourceView;

import neat.system.ObjectPool;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.system.applet.MouseInput;
import neat.system.applet.MouseMoveInput;
import neat.util.PooledIterator;
import neat.util.ObjectMap;
import neat.util.PooledList;
import neat.util.PooledText;
import neat.util.TextBuilder;
import neat.core.pool.PoolRef;
import neat.core.pool.PooledObject;

public class NavigationController extends SceneComponent
        implements Lifecycle, Poolable, KeyReleaseListener, MotionListener, ScrollListener, CommandListener {

    private static final PooledText rootKey;
    /**
     * Controllers are obtained from and recycled into this pool through getInstance and release,
     * so an instance can be reused after onDestroy and its state must be rebuilt by onSetup.
     */
    private static ObjectPool sharedPool;

    /**
     * Holds a key that forgetView compares with a forgotten view's key; when they match, the key
     * is released and the field is cleared.
     */
    private PooledText pageKey;
    /**
     * Copy of the key of the current overlay view, which popView creates outside the page stack;
     * it is dropped when the overlay is dismissed or when its key no longer maps to a registered
     * view.
     */
    private PooledText overlayKey;
    /**
     * Slot i holds a key owned by this list for the page at depth i, or null when the slot is
     * free; its size is stackSize and lookups go through viewMap.
     */
    private PooledList pageStack;
    /**
     * Number of stack slots, copied from the config by initStack; every stack loop runs from
     * stackSize - 1 down to 0 or from 0 up to stackSize - 1.
     */
    private int stackSize;
    /**
     * Offset of a page in slot 0; each higher slot is shifted by pageSpacing, as computed in
     * pushPage.
     */
    private int viewWidth;
    private int pageSpacing;
    /**
     * Changed only through setActive, which notifies views on a real change, or reset to false by
     * onResume without notifying them.
     */
    private boolean active;
    /**
     * Widget data from the config slot01, passed to every new view in createPage as its default
     * and released by releaseViews.
     */
    private PooledWidget defaultConfig;
    /**
     * Registration order here sets routing order for input, ties in updateTopPage and which
     * focused view findActiveView returns first.
     */
    private PooledList viewList;
    /**
     * Maps a copy of each view's key to the view; createPage rejects a second view with a key that
     * is already present.
     */
    private ObjectMap viewMap;
    /**
     * Keys queued by markRemoved and discardView; processRemovals closes the views they still map
     * to on the next scroll tick.
     */
    private PooledList removedKeys;
    /**
     * Owned copy of the config's pendingKey, used by dispatchPendingKey when it is given no key of
     * its own.
     */
    private PooledText pendingKey;

    // classes resolved by name on first use
    private static Class pooledClass;
    private static Class menuClass;
    private static Class panelClass;
    private static Class noticeClass;
    private static Class spinnerClass;
    private static Class effectClass;
    private static Class bannerClass;
    private static Class drawerClass;

    private static String[] strings = { decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")), decodeString(encodeChars("")),
            decodeString(encodeChars("")), decodeString(encodeChars("")) };

    static {
        rootKey = PooledText.of(decodeString(encodeChars("")));
        sharedPool = new ObjectPool(NavigationController.class);
    }

    /**
     * Drops the current stack and builds a new one from the config, so stackSize, viewWidth and
     * pageSpacing reflect the SpriteNode that is currently set.
     */
    private void reinitialize() {
        this.releaseStack();
        this.initStack();
    }

    /**
     * Pages are popped before the key fields are released, since popping closes pages while their
     * views are still registered.
     */
    private void releaseStack() {
        this.disposeStack();
        if (this.pageKey != null) {
            this.pageKey.release();
            this.pageKey = null;
        }
        if (this.overlayKey != null) {
            this.overlayKey.release();
            this.overlayKey = null;
        }
    }

    /**
     * Forgets a view that is about to be unregistered: clears whichever of the page or overlay key
     * refers to it and frees its stack slot, so no held key outlives its view.
     */
    private void forgetView(NavigationViewBase view) {
        PooledText k;

        if (view == null)
            return;

        k = view.getKey();
        if (this.pageKey != null && k.equals(this.pageKey)) {
            this.pageKey.release();
            this.pageKey = null;
        }

        if (this.overlayKey != null && k.equals(this.overlayKey)) {
            this.overlayKey.release();
            this.overlayKey = null;
        }

        this.dropFromStack(view);
    }

    /**
     * disposeStack runs first so a repeated call releases the previous list instead of losing it;
     * the config must be a SpriteNode or the cast fails.
     */
    private void initStack() {
        SpriteNode spriteNode;

        this.disposeStack();

        spriteNode = (SpriteNode) this.getConfig();
        this.stackSize = spriteNode.stackSize;
        this.viewWidth = spriteNode.viewWidth;
        this.pageSpacing = spriteNode.pageSpacing;

        this.pageStack = PooledList.obtain();
        // Every slot starts unset; pushPage and the lookups treat a null slot as free.
        this.pageStack.setSize(this.stackSize);
    }

    /**
     * Pops every page, closing its view, before clearing and releasing the list, and leaves
     * pageStack null so that later push and lookup calls return early.
     */
    private void disposeStack() {
        this.clearPages();
        if (this.pageStack != null) {
            this.pageStack.clear();
            this.pageStack.release();
            this.pageStack = null;
        }
    }

    /**
     * A negative start is raised to 0 in popPagesFrom, so this closes every stacked page.
     */
    public void clearPages() {
        this.popPagesFrom(-1);
    }

    /**
     * Closes the pages in slots start and above, going from the top slot down, and frees those
     * slots; slots below start are kept.
     */
    public void popPagesFrom(int start) {
        int first;

        if (this.pageStack != null) {
            first = start >= 0 ? start : 0;
            int index = this.stackSize - 1;
            while (index >= first) {
                PooledText key = (PooledText) this.pageStack.get(index);
                if (key != null) {
                    FadeTransition page = (FadeTransition) this.getView(key);
                    if (page != null) {
                        page.close();
                    }
                    // The slot is read again because closing the page can reach dropFromStack,
                    // which already clears the slot and releases its key; reading again keeps the
                    // key from being released twice.
                    key = (PooledText) this.pageStack.get(index);
                    if (key != null) {
                        this.pageStack.set(index, null);
                        key.release();
                    }
                }
                --index;
            }
        }
    }

    // drops the view's key from the page stack
    private void dropFromStack(NavigationViewBase view) {
        if (view == null)
            return;
        // Only FadeTransition pages are placed on the stack by pushPage, so other views hold no
        // slot; only the first slot with an equal key is cleared.
        if (!(view instanceof FadeTransition))
            return;

        PooledText key = view.getKey();
        for (int index = 0; index < stackSize; index++) {
            PooledText stackKey = (PooledText) this.pageStack.get(index);
            if (stackKey == null)
                continue;
            if (!stackKey.equals(key))
                continue;

            this.pageStack.set(index, null);
            stackKey.release();
            break;
        }
    }

    /**
     * Creates a page from a handle that holds either an AbstractWidget or a ProxyRef whose target
     * holds one, and places it in the lowest free slot at or below the widget's anchorIndex. On
     * success the handle is consumed: the widget and any proxy are released and the handle is
     * detached. It returns null when the handle or the stack is missing and throws when the handle
     * holds anything else.
     */
    public FadeTransition pushPage(PoolRef handle) {
        if (handle == null)
            return null;
        if (this.pageStack == null)
            return null;

        ProxyRef proxy = null;
        PooledObject item = handle.getValue();
        AbstractWidget widget;
        if (item instanceof AbstractWidget) {
            widget = (AbstractWidget) item;
        } else {
            if (!(item instanceof ProxyRef))
                throw new RuntimeException(strings[6] + handle);
            proxy = (ProxyRef) item;
            if (proxy.target == null)
                throw new RuntimeException(strings[4] + handle);
            PooledObject targetItem = proxy.target.getValue();
            if (!(targetItem instanceof AbstractWidget))
                throw new RuntimeException(strings[5] + handle);
            widget = (AbstractWidget) targetItem;
        }

        // anchorIndex is clamped into the slot range: with stackSize 4, an anchor of -2 becomes 0
        // and an anchor of 9 becomes 3.
        int index = widget.anchorIndex;
        if (index < 0) {
            index = 0;
        } else if (index >= this.stackSize) {
            index = Math.max(this.stackSize - 1, 0);
        }
        // Everything at or above the target slot is closed first, so the new page always becomes
        // the highest stacked page.
        this.popPagesFrom(index);

        // move down until the slot below is occupied or the bottom is reached
        while (true) {
            // Slides down to just above the highest occupied slot: with stackSize 4, slot 0 taken
            // and an anchor of 3, slots 3 to 1 are free after the pop, so the index moves 3, 2, 1
            // and the page lands in slot 1.
            int below = index - 1;
            if (below < 0 || this.pageStack.get(below) != null) {
                NavigationViewBase view = this.createPage(widget);
                if (!(view instanceof FadeTransition))
                    throw new RuntimeException(strings[6] + handle);
                FadeTransition page = (FadeTransition) view;
                // The stack keeps its own copy of the key, released when the slot is freed, so the
                // view's key is never released through the stack.
                this.pageStack.set(index, page.getKey().copy());
                if (proxy != null) {
                    page.applyProxy(proxy);
                    proxy.release();
                }
                widget.release();
                handle.detach();
                page.setStackIndex(index);
                // Higher slots are shifted further: with viewWidth 800 and pageSpacing 40, a page
                // in slot 1 gets offset 800 - 40 * 1 = 760.
                page.setOffset(this.viewWidth - this.pageSpacing * index);
                this.updateTopPage();
                return page;
            }
            index = below;
        }
    }

    /**
     * Pushes and then shows the page; returns false, showing nothing, when pushPage returns null.
     */
    public boolean showPage(PoolRef handle) {
        FadeTransition page = this.pushPage(handle);

        if (page == null)
            return false;

        page.prepare();
        page.setShown(true);

        return true;
    }

    /**
     * Returns the page in the highest occupied slot whose key still maps to a registered view;
     * keys whose view has gone are skipped, and null is returned when nothing matches.
     */
    public FadeTransition topPage() {
        if (this.pageStack == null)
            return null;

        for (int index = this.stackSize - 1; index >= 0; index--) {
            PooledText key = (PooledText) this.pageStack.get(index);
            if (key == null)
                continue;
            FadeTransition page = (FadeTransition) this.getView(key);
            if (page != null)
                return page;
        }

        return null;
    }

    /**
     * Searches from the top slot down and returns the first registered page that is an instance of
     * pageClass, or null when there is no stack, no class or no match.
     */
    public FadeTransition findPage(Class pageClass) {
        FadeTransition result = null;

        if (this.pageStack != null && pageClass != null) {
            for (int index = this.stackSize - 1; index >= 0; index--) {
                PooledText key = (PooledText) this.pageStack.get(index);
                if (key == null)
                    continue;
                FadeTransition page = (FadeTransition) this.getView(key);
                if (page == null)
                    continue;
                if (!pageClass.isInstance(page))
                    continue;
                result = page;
                break;
            }
        }

        return result;
    }

    public boolean isTopEnabled() {
        FadeTransition topPage = this.topPage();
        if (topPage == null)
            return false;

        return topPage.isEnabled();
    }

    public boolean isTopVisible() {
        FadeTransition topPage = this.topPage();
        if (topPage == null)
            return false;

        return topPage.isShown();
    }

    public void removeAllPages() {
        this.dismissAllExcept(null);
    }

    // dismisses every stacked page except the given one
    public void dismissAllExcept(FadeTransition exceptPage) {
        if (this.pageStack == null)
            return;

        for (int i = this.stackSize - 1; i >= 0; i--) {
            PooledText key = (PooledText) this.pageStack.get(i);
            if (key == null)
                continue;

            FadeTransition page = (FadeTransition) this.getView(key);
            if (page == null)
                continue;
            // Pages are compared by identity, so only that exact instance is kept; a null argument
            // dismisses every stacked page.
            if (exceptPage == page)
                continue;

            page.dismiss();
        }
    }

    /**
     * Both this and isMenuHidden return false when no menu is stacked, so one is not simply the
     * negation of the other.
     */
    public boolean isMenuShown() {
        Menu menu = (Menu) this.findPage(Menu.class);
        if (menu == null)
            return false;

        return menu.isOpen();
    }

    public boolean isMenuHidden() {
        Menu menu = (Menu) this.findPage(Menu.class);
        if (menu == null)
            return false;

        return menu.isClosed();
    }

    public void showPanel() {
        Panel panel = this.ensurePanel();

        if (panel != null) {
            panel.open();
        }
    }

    /**
     * Reuses a stacked Panel if there is one; otherwise clears the whole stack and pushes the
     * config's slot03 page. It returns null only when a panel must be created and slot03 is empty.
     */
    private Panel ensurePanel() {
        Panel panel = (Panel) this.findPage(Panel.class);
        if (panel == null) {
            this.clearPages();
            SpriteNode spriteNode = (SpriteNode) this.getConfig();

            if (spriteNode.slot03 == null)
                return null;
            panel = (Panel) this.pushPage(spriteNode.slot03);
        }

        ScreenView screen = this.getContext();

        if (screen != null) {
            // The panel's level comes from the screen's step count and is left unchanged when no
            // ScreenView is found.
            panel.setLevel(screen.getSteps());
        }
        panel.prepare();
        panel.setShown(true);

        return panel;
    }

    /**
     * Unlike the panel and spinner paths, this does not clear the stack before pushing, so the
     * notice is stacked above existing pages.
     */
    public void showNotice() {
        Notice notice = (Notice) this.findPage(Notice.class);

        if (notice == null) {
            SpriteNode spriteNode = (SpriteNode) this.getConfig();
            if (spriteNode.slot12 == null)
                return;
            notice = (Notice) this.pushPage(spriteNode.slot12);
        }

        notice.prepare();
        notice.setShown(true);
    }

    public void showNoticeAt(int first, int second, int third, boolean flag) {
        Notice notice = (Notice) this.findPage(Notice.class);
        if (notice == null) {
            SpriteNode spriteNode = (SpriteNode) this.getConfig();
            // Without slot13 this falls back to showNotice, which does not pass on the four
            // arguments; in both other paths configure runs before prepare.
            if (spriteNode.slot13 == null)
                this.showNotice();
            else {
                notice = (Notice) this.pushPage(spriteNode.slot13);
                notice.configure(first, second, third, flag);
                notice.prepare();
                notice.setShown(true);
            }
        } else {
            notice.configure(first, second, third, flag);
            notice.prepare();
            notice.setShown(true);
        }
    }

    /**
     * A new spinner replaces every stacked page, since the stack is cleared before slot14 is
     * pushed; an existing spinner is shown again without clearing.
     */
    public void showSpinner() {
        Spinner spinner = (Spinner) this.findPage(Spinner.class);

        if (spinner == null) {
            this.clearPages();
            SpriteNode spriteNode = (SpriteNode) this.getConfig();
            if (spriteNode.slot14 == null)
                return;
            spinner = (Spinner) this.pushPage(spriteNode.slot14);
        }

        spinner.prepare();
        spinner.setShown(true);
    }

    public void showSidebar() {
        Effect effect = (Effect) this.findPage(Effect.class);

        if (effect == null) {
            this.clearPages();
            SpriteNode spriteNode = (SpriteNode) this.getConfig();

            PoolRef sidebarKey = null;
            // slot24 is used once the screen reports more than zero steps, otherwise slot25; an
            // empty chosen slot leaves the stack already cleared but pushes nothing.
            if (this.getContext().getSteps() > 0)
                sidebarKey = spriteNode.slot24;
            else
                sidebarKey = spriteNode.slot25;

            if (sidebarKey == null)
                return;
            effect = (Effect) this.pushPage(sidebarKey);
        }
        effect.prepare();
        effect.setShown(true);
    }

    public void showBanner() {
        Banner banner = (Banner) this.findPage(Banner.class);

        if (banner == null) {
            SpriteNode spriteNode = (SpriteNode) this.getConfig();
            if (spriteNode.slot45 == null)
                return;
            banner = (Banner) this.pushPage(spriteNode.slot45);
        }

        banner.prepare();
        banner.setShown(true);
    }

    public void showDrawer() {
        Drawer drawer = (Drawer) this.findPage(Drawer.class);
        if (drawer == null) {
            SpriteNode spriteNode = (SpriteNode) this.getConfig();
            if (spriteNode.slot46 == null)
                return;

            drawer = (Drawer) this.pushPage(spriteNode.slot46);
        }

        drawer.prepare();
        drawer.setShown(true);
    }

    /**
     * Like showDrawer and showPopup, this reuses any stacked Drawer, whichever slot it was pushed
     * from, and pushes slot47 only when no Drawer is stacked.
     */
    public void showSheet() {
        Drawer drawer = (Drawer) this.findPage(Drawer.class);
        if (drawer == null) {
            SpriteNode spriteNode = (SpriteNode) this.getConfig();
            if (spriteNode.slot47 == null)
                return;

            drawer = (Drawer) this.pushPage(spriteNode.slot47);
        }

        drawer.prepare();
        drawer.setShown(true);
    }

    public void showPopup() {
        Drawer drawer = (Drawer) this.findPage(Drawer.class);
        if (drawer == null) {
            SpriteNode spriteNode = (SpriteNode) this.getConfig();
            if (spriteNode.slot48 == null)
                return;

            drawer = (Drawer) this.pushPage(spriteNode.slot48);
        }

        drawer.prepare();
        drawer.setShown(true);
    }

    /**
     * The overlay is closed before its key is released; when no overlay is registered, nothing is
     * closed and a stale key has already been dropped by currentOverlay.
     */
    public void dismissOverlay() {
        NavigationViewBase overlay = this.currentOverlay();

        if (overlay != null) {
            overlay.close();

            if (this.overlayKey != null) {
                this.overlayKey.release();
                this.overlayKey = null;
            }
        }
    }

    /**
     * Returns the registered overlay view; a key whose view is no longer registered is released
     * here, so later calls see no overlay.
     */
    private NavigationViewBase currentOverlay() {
        if (this.overlayKey == null)
            return null;

        NavigationViewBase result = this.getView(this.overlayKey);
        if (result == null) {
            this.overlayKey.release();
            this.overlayKey = null;
        }

        return result;

    }

    /**
     * Returns the overlay only when it is a StateTransition, and null for any other overlay kind.
     */
    public StateTransition currentTool() {
        StateTransition result = null;

        NavigationViewBase view = this.currentOverlay();
        if (view instanceof StateTransition) {
            result = (StateTransition) view;
        }

        return result;
    }

    /**
     * An overlay that is not a tool is dismissed before the slot07 tool is created through
     * popView, which keeps it off the page stack; the new tool's key copy becomes the overlay key.
     */
    public void showTool() {
        StateTransition tool = this.currentTool();

        if (tool == null) {
            this.dismissOverlay();
            SpriteNode spriteNode = (SpriteNode) this.getConfig();

            if (spriteNode.slot07 == null)
                return;

            NavigationViewBase view = this.popView(spriteNode.slot07);
            if (view instanceof StateTransition) {
                tool = (StateTransition) view;
                this.overlayKey = tool.getKey().copy();
            } else
                throw new RuntimeException(strings[19] + spriteNode.slot07);
        }

        tool.setShown(true);
    }

    /**
     * Calls with an unchanged value do nothing; a real change refreshes every view before
     * onActivate runs.
     */
    public void setActive(boolean arg) {
        if (this.active == arg)
            return;

        this.active = arg;

        this.notifyViews();
        this.onActivate();
    }

    public boolean isActive() {
        return this.active;
    }

    public void refresh() {
        this.flushViews();
    }

    /**
     * Looks up the enclosing ScreenView scene; callers such as getSettings and showSidebar use the
     * result without a null check.
     */
    public ScreenView getContext() {
        return (ScreenView) this.findScene(ScreenView.class);
    }

    /** The settings of the screen view. */
    public SettingsConfig getSettings() {
        return this.getContext().getSettings();
    }

    public Layer getLayout() {
        return this.getLayer();
    }

    public void onStart() {
    }

    public boolean canGoBack() {
        this.getHost();
        return false;
    }

    public void onStop() {
    }

    /**
     * A negative x means a synthetic move: the screen pointer is left unchanged, but the views
     * still receive trackPointer with the same coordinates.
     */
    private boolean dispatchPointerMove(int x, int y) {
        ScreenView screen;

        if (x >= 0 && (screen = this.getContext()) != null) {
            screen.setPointer(x, y);
        }

        return this.routePointerMove(x, y);
    }

    private boolean dispatchClick(int x, int y) {
        ScreenView screen;
        if (x >= 0 && (screen = this.getContext()) != null) {
            screen.setPointer(x, y);
        }

        return this.routeClick(x, y);
    }

    private boolean dispatchMotionDown(boolean primary, boolean secondary, int x, int y) {
        ScreenView screen;
        if (x >= 0 && (screen = this.getContext()) != null) {
            screen.setPointer(x, y);
        }

        return this.routeMotionDown(primary, secondary, x, y);
    }

    private boolean dispatchMotionUp(boolean primary, boolean secondary, int x, int y) {
        ScreenView screen;
        if (x >= 0 && (screen = this.getContext()) != null) {
            screen.setPointer(x, y);
        }

        return this.routeMotionUp(primary, secondary, x, y);
    }

    private boolean dispatchCommand(KeyPressInput input) {
        return this.routeKeyPress(input);
    }

    private boolean dispatchKeyRelease(KeyReleaseInput input) {
        return this.routeKeyRelease(input);
    }

    private void onPrepare() {
    }

    private void onActivate() {
    }

    private void onLayoutPass(int value) {
    }

    private void onReset() {
    }

    /**
     * Drops any previous registry, takes the config's slot01 as the default widget data, which
     * must be a PooledWidget, and creates the empty list, map and removal queue that createPage
     * needs.
     */
    private void initViews() {
        SpriteNode spriteNode;
        this.releaseViews();

        spriteNode = (SpriteNode) this.getConfig();
        if (spriteNode.slot01 != null) {
            PooledObject poolItem = spriteNode.slot01.getValue();
            if (!(poolItem instanceof PooledWidget))
                throw new RuntimeException(strings[8] + spriteNode.slot01);
            this.defaultConfig = (PooledWidget) poolItem;
        }

        this.viewList = PooledList.obtain();
        this.viewMap = ObjectMap.obtain();
        this.removedKeys = PooledList.obtain();
    }

    /**
     * flushViews runs first so that the collections are emptied before they go back to their
     * pools.
     */
    private void releaseViews() {
        this.flushViews();

        if (this.viewMap != null) {

            this.viewMap.clear();
            this.viewMap.release();
            this.viewMap = null;
        }
        if (this.viewList != null) {
            this.viewList.release();
            this.viewList = null;
        }

        if (this.removedKeys != null) {
            this.removedKeys.clear();
            this.removedKeys.release();
            this.removedKeys = null;
        }

        if (this.defaultConfig != null) {
            this.defaultConfig.release();
            this.defaultConfig = null;
        }
    }

    /**
     * Creates a view from a handle that must hold a PooledWidget and consumes the handle, but
     * leaves the view off the page stack; this is how overlays are made. A null handle returns
     * null.
     */
    public NavigationViewBase popView(PoolRef handle) {
        NavigationViewBase view = null;
        if (handle == null)
            return view;

        PooledObject poolItem = handle.getValue();
        if (!(poolItem instanceof PooledWidget))
            throw new RuntimeException(strings[2] + handle);

        PooledWidget pooledWidget = (PooledWidget) poolItem;
        view = this.createPage(pooledWidget);

        pooledWidget.release();
        handle.detach();

        return view;
    }

    /**
     * Registers a view built from the widget data under a copy of its key and sets it up with the
     * default config. It starts hidden, and the top marking is recomputed. A missing key or a key
     * that is already registered throws before anything is created.
     */
    public NavigationViewBase createPage(PooledWidget widgetData) {
        NavigationViewBase view;

        if (widgetData.key == null)
            throw new RuntimeException(strings[12] + widgetData);
        if (this.viewMap.containsKey(widgetData.key))
            throw new RuntimeException(strings[11]
                    + widgetData.key
                    + strings[10]
                    + widgetData);

        view = widgetData.createRenderer(this);
        this.viewList.add(view);
        this.viewMap.put(widgetData.key.copy(), view);

        view.setup(widgetData, this.defaultConfig);
        view.setShown(false);
        this.updateTopPage();

        return view;
    }

    /**
     * Empties the list, map and queue without releasing them, so the controller can keep
     * registering views; releaseViews releases them afterwards.
     */
    private void flushViews() {
        if (this.viewList != null) {
            this.viewList.clear();
        }
        if (this.viewMap != null) {
            this.viewMap.clear();
        }
        if (this.removedKeys != null) {
            this.removedKeys.clear();
        }
    }

    /**
     * Unregisters a view. The key must be set and the view must be present in both the map and the
     * list, or it throws.
     */
    final void discardView(NavigationViewBase view) {
        PooledText keyToUse = view.getKey();

        if (keyToUse == null)
            throw new RuntimeException(strings[13] + view);

        // forgetView runs before the map removal, while the view's key is still valid for
        // comparing with the page, overlay and stack keys.
        this.forgetView(view);

        if (this.viewMap.remove(keyToUse) == null)
            throw new RuntimeException(strings[14] + view);

        if (!this.viewList.remove(view)) {
            throw new RuntimeException(strings[14] + view);
        }

        // The removed view's own key is queued here, not a copy.
        this.removedKeys.add(keyToUse);

        this.updateTopPage();
    }

    public NavigationViewBase getView(PooledText key) {
        return (NavigationViewBase) this.viewMap.get(key);
    }

    /**
     * Queues a copy of the view's key; the view is closed on the next processRemovals pass if its
     * key still maps to a view then.
     */
    public void markRemoved(NavigationViewBase view) {
        if (view == null)
            return;

        PooledText keyToUse = view.getKey();
        this.removedKeys.add(keyToUse.copy());
    }

    /**
     * Every registered view refreshes its state; an inactive controller then sends the views a
     * synthetic move at (-1, -1).
     */
    public void notifyViews() {
        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext())
            ((NavigationViewBase) iterator.next()).refreshState();

        iterator.release();

        if (this.isActive())
            return;

        this.dispatchPointerMove(-1, -1);
    }

    // marks the view with the highest depth as the top one
    private void updateTopPage() {
        PooledIterator iterator;
        NavigationViewBase maxLayerView;
        // The first view seeds the maximum and a later view wins only with a strictly greater
        // depth, so ties go to the earlier one: depths 2, 5, 5 mark the second view.
        boolean isFirst = true;
        int maxIndex = -1;
        maxLayerView = null;
        iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase nextView = (NavigationViewBase) iterator
                    .next();
            int viewLayer = nextView.getDepth();

            if (!isFirst && viewLayer <= maxIndex) {
                continue;
            }

            isFirst = false;
            maxLayerView = nextView;
            maxIndex = viewLayer;
        }

        iterator.release();
        if (maxLayerView == null)
            return;

        // Exactly one view ends up marked on top and all others are cleared; with no views the
        // earlier return leaves nothing to mark.
        iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase nextTopView = (NavigationViewBase) iterator
                    .next();
            if (nextTopView == maxLayerView) {
                nextTopView.setOnTop(true);
            } else {
                nextTopView.setOnTop(false);
            }
        }

        iterator.release();
    }

    /**
     * Returns the first view in registration order that reports focus, or null; routeClick and the
     * press and release routes give it the first try.
     */
    private NavigationViewBase findActiveView() {
        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase viewItem = (NavigationViewBase) iterator.next();
            if (!viewItem.hasFocus()) {
                continue;
            }
            iterator.release();
            return viewItem;
        }

        iterator.release();
        return null;

    }

    // closes views whose keys were marked as removed, then updates the others; runs twice
    private void processRemovals(int value) {
        PooledIterator iterator;
        // Pass 1 closes the queued views and then updates every view with the scroll value; pass 2
        // closes only views queued during those updates and stops before a second update.
        int pass = 1;
        while (true) {

            if (!this.removedKeys.isEmpty()) {
                iterator = this.removedKeys.iterator();
                while (iterator.hasNext()) {
                    PooledText key = (PooledText) iterator.next();
                    NavigationViewBase viewItem = (NavigationViewBase) this.viewMap
                            .get(key);
                    if (viewItem == null)
                        continue;

                    this.removedKeys.remove(key);
                    key.release();
                    viewItem.close();
                }

                iterator.release();
                this.removedKeys.clear();
            }

            // The second pass ends here, so each scroll tick updates every view exactly once.
            if (pass == 2)
                break;

            iterator = this.viewList.iterator();
            while (iterator.hasNext())
                ((NavigationViewBase) iterator.next()).update(value);

            iterator.release();
            ++pass;
        }
    }

    private void stopViews() {
        PooledIterator iterator = this.viewList.iterator();

        while (iterator.hasNext())
            ((NavigationViewBase) iterator.next()).pause();

        iterator.release();
    }

    /**
     * Returns true when any view reports the point inside it, and also returns true when no views
     * are registered.
     */
    private boolean hitTestViews(int x, int y) {
        boolean hit = false;
        if (this.viewList.isEmpty())
            return true;

        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            if (!((NavigationViewBase) iterator.next()).hitTest(x, y))
                continue;

            hit = true;
            break;
        }
        iterator.release();

        return hit;
    }

    /**
     * Every view receives the move, even after one has handled it; the result is true when at
     * least one did.
     */
    private boolean routePointerMove(int x, int y) {
        boolean handled = false;
        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            if (((NavigationViewBase) iterator.next()).trackPointer(x, y))
                handled = true;
        }
        iterator.release();

        if (handled)
            return true;

        return false;
    }

    /**
     * The focused view gets the click first, then the other views in registration order until one
     * handles it. An unhandled click still returns true when it falls outside every view, and
     * false when it falls on a view or no views are registered.
     */
    private boolean routeClick(int x, int y) {
        boolean handled = false;
        NavigationViewBase focused = this.findActiveView();

        if (focused != null && focused.handlePointer(x, y))
            return true;

        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase current = (NavigationViewBase) iterator.next();
            if (current == focused)
                continue;
            if (!current.handlePointer(x, y))
                continue;
            handled = true;
            break;
        }

        iterator.release();
        if (handled)
            return true;

        return !this.hitTestViews(x, y);
    }

    /**
     * Same order and result rule as routeClick, applied to handlePress with the button flags.
     */
    private boolean routeMotionDown(boolean primary, boolean secondary, int x, int y) {
        NavigationViewBase focused = this.findActiveView();
        if (focused != null && focused.handlePress(primary, secondary, x, y))
            return true;

        boolean result = false;
        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase nextView = (NavigationViewBase) iterator.next();
            if (nextView == focused)
                continue;
            if (!nextView.handlePress(primary, secondary, x, y))
                continue;

            result = true;
            break;
        }

        iterator.release();
        if (result)
            return true;

        return !this.hitTestViews(x, y);
    }

    /**
     * Same order and result rule as routeClick, applied to handleRelease with the button flags.
     */
    private boolean routeMotionUp(boolean primary, boolean secondary, int x, int y) {
        NavigationViewBase focused = this.findActiveView();
        if (focused != null && focused.handleRelease(primary, secondary, x, y))
            return true;

        boolean result = false;
        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase nextView = (NavigationViewBase) iterator
                    .next();
            if (nextView == focused)
                continue;
            if (!nextView.handleRelease(primary, secondary, x, y))
                continue;
            result = true;
            break;
        }

        iterator.release();
        if (result)
            return true;

        return !this.hitTestViews(x, y);
    }

    /**
     * Every view receives the key press, even after one has handled it; the result is true when
     * any of them did.
     */
    private boolean routeKeyPress(KeyPressInput input) {
        boolean handled = false;
        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase view = (NavigationViewBase) iterator.next();

            if (!view.handleCommand(input))
                continue;

            handled = true;
        }

        iterator.release();
        return handled;
    }

    private boolean routeKeyRelease(KeyReleaseInput input) {
        boolean handled = false;
        PooledIterator iterator = this.viewList.iterator();
        while (iterator.hasNext()) {
            NavigationViewBase view = (NavigationViewBase) iterator.next();

            if (!view.handleKeyRelease(input))
                continue;

            handled = true;
        }

        iterator.release();
        return handled;
    }

    /**
     * Replaces any earlier pending key with a copy of the config's own, or with none when the
     * config has none.
     */
    private void loadPendingKey() {
        this.clearPendingKey();

        SpriteNode spriteNode = (SpriteNode) this.getConfig();
        if (spriteNode.pendingKey != null) {
            this.pendingKey = spriteNode.pendingKey.copy();
        }
    }

    private void clearPendingKey() {
        if (this.pendingKey != null) {
            this.pendingKey.release();
            this.pendingKey = null;
        }
    }

    /**
     * A null argument falls back to the stored pending key; when both are null, dispatchKey does
     * nothing.
     */
    protected void dispatchPendingKey(PooledText keyToUse) {
        this.dispatchKey(keyToUse != null ? keyToUse : this.pendingKey);

    }

    /**
     * Sends the key to the component's layer; with no key or no layer it returns without doing
     * anything.
     */
    protected void dispatchKey(PooledText keyToUse) {
        if (keyToUse == null)
            return;

        Layer layer = this.getLayout();
        if (layer == null)
            return;

        layer.dispatch(keyToUse);
    }

    final Engine getEngine() {
        return this.owner;
    }

    // writes hours, minutes, seconds and milliseconds with the given digit counts; a negative count skips the unit
    public PooledText formatDuration(int durationMs, int hourDigits, int minuteDigits, int secondDigits,
            int millisDigits) {
        int remainingMs;
        boolean isFirst = false;
        TextBuilder builder;
        // Negative durations are treated as zero, so the result never has a sign.
        if (durationMs < 0) {
            durationMs = 0;
        }

        builder = TextBuilder.obtain();
        remainingMs = durationMs;
        // Units are taken in order hours, minutes, seconds, milliseconds, and each takes its share
        // from what remains. A skipped unit leaves its time to the next one, so 3723004 ms with
        // hours skipped gives 62 minutes.
        for (int unitIndex = 0; unitIndex < 4; unitIndex++) {
            int unitValue = 0;
            int minDigits = 0;

            if (unitIndex == 0) {
                unitValue = 3600000;
                minDigits = hourDigits;
            } else if (unitIndex == 1) {
                unitValue = 60000;
                minDigits = minuteDigits;
            } else if (unitIndex == 2) {
                unitValue = 1000;
                minDigits = secondDigits;
            } else if (unitIndex == 3) {
                unitValue = 1;
                minDigits = millisDigits;
                // Milliseconds have at most three digits, so a larger count is lowered to 3.
                if (minDigits > 3) {
                    minDigits = 3;
                }
            }

            // Once any unit has been written, a negative or zero count for a later hour, minute or
            // second unit is raised to 1. So skipping works only for leading units and for
            // milliseconds.
            if (isFirst && minDigits < 1 && unitIndex != 3) {
                minDigits = 1;
            }

            if (minDigits >= 0) {
                int unitDiff = remainingMs / unitValue;
                remainingMs = remainingMs - unitDiff * unitValue;
                // For hours, minutes and seconds the divider is 10^(count-1), so the count is a
                // minimum width: 2 minutes with count 2 writes 0 then 2, while 62 minutes with
                // count 1 writes 62 in one step.
                int divider = 1;

                if (unitIndex != 3) {
                    for (int i = 1; i < minDigits; i++) {
                        divider *= 10;
                    }
                } else {
                    // Milliseconds always start at the hundreds digit, so a non-zero value gets
                    // three digits whatever the count: 4 ms gives 004.
                    divider = 100;
                }

                int written = 0;
                while (true) {
                    int currentValue = unitDiff / divider;

                    // A digit is written when it is non-zero, or when it is padding. For the
                    // larger units a zero digit is written when the count is non-zero or when it
                    // is not the last digit. For milliseconds a zero digit is written when digits
                    // remain or when fewer than count digits have been written; with a count of 0,
                    // zero hours write nothing at all.
                    if (currentValue != 0 ||
                            (unitIndex == 3 ? unitDiff != 0 || written < minDigits : minDigits != 0 || divider != 1)) {
                        // A separator goes before the first digit of each unit that follows an
                        // already written unit.
                        if (written == 0 && isFirst) {
                            if (unitIndex == 0) {
                                builder.appendString(" ");
                            } else if (unitIndex == 1) {
                                builder.appendString(strings[1]);
                            } else if (unitIndex == 2) {
                                builder.appendString(strings[1]);
                            } else if (unitIndex == 3) {
                                builder.appendString("");
                            }
                        }

                        builder.appendInt(currentValue);
                        written++;
                        unitDiff -= currentValue * divider;
                        divider /= 10;
                        if (divider != 0) {
                            continue;
                        }
                    }

                    // Once a unit has written any digit, later units get separators and padding;
                    // tracing 3723004 ms with counts 2, 2, 2, 3 writes 01, 02, 03 and 004 in turn.
                    isFirst |= written > 0;
                    break;
                }
            }
        }

        return builder.build();
    }

    /**
     * The config must be a SpriteNode. The pending key and the view registry are loaded before the
     * stack, because stacking pages needs the registry and both read the same config.
     */
    protected void onSetup(ResourceView resourceViewItem) {
        super.onSetup(resourceViewItem);

        if (!(resourceViewItem instanceof SpriteNode))
            throw new RuntimeException(strings[15] + resourceViewItem);
        this.loadPendingKey();
        this.initViews();
        this.reinitialize();
    }

    public void onShow() {
    }

    /**
     * Each scroll tick first closes queued views and updates the rest, then runs the layout hook
     * with the same value.
     */
    public void onScroll(int value) {
        this.processRemovals(value);
        this.onLayoutPass(value);
    }

    /**
     * Every registered view is paused after the reset hook.
     */
    public void onPause() {
        this.onReset();
        this.stopViews();
    }

    /**
     * The non-short-circuit | makes every dispatch run: the move always runs, the click only while
     * pressed, and the motion down always; the result is true if any of them handled the event.
     */
    public boolean handlePress(MousePressInput input) {
        boolean handled = this.dispatchPointerMove(input.x, input.y);

        if (input.pressed) {
            handled |= this.dispatchClick(input.x, input.y);
        }

        return handled | this.dispatchMotionDown(input.pressed, input.secondary, input.x, input.y);
    }

    /**
     * Both the move and the motion up run, because | does not short-circuit.
     */
    public boolean handleRelease(MouseReleaseInput input) {
        return this.dispatchPointerMove(input.x, input.y)
                | (this.dispatchMotionUp(input.pressed, input.secondary, input.x, input.y));
    }

    public boolean handleMove(MouseMoveInput input) {
        return this.dispatchPointerMove(input.x, input.y);
    }

    public boolean handleDrag(MouseInput input) {
        return this.dispatchPointerMove(input.x, input.y);
    }

    public boolean handleCommand(KeyPressInput input) {
        return this.dispatchCommand(input);
    }

    public boolean handleKeyRelease(KeyReleaseInput input) {
        return this.dispatchKeyRelease(input);
    }

    /**
     * Returns a pooled controller; it still needs onSetup before any page or view method is used.
     */
    public static NavigationController getInstance() {
        return (NavigationController) NavigationController.sharedPool
                .obtain();
    }

    public void release() {
        NavigationController.sharedPool.recycle(this);
    }

    /**
     * Clears the active flag directly, without the view refresh that setActive performs on a
     * change.
     */
    public void onResume() {
        super.onResume();
        active = false;
    }

    /**
     * The stack is released before the views, because popping pages looks them up through viewMap;
     * the pending key is released last, before the base teardown.
     */
    public void onDestroy() {
        this.releaseStack();
        this.releaseViews();
        this.onPrepare();

        this.clearPendingKey();

        super.onDestroy();
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError carrying the same
     * message, so callers need no try block.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static char[] encodeChars(String text) {
        char[] chars = text.toCharArray();
        if (chars.length == 0) return chars;
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x25;
        return chars;
    }

    // XORs each char with a key that repeats every five positions
    private static String decodeString(char[] chars) {
        if (chars.length == 0) return "";
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 126;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);

        return new String(chars).intern();
    }
}
