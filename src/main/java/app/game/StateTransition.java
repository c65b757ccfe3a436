/*
 * Runs a pooled state machine for a navigation view, driven by callbacks from the child widgets it
 * creates and by onTick. applyConfig takes copy() of texts from a ShapeWidget, builds an overlay
 * component and up to six child widgets, then enters state 10 or 40 depending on errorSound.
 * Activating a child either hands one of those texts to setMusic or moves the state, and with host
 * settings disabled several paths jump to 100, 130 or 150. State 150 polls a LayerHost page each
 * tick and only then returns to 10. Instances come from obtain and go back through dispose.
 */
package app.game;

import neat.util.PooledText;
import neat.system.ObjectPool;
import app.gfx.ViewComponent;
import app.scene.actor.ShapeWidget;
import app.scene.actor.PooledWidget;

public class StateTransition extends NavigationViewBase implements WidgetListener {
    /**
     * Shared pool behind obtain and dispose, created at class load.
     */
    private static ObjectPool pool;
    /**
     * Changed through setState so that entering 10, 30 or 150 runs its side effects;
     * releaseResources is the exception and writes 0 directly.
     */
    private int state;
    /**
     * loadingSound through sting, plus music and pendingTrack, hold copy() results and are
     * recycled by releaseResources.
     */
    private PooledText loadingSound = null;
    private PooledText intro = null;
    private PooledText outro = null;
    private PooledText music = null;
    private PooledText stopping = null;
    private PooledText flash = null;
    private PooledText sting = null;
    private PooledText pendingTrack = null;
    /**
     * Cleared on each config and whenever state 30 is refused; isReady reports it.
     */
    private boolean ready;
    private PooledText errorSound = null;
    private ViewComponent overlay = null;
    /**
     * Child widgets built from the config; onActivated and onDetached match callers against them
     * by identity.
     */
    private Widget enterFade = null;
    private Widget exitFade = null;
    private Widget slideIn = null;
    private Widget panelIn = null;
    private Widget panelOut = null;
    private Widget slideOut = null;
    /**
     * labels[0] is the text given to errorSound when settings are disabled; labels[1] prefixes the
     * wrong-config exception message.
     */
    private static String[] labels;
    private static Class targetClass;
    private static Class poolClass;

    /**
     * Releases the previous texts, then stores copy() of each child text the widget has. An absent
     * child leaves its field null, so activating the matching widget later sends null to setMusic.
     */
    private void applyConfig(ShapeWidget widget) {
        releaseResources();
        this.state = 0;
        if (widget.headerChild != null) {
            this.loadingSound = widget.headerChild.copy();
        }
        if (widget.footerChild != null) {
            this.intro = widget.footerChild.copy();
        }
        if (widget.leftChild != null) {
            this.outro = widget.leftChild.copy();
        }
        if (widget.rightChild != null) {
            this.stopping = widget.rightChild.copy();
        }
        if (widget.topChild != null) {
            this.flash = widget.topChild.copy();
        }
        if (widget.bottomChild != null) {
            this.sting = widget.bottomChild.copy();
        }
        this.ready = false;
    }

    /**
     * Forces state 0 without setState, so no side effects run and the next setState call always
     * counts as a change.
     */
    private void releaseResources() {
        this.state = 0;
        if (this.loadingSound != null) {
            this.loadingSound.recycle();
            this.loadingSound = null;
        }
        if (this.intro != null) {
            this.intro.recycle();
            this.intro = null;
        }
        if (this.outro != null) {
            this.outro.recycle();
            this.outro = null;
        }
        if (this.music != null) {
            this.music.recycle();
            this.music = null;
        }
        if (this.stopping != null) {
            this.stopping.recycle();
            this.stopping = null;
        }
        if (this.flash != null) {
            this.flash.recycle();
            this.flash = null;
        }
        if (this.sting != null) {
            this.sting.recycle();
            this.sting = null;
        }
        if (this.pendingTrack != null) {
            this.pendingTrack.recycle();
            this.pendingTrack = null;
        }
    }

    /**
     * A repeat of the current state is ignored, so side effects run once per entry. Entering 10
     * clears the host pages, and 150 also notifies views. Entering 30 with settings disabled
     * clears ready and moves on to 100; the early return skips the outer refresh because the inner
     * call already made one.
     */
    private void setState(int value) {
        if (this.state == value) {
            return;
        }
        this.state = value;
        switch (this.state) {
            case 10:
                this.host.clearPages();
                break;
            case 30:
                if (!this.host.getSettings().isEnabled()) {
                    this.ready = false;
                    setState(100);
                    return;
                }
                break;
            case 150:
                this.host.clearPages();
                this.host.notifyViews();
                break;
            default:
                break;
        }
        refresh();
    }

