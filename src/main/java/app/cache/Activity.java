/*
 * Runs one Engine for the host: onStart gets an engine from createEngine and gives it the
 * background and top/bottom text refs. It then applies the foreground timing, resolves the
 * session's source to a Frame and runs it. Tick, draw and input events go to the engine between
 * lock(this) and unlock(this), and are skipped while no engine exists. Pooled text refs are taken
 * with acquire and handed back with release, either on replacement or in destroy. onFinish
 * releases the engine and the session, and writes any failure to the registry's error log.
 */
package app.cache;

import app.cache.data.Frame;
import app.cache.data.Session;
import app.core.AbstractGame;

import neat.util.PooledText;
import neat.util.TextBuilder;
import neat.common.pool.Token;
import neat.system.ObjectPool;
import neat.system.Subsystem;
import neat.system.ServiceRegistry;
import neat.system.applet.AppletHost;
import neat.system.applet.InputListener;
import neat.system.applet.KeyPressInput;
import neat.system.applet.KeyReleaseInput;
import neat.system.applet.MouseMoveInput;
import neat.system.applet.MousePressInput;
import neat.system.applet.MouseReleaseInput;
import neat.system.applet.MouseWheelEvent;
import neat.system.graphics.renderer.Renderer;
import neat.system.timer.DrawEvent;
import neat.system.event.TickEvent;
import neat.system.timer.Ticker;

public abstract class Activity extends Subsystem implements InputListener {

    /**
     * Set in beginFrame and cleared by tearDown or destroy; every event handler checks it for null
     * before use.
     */
    private Engine engine = null;
    /**
     * Stored as given, with no acquire. Its source must resolve to a Frame when onStart runs, and
     * it is released by releaseSession.
     */
    private Session session = null;

    /**
     * Held reference handed to the engine as its background texture in beginFrame.
     */
    private PooledText loadRef = null;
    /**
     * Foreground flag and delay, pushed to the ticker, the host and the engine by applyState.
     */
    private boolean foreground;
    private long delayMs;

    /**
     * Passed to engine.setTopAndBottom only when at least one of the pair is non-null; released in
     * destroy.
     */
    private PooledText initRef = null;
    private PooledText restoreRef = null;

    private PooledText firstRef = null;
    private PooledText secondRef = null;

    /**
     * Per-run counters, all reset by resetCounters.
     */
    private int frameIndex;
    private int subIndex;
    private long startTime;
    private long lastTime;
    private long accumulated;

    public void setSession(Session session) {
        this.session = session;
    }

    private void releaseSession() {
        if (session != null) {
            session.release();
            session = null;
        }
    }

    /**
     * The old ref is released before the new one is acquired, so each ref this holds has exactly
     * one acquire of its own. A null argument only clears the field.
     */
    public void setLoadRef(PooledText ref) {
        if (loadRef != null) {
            loadRef.release();
            loadRef = null;
        }
        if (ref != null) {
            loadRef = ref.acquire();
        }
    }

    /**
     * Applied at once. If the engine does not exist yet, beginFrame calls applyState again after
     * creating it, so the engine still gets these values.
     */
    public void setForeground(boolean value, long delay) {
        foreground = value;
        delayMs = delay;
        applyState();
    }

    /**
     * Foreground sets a ticker interval of 1 and a host limit of 0, background sets 10 and 100. A
     * missing service is skipped, and the engine gets the same flag and delay under its lock.
     */
    private void applyState() {
        Ticker pacer = (Ticker) getService(Ticker.TYPE);
        if (pacer != null) {
            if (foreground) {
                pacer.setInterval(1L);
            } else {
                pacer.setInterval(10L);
            }
        }
        AppletHost host = (AppletHost) getService(AppletHost.TYPE);
        if (host != null) {
            if (foreground) {
                host.setLimit(0);
            } else {
                host.setLimit(100);
            }
        }
        if (engine != null) {
            engine.lock(this);
            engine.setTiming(foreground, delayMs);
            engine.unlock(this);
        }
    }

