/*
 * Drives a scale value from 0 up to 1 and back down for every widget the view holds. onTick
 * advances it, and refresh and notifyProgressListeners push it to the widgets. An integer state
 * selects the phase: 0 is idle, 1 raises progress over duration, 2 holds, and 3 lowers progress
 * over fadeOutDuration. States 10, 11 and 12 raise a second value, visualProgress, toward speed,
 * hold it, and lower it again, and meanwhile the shown scale is progress times one minus
 * visualProgress. play, stop, pause and resume only switch states, and the numbers change only in
 * advance; applyConfig must run first to fill the timings and the position Rect.
 */
package app.game;

import neat.util.PooledIterator;
import app.gfx.geom.Rect;
import app.scene.actor.PooledWidget;
import app.scene.actor.AbstractWidget;
import app.scene.actor.ProxyRef;

public abstract class FadeTransition extends NavigationViewBase {
    /**
     * Rect owned by this view: applyConfig stores a copy() or a pooled Rect here, and reset
     * releases it and leaves the field null.
     */
    private Rect position = null;
    private int state;
    /**
     * Set once progress passes 0.5 in state 1, so onMidpoint fires once per play; play clears it
     * again.
     */
    private boolean halfway;
    private float progress;
    /**
     * Second value used only in states 10 to 12, moving between 0 and speed; getProgress uses it
     * as a reducing factor.
     */
    private float visualProgress;
    private boolean looping;
    /**
     * Sum of dt, reset when states 2 and 11 are entered; state 2 compares it with delay.
     */
    private int elapsed;
    private int delay;
    private float duration;
    private float inSpeed;
    private float outSpeed;
    private float fadeOutDuration;
    /**
     * -1 means no target has been set, and getTarget then reports 0.
     */
    private int pendingTarget;
    private boolean autoRelease;
    private float speed;
    /**
     * Prefix of the exception message thrown when applyConfig receives a config of the wrong type;
     * the static block fills it once.
     */
    private static String typeName;

    /**
     * Loads the timings and flags from config and restarts the run at state 0 with progress 0, no
     * midpoint seen and no pending target. reset runs first so that a Rect from an earlier config
     * is released before the new one replaces it.
     */
    private void applyConfig(AbstractWidget config) {
        reset();
        this.looping = config.visibleFlag;
        this.delay = config.frameIndex;
        this.state = 0;
        this.elapsed = 0;
        this.progress = 0.0f;
        this.duration = config.rowCount;
        this.fadeOutDuration = config.selectedIndex;
        this.autoRelease = config.dirtyFlag;
        // Stores layoutHandle.copy() rather than the handle itself; without a handle a fresh
        // pooled Rect is obtained.
        if (config.layoutHandle != null) {
            this.position = config.layoutHandle.copy();
        } else {
            this.position = Rect.obtain();
        }
        this.inSpeed = config.offsetX;
        this.outSpeed = config.offsetY;
        this.speed = config.scaleFactor;
        this.halfway = false;
        this.pendingTarget = -1;
    }

    private void reset() {
        this.state = 0;
        if (this.position != null) {
            this.position.release();
            this.position = null;
        }
    }

    /**
     * Starts the rise from idle (0) or from partway through a fall (3). progress is not reset, so
     * a replay during state 3 climbs from the current value. From 10 it switches to 12, and any
     * other state ignores the call.
     */
    public void play() {
        if (this.state != 0 && this.state != 3) {
            if (this.state == 10) {
                this.state = 12;
                refresh();
                return;
            }
            return;
        }
        this.state = 1;
        this.halfway = false;
        refresh();
    }

    /**
     * Begins the fall. When idle it only marks itself removed if autoRelease is set, and a repeat
     * call during state 3 is ignored.
     */
    public void stop() {
        if (this.state == 0) {
            if (this.autoRelease) {
                this.host.markRemoved(this);
            }
            return;
        }
        if (this.state == 3) {
            return;
        }
        // States 10 to 12 display a reduced value, so that value is written into progress first
        // and the fall starts from what is on screen; e.g. progress 1 and visualProgress 0.4 make
        // the fall begin at 0.6 instead of jumping to 1.
        if (this.isFadingOut()) {
            this.progress = this.getProgress();
        }
        this.state = 3;
        refresh();
    }

