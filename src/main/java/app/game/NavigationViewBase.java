package app.game;

import app.gfx.SceneView;
import app.scene.actor.Effect;
import app.scene.actor.ProxyRef;
import app.scene.actor.PooledWidget;
import neat.core.pool.PoolRef;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.PooledText;

/**
 * The base of the pages and overlays that a navigation controller shows. A view is kept under its config's key,
 * shown or hidden (showing plays its fade in, hiding its fade out), stacked at an index and offset on the screen,
 * and marked on top when it is the deepest. It owns the widgets built from its config's button effects: it ticks
 * them with itself and hands them the input, at its offset, while it is shown.
 */
public abstract class NavigationViewBase extends WidgetHost {

    protected NavigationController host;

    private PooledText key;

    private PooledList widgets;

    private boolean shown, onTop;

    private int stackIndex, offset;

    void init(NavigationController nc) {
        host = nc;
        soundPlayer = SoundPlayer.obtain(nc.getEngine());
        widgets = PooledList.obtain();
        shown = onTop = false;
        stackIndex = offset = 0;
    }

    public PooledText getKey() {
        return key;
    }

    /** Takes the view's key and settings from its config. */
    public void setup(PooledWidget config, PooledWidget defaultConfig) {
        key = config.key.copy();
        applyConfig(config);
    }

    protected void applyConfig(PooledWidget config) {
    }

    public void applyProxy(ProxyRef proxy) {
        onSignal(proxy);
    }

    protected void onSignal(ProxyRef proxy) {
    }

    public void setStackIndex(int index) {
        stackIndex = index;
    }

    public int getDepth() {
        return stackIndex;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
    }

    public boolean hasFocus() {
        return onTop && shown;
    }

    /** Arms the widgets again before the view is shown. */
    public void prepare() {
        PooledIterator all = widgets.iterator();
        while (all.hasNext()) {
            Widget widget = (Widget) all.next();
            widget.setActive(true);
            widget.refresh();
        }
        all.release();
    }