    /**
     * Both old refs are released before either new one is acquired, and a null argument leaves its
     * slot empty. Engine reads these through currentActivity.
     */
    public void setRefs(PooledText first, PooledText second) {
        if (firstRef != null) {
            firstRef.release();
            firstRef = null;
        }
        if (secondRef != null) {
            secondRef.release();
            secondRef = null;
        }
        if (first != null) {
            firstRef = first.acquire();
        }
        if (second != null) {
            secondRef = second.acquire();
        }
    }

    public PooledText getFirstRef() {
        return firstRef;
    }

    public PooledText getSecondRef() {
        return secondRef;
    }

    /**
     * Does nothing unless AbstractGame.hasLogo is set. It joins the logo and loading textures,
     * skipping any that are null, and passes the result with loadingFrameTexture to
     * host.putObject.
     */
    final void reportStats() {
        if (!AbstractGame.hasLogo) {
            return;
        }
        AppletHost host = (AppletHost) getService(AppletHost.TYPE);
        TextBuilder builder = TextBuilder.obtain();
        if (AbstractGame.logoTexture != null) {
            builder.append(AbstractGame.logoTexture);
        }
        if (AbstractGame.loadingTexture != null) {
            builder.append(AbstractGame.loadingTexture);
        }
        host.putObject(builder.build(),
                AbstractGame.loadingFrameTexture);
    }

    /**
     * Also zeroes the static frameCount and tickCount, which all instances share; lastTime of -1
     * means no time has been recorded yet.
     */
    protected void resetCounters() {
        frameIndex = 0;
        subIndex = 0;
        startTime = System.currentTimeMillis();
        lastTime = -1L;
        accumulated = 0L;
        frameCount = 0;
        tickCount = 0;
    }

    /**
     * Order matters: applyState runs after the engine exists so that the engine gets the timing.
     * The frame is attached and run under one lock. A source that does not resolve to a Frame
     * throws with errorMessage followed by the session.
     */
    private void beginFrame() {
        requireService(AppletHost.TYPE);
        requireService(Ticker.TYPE);

        engine = createEngine();
        engine.setBackgroundTexture(loadRef);
        if (initRef != null || restoreRef != null) {
            engine.setTopAndBottom(initRef, restoreRef);
        }

        applyState();
        engine.lock(this);
        Token token = session.source.resolve();
        if (!(token instanceof Frame)) {
            throw new RuntimeException(errorMessage + session);
        }
        engine.attachFrame((Frame) token);
        engine.runFrame();
        engine.unlock(this);
    }

    /**
     * Reaches the superclass onStop, since this class overrides onStop.
     */
    private void stopBase() {
        super.onStop();
    }

    /**
     * Locks only if the engine is not already locked, so release always runs under the lock. The
     * session is released only when an engine existed.
     */
    private void tearDown() {
        if (engine != null) {
            if (!engine.isLocked()) {
                engine.lock(this);
            }
            engine.release();
            engine = null;
            releaseSession();
        }
    }

    /**
     * Supplies the engine; called once from each beginFrame.
     */
    abstract protected Engine createEngine();

    protected void onStart() {
        beginFrame();
    }

    protected void onStop() {
        stopBase();
    }

    /**
     * Teardown errors stay inside this method and never reach the caller.
     */
    protected void onFinish() {
        try {
            tearDown();
        } catch (Throwable t) {
            // the teardown error goes to the error log; failures while reporting it are ignored
            try {
                java.io.PrintStream log = ((ServiceRegistry) getService(ServiceRegistry.TYPE)).getErrorLog();
                t.printStackTrace(log);
                log.flush();
            } catch (Throwable ignored) {
            }
        }
    }

    protected int getPriority() {
        return 1;
    }

    /**
     * ObjectPool.cleanup runs on every tick, with or without an engine, and elapsed is cut to int.
     * If stepping cleared the engine field, the method returns without unlocking, because there is
     * no engine left to unlock.
     */
    public void receiveEvent(TickEvent event) {
        ObjectPool.cleanup();
        if (engine != null) {
            engine.lock(this);
            engine.stepBy((int) event.elapsed);
            if (engine == null) {
                return;
            }
            engine.unlock(this);
            System.currentTimeMillis();
        }
    }