    /**
     * Starts raising visualProgress (state 10) from the hold (2) or while it is being lowered
     * (12); other states ignore the call.
     */
    public void resume() {
        if (this.state == 12 || this.state == 2) {
            this.state = 10;
            refresh();
        }
    }

    /**
     * From 10 or 11, starts lowering visualProgress; once it reaches 0, advance returns to the
     * hold state 2.
     */
    public void pause() {
        if (this.state != 10) {
            if (this.state != 11) {
                return;
            }
        }
        this.state = 12;
        refresh();
    }

    final void setTarget(int pid) {
        this.pendingTarget = pid;
        refresh();
    }

    public boolean isRunning() {
        return this.state != 0;
    }

    public boolean isFading() {
        return this.state == 2 || this.isFadingOut();
    }

    public boolean isFinishedState() {
        boolean t1 = this.state == 3;
        if (!t1) {
            t1 = this.state == 0;
        }
        return t1;
    }

    /**
     * States 10, 11 and 12 are the ones in which getProgress applies the visualProgress factor.
     */
    public boolean isFadingOut() {
        boolean t1 = this.state == 10;
        if (!t1) {
            t1 = this.state == 12;
            if (!t1) {
                t1 = this.state == 11;
            }
        }
        return t1;
    }

    /**
     * elapsed grows in every state, idle included, so each timed phase clears it on entry.
     */
    private void advance(int dt) {
        this.elapsed += dt;
        switch (this.state) {
            case 0:
                return;
            case 1:
                // A zero duration completes the rise in a single tick instead of dividing by zero.
                // Example: duration 400 and dt 100 add 0.25 per tick, so the midpoint fires on the
                // 2nd tick and state 2 begins on the 4th.
                if (this.duration == 0.0f) {
                    this.progress = 1.0f;
                } else {
                    this.progress += 1.0f / this.duration * dt;
                }
                if (!this.halfway && this.progress >= 0.5f) {
                    this.halfway = true;
                    onMidpoint();
                }
                // Overshoot is clamped to 1, and elapsed is cleared so the hold delay counts from
                // this tick.
                if (this.progress >= 1.0f) {
                    this.progress = 1.0f;
                    this.state = 2;
                    this.elapsed = 0;
                    refresh();
                }
                notifyProgress();
                break;
            case 2: {
                boolean finished = false;
                // With a delay, the hold ends once elapsed reaches the delay and shouldHold is
                // false, or at delay + 3000 regardless; e.g. delay 1000 ends somewhere between
                // 1000 and 4000. Without a delay only shouldHold can end it, and the default
                // returns true, so the hold lasts until a call changes the state.
                if (this.delay != 0) {
                    // holding may extend the delay by at most 3000
                    if (this.elapsed >= this.delay
                            && (!this.shouldHold() || this.elapsed >= this.delay + 3000)) {
                        finished = true;
                    }
                } else if (!this.shouldHold()) {
                    finished = true;
                }
                if (finished) {
                    this.state = 3;
                    refresh();
                }
                break;
            }
            case 3:
                // Mirrors the rise using fadeOutDuration, and a zero value drops progress to 0 at
                // once.
                if (this.fadeOutDuration == 0.0f) {
                    this.progress = 0.0f;
                } else {
                    this.progress -= 1.0f / this.fadeOutDuration * dt;
                }
                if (this.progress <= 0.0f) {
                    this.progress = 0.0f;
                    this.state = 0;
                    refresh();
                }
                notifyProgress();
                // Fires only on the tick that reached idle, and the method returns right after
                // markRemoved.
                if (this.state == 0 && this.autoRelease) {
                    this.host.markRemoved(this);
                    return;
                }
                break;
            case 10:
                // visualProgress climbs by speed/inSpeed per unit of dt; e.g. speed 0.5, inSpeed
                // 250 and dt 50 add 0.1 per tick, so state 11 begins after five ticks.
                if (this.inSpeed == 0.0f) {
                    this.visualProgress = this.speed;
                } else {
                    this.visualProgress += this.speed / this.inSpeed * dt;
                }
                if (this.visualProgress >= this.speed) {
                    this.visualProgress = this.speed;
                    this.state = 11;
                    this.elapsed = 0;
                    refresh();
                }
                notifyProgress();
                break;
            case 12:
                // Falls at speed/outSpeed per unit of dt and returns to state 2 at 0. elapsed is
                // not cleared here, so the hold delay is checked against the time already counted.
                if (this.outSpeed == 0.0f) {
                    this.visualProgress = 0.0f;
                } else {
                    this.visualProgress -= this.speed / this.outSpeed * dt;
                }
                if (this.visualProgress <= 0.0f) {
                    this.visualProgress = 0.0f;
                    this.state = 2;
                    refresh();
                }
                notifyProgress();
                break;
            default:
                break;
        }
    }