    public void setShown(boolean shown) {
        if (this.shown == shown) {
            return;
        }
        this.shown = shown;
        refreshState();
        if (shown) {
            onStart();
            play();
        } else {
            onStop();
            stop();
        }
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isOpen() {
        return shown;
    }

    public boolean isVisible() {
        return shown;
    }

    public boolean isEnabled() {
        return shown;
    }

    public boolean isInputEnabled() {
        return isEnabled();
    }

    /** The fade in; a view without one is simply shown. */
    public void play() {
    }

    /** The fade out; a view without one is simply hidden. */
    public void stop() {
    }

    public boolean isRunning() {
        return shown;
    }

    public boolean isActive() {
        return isRunning();
    }

    /** Whether the controller holds its views (it is active). */
    public boolean isLocked() {
        return host.isActive();
    }

    public boolean canAdvance() {
        return !isLocked();
    }

    protected void startIdle() {
        stop();
    }

    protected void startHold() {
        play();
    }

    protected void finishHold() {
        stop();
    }

    protected float getProgress() {
        return shown ? 1.0f : 0.0f;
    }

    protected float getRawProgress() {
        return getProgress();
    }

    public float getAlpha() {
        return getProgress();
    }

    public float getHintAlpha() {
        return getRawProgress();
    }

    /** Hides the view; a view that releases itself when it fades out then leaves the controller. */
    public void dismiss() {
        setShown(false);
    }

    /** The view leaves the controller, lets go of what it holds and goes back to its pool. */
    public void close() {
        host.discardView(this);
        release();
        dispose();
    }

    public abstract void dispose();

    protected void release() {
        onRelease();
    }

    protected void onRelease() {
        PooledIterator all = widgets.iterator();
        while (all.hasNext()) {
            ((Widget) all.next()).recycle();
        }
        all.release();
        widgets.release();
        widgets = null;
        soundPlayer.release();
        soundPlayer = null;
        if (key != null) {
            key.release();
            key = null;
        }
        shown = onTop = false;
        host = null;
    }

    /** The controller's state changed. */
    public void refreshState() {
        refreshWidgets();
        onResume();
    }

    private void refreshWidgets() {
        PooledIterator all = widgets.iterator();
        while (all.hasNext()) {
            ((Widget) all.next()).refresh();
        }
        all.release();
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onResume() {
    }

    protected void onMidpoint() {
    }

    public void pause() {
    }

    protected void invalidate() {
        refreshWidgets();
    }

    /** One step of the view and its widgets. */
    protected void update(int dt) {
        onTick(dt);
        PooledIterator all = widgets.iterator();
        while (all.hasNext()) {
            ((Widget) all.next()).tick(dt);
        }
        all.release();
    }

    protected void onTick(int dt) {
    }

    protected boolean canFinish(Widget caller) {
        return true;
    }

    /** Builds the widget of the button effect that the reference holds; the view owns it. */
    protected Widget createWidget(PoolRef ref) {
        Effect effect = (Effect) ref.getValue();
        Widget widget = effect.createAction(this);
        widget.attach(effect);
        attach(widget);
        return widget;
    }

    protected void attach(Widget widget) {
        widgets.add(widget);
        if (this instanceof WidgetListener) {
            widget.addListener((WidgetListener) this);
        }
        widget.setEnabled(true);
        widget.setActive(true);
    }

    protected void detach(Widget widget) {
        widgets.remove(widget);
    }

    public void removeWidget(Widget widget) {
        if (widgets != null) {
            detach(widget);
        }
    }

    protected PooledIterator iterateWidgets() {
        return widgets.iterator();
    }

    public SceneView getViewFactory() {
        return host.getEngine().getView();
    }

    public boolean hitTest(int x, int y) {
        return isEnabled() && forWidgets(0, false, false, x - offset, y, null, null);
    }

    public boolean trackPointer(int x, int y) {
        return isEnabled() && forWidgets(0, false, false, x - offset, y, null, null);
    }

    public boolean handlePointer(int x, int y) {
        if (!isEnabled()) {
            return false;
        }
        return forWidgets(1, false, false, x - offset, y, null, null) || onTap(x - offset, y);
    }

    protected boolean onTap(int x, int y) {
        return false;
    }

    public boolean handlePress(boolean primary, boolean secondary, int x, int y) {
        return isEnabled() && forWidgets(2, primary, secondary, x - offset, y, null, null);
    }

    public boolean handleRelease(boolean primary, boolean secondary, int x, int y) {
        return isEnabled() && forWidgets(3, primary, secondary, x - offset, y, null, null);
    }

    public boolean handleCommand(KeyPressInput input) {
        return isEnabled() && forWidgets(4, false, false, 0, 0, input, null);
    }

    public boolean handleKeyRelease(KeyReleaseInput input) {
        return isEnabled() && forWidgets(5, false, false, 0, 0, null, input);
    }

    // hands one input to every widget: 0 pointer move, 1 click, 2 press, 3 release, 4 key press, 5 key release
    private boolean forWidgets(int kind, boolean primary, boolean secondary, int x, int y, KeyPressInput press,
            KeyReleaseInput release) {
        boolean taken = false;
        PooledIterator all = widgets.iterator();
        while (all.hasNext()) {
            Widget widget = (Widget) all.next();
            switch (kind) {
                case 0:
                    taken |= widget.hitTest(x, y);
                    break;
                case 1:
                    taken |= widget.handleClick(x, y);
                    break;
                case 2:
                    taken |= widget.onPointerDown(primary, secondary, x, y);
                    break;
                case 3:
                    taken |= widget.onPointerUp(primary, secondary, x, y);
                    break;
                case 4:
                    taken |= widget.onKeyEvent(press);
                    break;
                default:
                    taken |= widget.onKeyRelease(release);
                    break;
            }
        }
        all.release();
        return taken;
    }
}