    /**
     * The engine flushes under its lock, and the renderer presents on every draw event, even with
     * no engine.
     */
    public void receiveEvent(DrawEvent entity) {
        if (engine != null) {
            engine.lock(this);
            engine.flush();
            engine.unlock(this);
        }
        ((Renderer) getService(Renderer.TYPE)).present();
    }

    /**
     * Each input handler below follows the same pattern: it forwards the event under the engine
     * lock and ignores it when there is no engine.
     */
    public void receiveEvent(KeyPressInput message) {
        if (engine != null) {
            engine.lock(this);
            engine.forwardEvent(message);
            engine.unlock(this);
        }
    }

    public void receiveEvent(KeyReleaseInput message) {
        if (engine != null) {
            engine.lock(this);
            engine.forwardEvent(message);
            engine.unlock(this);
        }
    }

    public void receiveEvent(MousePressInput message) {
        if (engine != null) {
            engine.lock(this);
            engine.forwardEvent(message);
            engine.unlock(this);
        }
    }

    public void receiveEvent(MouseMoveInput message) {
        if (engine != null) {
            engine.lock(this);
            engine.forwardEvent(message);
            engine.unlock(this);
        }
    }

    public void receiveEvent(MouseReleaseInput message) {
        if (engine != null) {
            engine.lock(this);
            engine.forwardEvent(message);
            engine.unlock(this);
        }
    }

    public void receiveEvent(MouseWheelEvent message) {
        if (engine != null) {
            engine.lock(this);
            engine.forwardEvent(message);
            engine.unlock(this);
        }
    }

    /**
     * Static, so all instances share them; resetCounters zeroes frameCount and tickCount but not
     * layerIndex.
     */
    public static int frameCount, tickCount, layerIndex = 0;

    private static Class classRef;

    /**
     * Starts in background with no delay. Nothing reaches the services here; applyState runs only
     * from setForeground or onStart.
     */
    public void init() {
        super.init();
        foreground = false;
        delayMs = 0L;
        resetCounters();
    }

    public void onTick() {
    }

    /**
     * The engine field is cleared so later events are ignored; the session and every held text ref
     * are then released.
     */
    public void destroy() {
        super.destroy();
        engine = null;
        releaseSession();
        if (loadRef != null) {
            loadRef.release();
            loadRef = null;
        }
        if (initRef != null) {
            initRef.release();
            initRef = null;
        }
        if (restoreRef != null) {
            restoreRef.release();
            restoreRef = null;
        }
        if (firstRef != null) {
            firstRef.release();
            firstRef = null;
        }
        if (secondRef != null) {
            secondRef.release();
            secondRef = null;
        }
    }

    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Built once at class load by xorChars then xorToString; used as the prefix of beginFrame's
     * exception.
     */
    private static String errorMessage = xorToString(xorChars(""));
    public static final Object TYPE = Activity.class;

    // single-character strings get their first char unmasked here
    private static char[] xorChars(String text) {
        // Works on this array in place. Empty arrays and arrays of two or more chars come back
        // unchanged, so only a one-char array reaches the XOR below.
        char[] chars = text.toCharArray();
        int length;
        if (chars.length == 0) return chars;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] ^= 0x1a;
        return chars;
    }

    /**
     * XORs each char in place with a key chosen by index % 5, then returns the interned result.
     * ready starts false only for length 1, so that char is processed before the length check; an
     * empty array returns at once.
     */
    private static String xorToString(char[] chars) {
        int index = 0, length = chars.length;
        boolean ready = length != 1;
        while (true) {
            if (ready) {
                if (length <= index) {
                    return new String(chars).intern();
                }
                ready = false;
            }
            char key;
            // Keys repeat every five chars, e.g. index 7 gives 7 % 5 = 2, so key 88.
            switch (index % 5) {
                case 0: key = (char) 107;
                    break;
                case 1: key = (char) 4;
                    break;
                case 2: key = (char) 88;
                    break;
                case 3: key = (char) 14;
                    break;
                default: key = (char) 26;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
            ready = true;
        }
    }
}