    private void notifyProgress() {
        this.notifyProgressListeners(this.getProgress());
    }

    /**
     * Value sent to widgets: 0 when idle, otherwise progress, reduced in states 10 to 12; e.g.
     * progress 0.8 and visualProgress 0.25 give 0.8 × 0.75 = 0.6.
     */
    protected float getProgress() {
        if (this.state == 0) {
            return 0.0f;
        }
        if (this.isFadingOut()) {
            return this.progress * (1.0f - this.visualProgress);
        }
        return this.progress;
    }

    /**
     * Same as getProgress but without the visualProgress factor.
     */
    protected float getRawProgress() {
        if (this.state != 0) {
            return this.progress;
        }
        return 0.0f;
    }

    /**
     * Writes into the owned Rect with set() instead of keeping the argument, and skips the widget
     * update when nothing changed.
     */
    protected void setPosition(Rect position) {
        if (this.position.sameAs(position)) {
            return;
        }
        this.position.set(position);
        this.notifyPosition();
    }

    protected Rect getPosition() {
        return this.position;
    }

    protected void onSignal(ProxyRef frame) {
    }

    /**
     * Every state change calls this; here it re-sends the current progress, and subclasses may
     * override it.
     */
    protected void refresh() {
        this.notifyProgress();
    }

    /**
     * The iterator is pooled, so it is handed back with recycle once every widget has its new
     * scale.
     */
    protected void notifyProgressListeners(float progress) {
        PooledIterator iterator = this.iterateWidgets();
        while (iterator.hasNext()) {
            ((Widget) iterator.next()).setScale(progress);
        }
        iterator.recycle();
    }

    /**
     * Default keeps state 2 going (see advance); a subclass can override it to end the hold
     * sooner.
     */
    protected boolean shouldHold() {
        return true;
    }

    protected void notifyPosition() {
        PooledIterator iterator = this.iterateWidgets();
        while (iterator.hasNext()) {
            ((Widget) iterator.next()).setArea(this.getPosition());
        }
        iterator.recycle();
    }

    /**
     * super.applyConfig runs first; a config that is not an AbstractWidget is rejected before any
     * field here changes, with typeName and the config in the message.
     */
    protected void applyConfig(PooledWidget config) {
        super.applyConfig(config);
        if (!(config instanceof AbstractWidget)) {
            throw new RuntimeException(new StringBuffer(typeName).append(
                    config).toString());
        }
        this.applyConfig((AbstractWidget) config);
    }

    /**
     * reset gives back the Rect before the base class releases its own state.
     */
    protected void release() {
        reset();
        super.release();
    }

    protected void onTick(int dt) {
        super.onTick(dt);
        this.advance(dt);
    }

    /**
     * Gives a newly attached widget the current area and scale at once, so it matches the widgets
     * already attached.
     */
    protected void attach(Widget target) {
        super.attach(target);
        target.setArea(this.getPosition());
        target.setScale(this.getProgress());
    }

    protected void detach(Widget target) {
        super.detach(target);
    }

    /**
     * Reports 0 until setTarget stores a non-negative id.
     */
    protected int getTarget() {
        if (this.pendingTarget < 0) {
            return 0;
        }
        return this.pendingTarget;
    }

    public abstract void dispose();

    // decode the string constant
    static {
        // typeName is set once at class load, after each char of the literal is XORed with one of
        // five keys picked by its index modulo 5.
        char[] data = "".toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
                default:
                    data[i] ^= 49;
                    break;
                case 0:
                    data[i] ^= 5;
                    break;
                case 1:
                    data[i] ^= 43;
                    break;
                case 2:
                    data[i] ^= 91;
                    break;
                case 3:
                    data[i] ^= 113;
                    break;
            }
        }
        typeName = new String(data).intern();
    }
}