    /**
     * Only states 31 and 150 do work per tick; the other states wait for a callback or a method
     * call.
     */
    private void handleState(int dt) {
        switch (this.state) {
            case 31:
                setState(100);
                break;
            case 150: {
                // A LayerHost page that is entering or leaving is cancelled and the state stays
                // 150, so the check repeats next tick. Only when no such page exists or it has
                // stopped running does the state return to 10.
                LayerHost layer = (LayerHost) this.host.findPage(LayerHost.class);
                if (layer != null) {
                    if (layer.isEntering()) {
                        layer.cancel();
                        this.host.dispatchPendingKey(null);
                        break;
                    }
                    if (layer.isLeaving()) {
                        layer.cancel();
                        layer.stop();
                        break;
                    }
                    if (layer.isRunning()) {
                        break;
                    }
                }
                setState(10);
                break;
            }
            default:
                break;
        }
    }

    public boolean isActive() {
        return this.state == 100;
    }

    public PooledText getMusic() {
        return this.music;
    }

    public PooledText getPendingTrack() {
        return this.pendingTrack;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Null is ignored while settings are enabled and leads to 150 while they are disabled.
     * Otherwise the old music is recycled and mt.copy() is kept rather than mt, then state 30 is
     * entered, which moves straight on to 100 if settings are disabled.
     */
    public void setMusic(PooledText mt) {
        if (mt == null) {
            if (this.host.getSettings().isEnabled()) {
                return;
            }
            setState(150);
            return;
        }
        if (this.music != null) {
            this.music.recycle();
        }
        this.music = mt.copy();
        setState(30);
    }

    public boolean isPaused() {
        return this.state == 120;
    }

    public boolean isWaiting() {
        return this.state == 110;
    }

    public boolean isFinished() {
        return this.state == 130;
    }

    /**
     * Pages are cleared before setState, so they are cleared even when the state is already 10 and
     * setState does nothing.
     */
    public void restart() {
        this.host.clearPages();
        setState(10);
    }

    /**
     * The overlay starts disabled; updateOverlay enables it on each resume according to
     * visibility.
     */
    private void applyOverlay(ShapeWidget widget) {
        releaseOverlay();
        if (widget.centerChild != null) {
            this.overlay = getViewFactory().createDefaultComponent(widget.centerChild);
            this.overlay.setEnabled(false);
        }
    }

    private void releaseOverlay() {
        if (this.overlay != null) {
            this.overlay.recycle();
            this.overlay = null;
        }
    }

    private void updateOverlay() {
        boolean t1 = this.isVisible();
        if (this.overlay != null) {
            this.overlay.setEnabled(t1);
        }
    }

    /**
     * Recycles earlier children first, then fills each slot only when the config has that child.
     */
    private void applyFades(ShapeWidget widget) {
        releaseFades();
        if (widget.iconChild != null) {
            this.panelIn = createWidget(widget.iconChild);
        }
        if (widget.badgeChild != null) {
            this.panelOut = createWidget(widget.badgeChild);
        }
        if (widget.tooltipChild != null) {
            this.slideOut = createWidget(widget.tooltipChild);
            onProgress();
        }
        if (widget.hintChild != null) {
            this.enterFade = createWidget(widget.hintChild);
        }
        if (widget.overlayChild != null) {
            this.exitFade = createWidget(widget.overlayChild);
        }
        if (widget.shadowChild != null) {
            this.slideIn = createWidget(widget.shadowChild);
        }
    }

    /**
     * Each slot is nulled after recycle, so a second call finds nothing to free.
     */
    private void releaseFades() {
        if (this.panelIn != null) {
            this.panelIn.recycle();
            this.panelIn = null;
        }
        if (this.panelOut != null) {
            this.panelOut.recycle();
            this.panelOut = null;
        }
        if (this.slideOut != null) {
            this.slideOut.recycle();
            this.slideOut = null;
        }
        if (this.enterFade != null) {
            this.enterFade.recycle();
            this.enterFade = null;
        }
        if (this.exitFade != null) {
            this.exitFade.recycle();
            this.exitFade = null;
        }
        if (this.slideIn != null) {
            this.slideIn.recycle();
            this.slideIn = null;
        }
    }

    private void onProgress() {
    }

    /**
     * Runs the onProgress hook and requests a redraw; setState calls it after every real change.
     */
    private void refresh() {
        onProgress();
        invalidate();
    }

    /**
     * The checks are separate ifs rather than else-ifs, so a widget held in two fields triggers
     * both actions. The first three pass a config text to setMusic. The enter and exit fades lead
     * to 110 and 20 while settings are enabled, and both lead to 130 otherwise; slideIn leads to
     * 50.
     */
    public void onActivated(Widget target) {
        if (target == this.panelIn) {
            setMusic(this.loadingSound);
        }
        if (target == this.panelOut) {
            setMusic(this.intro);
        }
        if (target == this.slideOut) {
            setMusic(this.outro);
        }
        if (this.host.getSettings().isEnabled()) {
            if (target == this.enterFade) {
                setState(110);
            }
            if (target == this.exitFade) {
                setState(20);
            }
        } else {
            if (target == this.enterFade) {
                setState(130);
            }
            if (target == this.exitFade) {
                setState(130);
            }
        }
        if (target == this.slideIn) {
            setState(50);
        }
    }

    public void onDeactivated(Widget target) {
    }

    /**
     * Only drops the reference; releaseFades recycles what is still non-null, so it will not
     * recycle a detached child.
     */
    public void onDetached(Widget source) {
        if (source == this.panelIn) {
            this.panelIn = null;
        }
        if (source == this.panelOut) {
            this.panelOut = null;
        }
        if (source == this.slideOut) {
            this.slideOut = null;
        }
        if (source == this.enterFade) {
            this.enterFade = null;
        }
        if (source == this.exitFade) {
            this.exitFade = null;
        }
        if (source == this.slideIn) {
            this.slideIn = null;
        }
    }

    /**
     * releaseResources inside applyConfig(ShapeWidget) leaves the state at 0, so the final
     * setState always takes effect. Texts are loaded before the overlay and the child widgets are
     * rebuilt.
     */
    protected void applyConfig(PooledWidget config) {
        super.applyConfig(config);
        if (!(config instanceof ShapeWidget)) {
            throw new RuntimeException(new StringBuffer(labels[1]).append(
                    config).toString());
        }
        ShapeWidget sw = (ShapeWidget) config;
        applyConfig(sw);
        applyOverlay(sw);
        applyFades(sw);
        // With settings disabled, errorSound is replaced by labels[0] and any previous one is
        // recycled; with settings enabled it keeps whatever it already held.
        if (!this.host.getSettings().isEnabled()) {
            if (this.errorSound != null) {
                this.errorSound.recycle();
            }
            this.errorSound = PooledText.of(labels[0]);
        }
        // A null or empty errorSound starts the machine in 40; anything else starts it in 10,
        // which also clears the pages.
        if (this.errorSound == null || this.errorSound.length() == 0) {
            setState(40);
        } else {
            setState(10);
        }
    }

    /**
     * Frees the overlay, children and texts before the base class releases its own state.
     */
    protected void release() {
        releaseOverlay();
        releaseFades();
        releaseResources();
        super.release();
    }

    protected void onResume() {
        super.onResume();
        updateOverlay();
    }

    protected void onTick(int dt) {
        super.onTick(dt);
        handleState(dt);
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Finishing is allowed only when the base class agrees and the state is 10.
     */
    protected boolean canFinish(Widget caller) {
        if (!super.canFinish(caller)) {
            return false;
        }
        return this.state == 10;
    }

    /**
     * init binds the instance taken from the pool to the controller before it is returned; dispose
     * only hands it back to the pool.
     */
    public static StateTransition obtain(NavigationController nc) {
        StateTransition transition = (StateTransition) pool.obtain();
        transition.init(nc);
        return transition;
    }

    public void dispose() {
        pool.free(this);
    }

    /**
     * Wraps the checked ClassNotFoundException in a NoClassDefFoundError that carries the same
     * message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    // decode the string constants
    static {
        // All four labels are built the same way, each char XORed with one of five keys chosen by
        // its index modulo 5. labels is assigned only after all four are done, and the pool is
        // created last.
        String[] temp = new String[4];
        char[] data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                default:
                    data[i] ^= 103;
                    break;
                case 0:
                    data[i] ^= 78;
                    break;
                case 1:
                    data[i] ^= 100;
                    break;
                case 2:
                    data[i] ^= 31;
                    break;
                case 3:
                    data[i] ^= 11;
                    break;
            }
        }
        temp[0] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                default:
                    data[i] ^= 103;
                    break;
                case 0:
                    data[i] ^= 78;
                    break;
                case 1:
                    data[i] ^= 100;
                    break;
                case 2:
                    data[i] ^= 31;
                    break;
                case 3:
                    data[i] ^= 11;
                    break;
            }
        }
        temp[1] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                default:
                    data[i] ^= 103;
                    break;
                case 0:
                    data[i] ^= 78;
                    break;
                case 1:
                    data[i] ^= 100;
                    break;
                case 2:
                    data[i] ^= 31;
                    break;
                case 3:
                    data[i] ^= 11;
                    break;
            }
        }
        temp[2] = new String(data).intern();
        data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                default:
                    data[i] ^= 103;
                    break;
                case 0:
                    data[i] ^= 78;
                    break;
                case 1:
                    data[i] ^= 100;
                    break;
                case 2:
                    data[i] ^= 31;
                    break;
                case 3:
                    data[i] ^= 11;
                    break;
            }
        }
        temp[3] = new String(data).intern();
        labels = temp;
        pool = new ObjectPool(StateTransition.class);
    }
}
