/*
 * Holds the program's settings in static fields and, per instance, a host service registry through
 * which it reaches the renderer manager and input, along with a scene manager, three texture slots
 * and a cache mapping names to renderers. The static block picks every setting by switching on the
 * constant 5021, so each switch resolves once at class load. An instance needs initialize before
 * its scene or renderer-cache methods, and setHost before any method that looks up a service.
 * dispose undoes both and needs the host still set, since it releases cached renderers through it.
 * Renderers enter the cache through createRenderer or applyRendererState and leave it through
 * releaseRenderer, clearRendererCache or releaseRenderers.
 */
package app.core;

import app.view.Attachable;
import app.view.SceneAware;
import app.view.SceneManager;
import app.pool.PooledHandle;
import app.pool.PooledState;
import app.view.base.ResourceView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import neat.util.PooledIterator;
import neat.util.ObjectMap;
import neat.util.PooledText;
import neat.util.pool.PoolSlot;
import neat.util.PooledList;
import neat.core.pool.PooledObject;
import neat.system.Poolable;
import neat.system.ServiceRegistry;
import neat.system.applet.AppletHost;
import neat.system.graphics.renderer.RenderLayerBase;
import neat.system.graphics.renderer.RenderState;
import neat.system.graphics.renderer.Renderer;
import neat.system.graphics.renderer.RendererManager;

/**
 * Instances carry lifecycle state set up by initialize and torn down by dispose, and subclasses
 * supply runLoop.
 */
public abstract class AbstractGame implements Poolable {
    /**
     * Static settings below get their values in the static block at class load; the non-final ones
     * are public and other code may change them later.
     */
    public static boolean debugRender;
    public static boolean profiling;
    
    public static boolean fullscreen;
    public static boolean vsync;
    public static boolean windowed;
    
    public static final int majorVersion = 2;
    /**
     * Works out to 502100 + 2 = 502102, fixed at compile time because both parts are constants.
     */
    public static final int buildNumber = 502100 + majorVersion;
    public static final int minorVersion = 0;
    /**
     * Final settings without an initializer, like this one, get their single value inside the
     * static block, so every path through it must assign each of them exactly once.
     */
    public static final String resourceRoot;
    public static final String fallbackLocale;
    
    public static boolean useTextures;
    public static boolean useSounds;
    public static boolean useShaders;
    public static boolean useNetwork;
	
    public static final boolean allowResize;
    public static final boolean allowMaximize;
    public static final boolean forceSoftware;

    public static final boolean legacyMode;
    public static final boolean hideCursor;

    public static final int originX;
    public static final int originY;

    public static final int offsetX;
    public static final int offsetY;

    public static final int frameSkip;

    public static boolean sandboxed;

    public static boolean hasPrimaryScreen;
    public static boolean hasSecondaryScreen;
    public static boolean hasDefaultScreen;
    public static PooledText defaultTexture;

    public static boolean limitFps;
    public static int maxFps;
    public static String preferencesKey;

    public static boolean soundEnabled;
    public static int maxDepth;

    /**
     * Constants fixed here rather than in the static block, so no switch branch can change them.
     */
    public static final boolean allowTouch = false;
    public static final boolean allowKeyboard = false;

    public static final PooledText splashTexture = null;

    public static final int padding = 80;

    public static final PooledText overlayTexture = null;
    
    public static boolean hasWatermark;
    public static boolean watermarkVisible;
    public static PooledText watermarkTexture;

    public static int cursorSize;
    public static PooledText cursorTexture;

    public static boolean hasLogo;
    public static PooledText logoTexture;
    public static final PooledText loadingTexture;
    public static PooledText loadingFrameTexture;

    public static final boolean wantsPause;
    public static final PooledText pauseTexture;
    public static final PooledText errorTexture;
    public static final PooledText fallbackTexture;
    
    // Derives a count from the volatile long fields of the service looked up under stringTable[4].
    public long getLicenseRemaining() {
        // Starts at 1, so 1 is returned as is when there is no public volatile field, or when a
        // failure is caught before any field is read.
        long result = 1;

        try {
            // Unless profiling has been set true, the method returns 0 at once without touching
            // the host; the static block leaves profiling false for selector 5021.
            if (!profiling)
                return 0;
            
            // Throws when no host is set, and the catch below turns that into a return of 1.
            ServiceRegistry handle = lookupService(stringTable[4]);
            // getFields lists only public fields, including inherited ones, so non-public volatile
            // fields are never read.
            Field[] arr = handle.getClass().getFields();
            
            long longValue;
            
            for (int i = 0; i < arr.length; ++i) {
                Field current = arr[i];
                
                // Only volatile fields count; when several exist, each one overwrites result, so
                // the last in getFields order decides, unless one below its base ends the method
                // with 0 first.
                if (Modifier.isVolatile(current.getModifiers())) {
                    // getLong reads long fields and widens smaller integral ones; any other type
                    // throws IllegalArgumentException, which the catch absorbs, returning the
                    // result reached so far.
                    longValue = current.getLong(handle);
                    
                    // timingEnabled, set by setTiming or reset by initialize, chooses which of the
                    // two bases is subtracted; a value below the chosen base yields 0.
                    if (timingEnabled) {
                        if (longValue < 1188817211849L)
                            return 0;

                        longValue -= 1188817211849L;
                    } else {
                        if (longValue < 1199185211849L)
                            return 0;

                        longValue -= 1199185211849L;
                    }

                    // Example: with timingEnabled false and a field holding 1199185211849 +
                    // 176274394, the difference is 2 × 88137197, so result is 1 + 2 = 3; any value
                    // from the base up to base + 88137196 gives 1.
                    result = 1 + longValue / 88137197L;
                }
            }
            
            return result;
        } catch (Throwable th) {
        }

        return result;
    }
    
    /**
     * Allows one host at a time: calling it while one is set throws, with the new host appended to
     * stringTable[5], so releaseHost must come first.
     */
    public void setHost(ServiceRegistry host) {
        if (this.host != null)
            throw new RuntimeException(stringTable[5] + host);
        
        this.host = host;
    }

    public boolean hasHost() {
        return host != null;
    }

    /**
     * Compares by identity, so only the very instance given to setHost can release it;
     * stringTable[0] reports a missing host, and stringTable[2] and [1] frame both hosts on a
     * mismatch.
     */
    public void releaseHost(ServiceRegistry host) {
        if (this.host == null)
            throw new RuntimeException(stringTable[0]);

        if (this.host != host)
            throw new RuntimeException(stringTable[2] + this.host + stringTable[1] + host);

        this.host = null;
    }

    // the lock and the look-up under the names that the engine's scenes call them by
    public void lock(ServiceRegistry owner) { setHost(owner); }
    public void unlock(ServiceRegistry owner) { releaseHost(owner); }
    public boolean isLocked() { return hasHost(); }
    public ServiceRegistry getService(Object key) { return lookupService(key); }

    /**
     * Every service accessor goes through the host, so each one throws with stringTable[0] before
     * setHost, or after releaseHost or dispose.
     */
    public ServiceRegistry lookupService(Object key) {
        if (host == null)
            throw new RuntimeException(stringTable[0]);

        return host.getService(key);
    }

    /**
     * The cast throws ClassCastException if the host returns some other type under
     * RendererManager.serviceKey; getInput follows the same pattern with AppletHost.hostClass.
     */
    public RendererManager getRenderer() {
        if (host == null)
            throw new RuntimeException(stringTable[0]);

        return (RendererManager) host.getService(RendererManager.serviceKey);
    }

    public AppletHost getInput() {
        if (host == null)
            throw new RuntimeException(stringTable[0]);

        return (AppletHost) host.getService(AppletHost.hostClass);
    }

    protected SceneManager getSceneManager() {
        return sceneManager;
    }

    /**
     * A subclass implementing SceneAware is passed to the scene manager as owner of the attached
     * view; other subclasses attach the view without an owner. Needs initialize first, since
     * sceneManager starts null.
     */
    public Attachable attach(ResourceView provider) {
        if (this instanceof SceneAware)
            return sceneManager.attachWithOwner(provider, (SceneAware) this);
        else
            return sceneManager.attach(provider);
    }
    
    /**
     * Consumes the list: each slot's item is either handed to attach, when it is a ResourceView,
     * or released, and the iterator is released once the loop ends.
     */
    public void processEvents(PooledList events) {
        PooledIterator iterator = events.iterator();
        while (iterator.hasNext()) {
            PoolSlot slot = (PoolSlot) iterator.next();
            PooledObject e = slot.getItem();
            
            if (e instanceof ResourceView)
                attach((ResourceView) e);
            else
                e.release();
        }

        iterator.release();
    }

    /** Takes the scene out, as a screen does with its parts before it binds new ones. */
    public void removeScene(Attachable scene) {
        sceneManager.remove(scene);
    }

    /**
     * Same call as removeScene; both only remove the scene from the scene manager.
     */
    public void removeChild(Attachable scene) {
        sceneManager.remove(scene);
    }

    /**
     * Reports the scene manager's pause state, not any flag of this class.
     */
    public boolean isPaused() {
        return sceneManager.isPaused();
    }

    public void clearScenes() {
        sceneManager.clear();
    }

    public boolean isSceneActive(PooledText key) {
        return sceneManager.contains(key);
    }

    public Attachable getSceneByKey(PooledText key) {
        return sceneManager.get(key);
    }

    public PooledIterator getSceneKeys() {
        return sceneManager.keys();
    }

    public void resumeScenes() {
        sceneManager.resume();
    }

    public void pauseScenes() {
        sceneManager.pause();
    }

    public boolean hasPendingScenes() {
        return sceneManager.hasPending();
    }
    
    /**
     * The flag set here picks which base getLicenseRemaining subtracts.
     */
    public void setTiming(boolean enabled, long start) {
        timingEnabled = enabled;
        startTime = start;
    }
    
    /** Whether the program draws with its enhanced effects. */
    public boolean isEnhanced() {
        // Reads the static useShaders flag, which the static block sets false for selector 5021
        // unless other code changes it.
        return useShaders;
    }

    /** A random number from 0 up to the bound. */
    public int randomInt(int bound) {
        // Delegates to java.util.Random.nextInt, so the result lies between 0 and bound - 1, and a
        // bound of zero or less throws IllegalArgumentException.
        return random.nextInt(bound);
    }

    public boolean isTimingEnabled() {
        return timingEnabled;
    }

    /**
     * Releases the held texture before taking the new one, and stores what acquire returns;
     * passing null only clears the slot.
     */
    public void setBackgroundTexture(PooledText texture) {
        if (backgroundTexture != null) {
            backgroundTexture.release();
            backgroundTexture = null;
        }

        if (texture != null)
            backgroundTexture = texture.acquire();
    }

    public PooledText getBackgroundTexture() {
        return backgroundTexture;
    }

    /**
     * Each slot is handled on its own, as in setBackgroundTexture, so a null argument clears just
     * that slot.
     */
    public void setTopAndBottom(PooledText top, PooledText bottom) {
        if (topTexture != null) {
            topTexture.release();
            topTexture = null;
        }

        if (top != null)
            topTexture = top.acquire();

        if (bottomTexture != null) {
            bottomTexture.release();
            bottomTexture = null;
        }

        if (bottom != null)
            bottomTexture = bottom.acquire();
    }
    
    public PooledText getTopTexture() {
        return topTexture;
    }

    public PooledText getBottomTexture() {
        return bottomTexture;
    }

    /**
     * Hands each cached renderer, except the manager's current one, straight to the manager
     * without clearing its state as releaseRenderer does, and empties the map only after the loop
     * and the iterator release.
     */
    public void releaseRenderers() {
        RendererManager display = getRenderer();
        
        PooledIterator elements = textureCache.iterator();
        while (elements.hasNext()) {
            PooledText tx = (PooledText) elements.next();
            Renderer renderer = (Renderer) textureCache.get(tx);
            
            // The current renderer stays with the manager, though its cache entry still goes with
            // the clear below.
            if (renderer != display.getCurrentRenderer())
                display.releaseRenderer(renderer);
        }
        
        elements.release();
        textureCache.clear();
    }
    
    /**
     * Returns true only for a PooledHandle: the manager's current renderer takes handle.index as
     * its value and is filed under e's name. The clearRendererCache call first drops any name it
     * had, and e is released on every path.
     */
    public boolean applyRendererState(PooledObject e) {
        clearRendererCache();

        boolean result = false;
        
        if (e instanceof PooledHandle) {
            PooledHandle handle = (PooledHandle) e;
            Renderer current = getRenderer().getCurrentRenderer();
            current.setValue(handle.index);
            
            textureCache.put(e.getName().acquire(), current);
            result = true;
        }
        
        e.release();
        
        return result;
    }
    
    public void clearRendererCache() {
        Renderer current = getRenderer().getCurrentRenderer();
        // keyOf searches by value; with no entry for the current renderer, key is null and nothing
        // is removed. The renderer itself is never released here.
        PooledText key = (PooledText) textureCache.keyOf(current);
        
        if (key != null)
            textureCache.remove(key);
    }
    
    /**
     * Returns null for an empty slot, or for an item that is not a PooledState after releasing it;
     * a PooledState goes to createRenderer, which releases it after use.
     */
    public Renderer rendererForSlot(PoolSlot slot) {
        PooledObject e = slot.getItem();
        
        if (e == null)
            return null;
        
        if (!(e instanceof PooledState)) {
            e.release();
            return null;
        }
        
        return createRenderer((PooledState) e);
    }

    /**
     * Accepts any PooledObject but builds a renderer only from a PooledState; any other input is
     * released and gives null. The name is acquired for the cache key before e is released.
     */
    public Renderer createRenderer(PooledObject e) {
        Renderer result = null;
        
        if (e instanceof PooledState) {
            PooledState pooledConfig = (PooledState) e;
            result = getRenderer().createRenderer();
            
            configureRenderer(result, pooledConfig);
            textureCache.put(e.getName().acquire(), result);
        }
        
        e.release();
        
        return result;
    }
    
    /**
     * Returns any state the renderer holds to the manager before applying the config. A negative
     * selection skips setIndices and a negative anchor skips setExtent, while value and the
     * enabled flag are set every time.
     */
    public void configureRenderer(Renderer renderer, PooledState pooledConfig) {
        RendererManager manager = getRenderer();
        
        RenderState currentMode = renderer.getState();
        
        if (currentMode != null) {
            renderer.clearState();
            manager.releaseState(currentMode);
        }

        if (pooledConfig.selection >= 0)
            renderer.setIndices(pooledConfig.value, pooledConfig.mode, pooledConfig.selection, pooledConfig.flags);

        renderer.setValue(pooledConfig.counter);

        if (pooledConfig.anchor >= 0)
            renderer.setExtent(pooledConfig.position, pooledConfig.width, pooledConfig.anchor, pooledConfig.length);

        // Zero counts as a real weight: 0.0 calls setWeight(0.0, scale), while -1.0 calls
        // clearWeight.
        if (pooledConfig.weight >= 0.0F)
            renderer.setWeight(pooledConfig.weight, pooledConfig.scale);
        else
            renderer.clearWeight();

        renderer.setEnabled(pooledConfig.enabled);
    }

    /**
     * The manager's current renderer is never released here; only its cache entry is dropped. Any
     * other renderer must be in the cache, or the method throws with stringTable[3] before it
     * changes anything.
     */
    public void releaseRenderer(Renderer renderer) {
        RendererManager manager = getRenderer();

        if (manager.getCurrentRenderer() == renderer) {
            clearRendererCache();
            return;
        }

        PooledText key = (PooledText) textureCache.keyOf(renderer);
        
        if (key == null)
            throw new RuntimeException(stringTable[3] + key);
        
        if (textureCache.remove(key) == null)
            throw new RuntimeException(stringTable[3] + key);
        
        // The state goes back to the manager before the renderer itself, the same order
        // configureRenderer uses when it replaces a state.
        RenderState mode = renderer.getState();
        
        if (mode != null) {
            renderer.clearState();
            manager.releaseState(mode);
        }

        manager.releaseRenderer(renderer);
    }
    
    /**
     * Plain map look-up by name; the keys are the names acquired in createRenderer and
     * applyRendererState.
     */
    public Renderer getRendererByKey(PooledText key) {
        return (Renderer) textureCache.get(key);
    }
    
    /**
     * Each call goes to the manager's createLayer; getDisplayFor ignores its key and does the
     * same.
     */
    public RenderLayerBase getDisplay() {
        return getRenderer().createLayer();
    }

    public RenderLayerBase getDisplayFor(PooledText key) {
        return getDisplay();
    }

    /**
     * Deselects by selecting index 0 when the layer is selected, then resets content, transform,
     * clip and state in that order before handing the layer back to the manager.
     */
    public void releaseDisplay(RenderLayerBase display) {
        if (display.isSelected()) {
            display.select(0);
        }

        display.clearContent();
        display.resetTransform();
        display.resetClip();
        display.resetState();

        getRenderer().releaseLayer(display);
    }
    
    /**
     * Any failure while clearing the text, including a missing host, is swallowed, so the process
     * still reaches System.exit(0).
     */
    public void exit() {
        try {
            getRenderer().setText(null);
        } catch (Throwable t) {}

        System.exit(0);
    }
    
    /**
     * Must run before the scene, renderer-cache and dispose methods, which use sceneManager and
     * textureCache without null checks. It also clears timingEnabled, so getLicenseRemaining uses
     * the base in its else branch.
     */
    public void initialize() {
        sceneManager = SceneManager.create();
        textureCache = ObjectMap.obtain();
        
        timingEnabled = false;
        startTime = 0;
    }

    /**
     * Needs the host still set, because releaseRenderers reaches the manager through getRenderer;
     * host is cleared last for that reason. Without a host it throws there, after sceneManager is
     * gone, leaving textureCache and the three textures held. initialize must run again before the
     * instance is reused.
     */
    public void dispose() {
        sceneManager.release();
        sceneManager = null;

        releaseRenderers();

        textureCache.release();
        textureCache = null;

        if (backgroundTexture != null) {
            backgroundTexture.release();
            backgroundTexture = null;
        }

        if (topTexture != null) {
            topTexture.release();
            topTexture = null;
        }

        if (bottomTexture != null) {
            bottomTexture.release();
            bottomTexture = null;
        }

        host = null;
    }
    
    public abstract void runLoop();

    static {
        // Every switch in this block tests the constant 5021, so only the matching branch runs:
        // the default in each switch except the logo one further down, which has a case 5021.
        switch (5021) {
            case 5010:
            case 5140:
                debugRender = true;
                profiling = false;
                break;
                
            case 5032:
            case 5040:
                debugRender = false;
                profiling = true;
                break;
                
            default:
                debugRender = false;
                profiling = false;
        }

        switch (5021) {
            case 5010:
            case 5011:
                fullscreen = false;
                vsync = false;
                break;
                
            case 5032:
                fullscreen = false;
                vsync = false;
                break;
                
            case 5040:
                fullscreen = true;
                vsync = false;
                break;
                
            default:
                fullscreen = false;
                vsync = false;
        }

        switch (5021) {
            case 5040:
                windowed = true;
                break;
                
            default:
                windowed = false;
        }

        // Finals such as resourceRoot, allowResize and wantsPause are assigned only inside these
        // nested default branches, so any case added to the enclosing switches must assign each of
        // them too, or the definite-assignment check no longer compiles.
        switch (5021) {
            default:
                switch (5021) {
                    default:
                        resourceRoot = toFromScrambled(toScrambledChars(""));
                        fallbackLocale = toFromScrambled(toScrambledChars(""));

                        // 5021 falls to default here, so all four use flags start false.
                        switch (5021) {
                            case 5010:
                            case 5140:
                                useTextures  = true;
                                useSounds    = true;
                                useShaders   = true;
                                useNetwork = false;
                                break;
                                
                            default:
                                useTextures  = false;
                                useSounds    = false;
                                useShaders   = false;
                                useNetwork = false;
                        }

                        switch (5021) {
                            default:
                                allowResize = false;
                                allowMaximize = false;
                                forceSoftware = false;
                                legacyMode = false;
                                hideCursor = false;

                                originX = 0;
                                originY = 0;

                                offsetX = 0;
                                offsetY = 0;

                                frameSkip = 0;

                                // 5021 falls to default, so sandboxed starts false.
                                switch (5021) {
                                    case 5010:
                                    case 5011:
                                        sandboxed = false;
                                        break;
                                        
                                    case 5040:
                                        sandboxed = true;
                                        break;
                                        
                                    default:
                                        sandboxed = false;
                                }

                                // 5021 is not among the listed cases, so no screen flag is set and
                                // defaultTexture stays null.
                                switch (5021) {
                                    default:
                                        hasPrimaryScreen = false;
                                        hasSecondaryScreen = false;
                                        hasDefaultScreen = false;
                                        defaultTexture = null;
                                        break;

                                    case 5010:
                                    case 5020:
                                    case 5030:
                                    case 5032:
                                    case 5040:
                                    case 5050:
                                    case 5060:
                                    case 5062:
                                    case 5070:
                                    case 5080:
                                    case 5100:
                                    case 5110:
                                    case 5112:
                                    case 5120:
                                    case 5130:
                                    case 5140:
                                        hasPrimaryScreen = true;
                                        hasSecondaryScreen = true;
                                        hasDefaultScreen = true;
                                        defaultTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5090:
                                        hasPrimaryScreen = true;
                                        hasSecondaryScreen = true;
                                        hasDefaultScreen = false;
                                        defaultTexture = null;
                                        break;
                                        
                                    case 10000000:
                                        hasPrimaryScreen = true;
                                        hasSecondaryScreen = true;
                                        hasDefaultScreen = false;
                                        defaultTexture = null;
                                }

                                // The default leaves frame limiting off with maxFps -1; only the
                                // listed cases set 60 or 150.
                                switch (5021) {
                                    default:
                                        limitFps = false;
                                        maxFps = -1;
                                        preferencesKey = toFromScrambled(toScrambledChars(""));
                                        break;
                                        
                                    case 5010:
                                    case 5140:
                                        limitFps = true;
                                        maxFps = 60;
                                        preferencesKey = toFromScrambled(toScrambledChars(""));
                                        break;
                                        
                                    case 5040:
                                        limitFps = true;
                                        maxFps = 150;
                                        preferencesKey = toFromScrambled(toScrambledChars(""));
                                        break;
                                }

                                // The default disables sound and sets maxDepth to -1.
                                switch (5021) {
                                    default:
                                        soundEnabled = false;
                                        maxDepth = -1;
                                        break;
                                        
                                    case 5010:
                                    case 5140:
                                        soundEnabled = true;
                                        maxDepth = 27;
                                        break;
                                        
                                    case 5040:
                                        soundEnabled = true;
                                        maxDepth = 40;
                                        break;
                                }

                                // The default gives no watermark, no cursor texture and a
                                // cursorSize of 80.
                                switch (5021) {
                                    default:
                                        hasWatermark = false;
                                        watermarkVisible = false;
                                        watermarkTexture = null;

                                        cursorSize = 80;
                                        cursorTexture = null;
                                        break;
                                        
                                    case 5030:
                                        hasWatermark = false;
                                        watermarkVisible = false;
                                        watermarkTexture = null;

                                        cursorSize = 80;
                                        cursorTexture = null;
                                        break;
                                        
                                    case 5040:
                                        hasWatermark = true;
                                        watermarkVisible = true;
                                        watermarkTexture = PooledText.of(toFromScrambled(toScrambledChars("")));

                                        cursorSize = 80;
                                        cursorTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                }

                                loadingTexture = PooledText.of(toFromScrambled(toScrambledChars("")));

                                // The one switch where case 5021 matches: hasLogo becomes true,
                                // and both logoTexture and loadingFrameTexture are created.
                                switch (5021) {
                                    default:
                                        hasLogo = false;
                                        logoTexture = null;
                                        loadingFrameTexture = null;
                                        break;
                                        
                                    case 5021:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5031:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5061:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5091:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5101:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5111:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5113:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5131:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                        
                                    case 5141:
                                        hasLogo = true;
                                        logoTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        loadingFrameTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                        break;
                                }

                                // Set on this single path with no switch, as are the error and
                                // fallback textures below.
                                wantsPause = true;
                                pauseTexture = null;

                                errorTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                                fallbackTexture = PooledText.of(toFromScrambled(toScrambledChars("")));
                        }
                }
        }
    }

    /**
     * Set by setHost and cleared by releaseHost or dispose; every service look-up needs it
     * non-null.
     */
    private ServiceRegistry host = null;
    /**
     * Created by initialize and released by dispose.
     */
    private SceneManager sceneManager = null;
    
    private boolean timingEnabled;
    private long startTime;

    private PooledText backgroundTexture = null;
    private PooledText topTexture = null;
    private PooledText bottomTexture = null;

    /**
     * Maps acquired names to renderers; createRenderer and applyRendererState add entries, and
     * releaseRenderer, clearRendererCache and releaseRenderers remove them.
     */
    private ObjectMap textureCache = null;

    /**
     * One generator per instance, shared by every randomInt call.
     */
    private final java.util.Random random = new java.util.Random();
    
    public static boolean debugFlag;

    /**
     * Message prefixes for the host and renderer checks: [0] a missing host, [1] and [2] a host
     * mismatch, [3] an unknown renderer, [5] a second setHost, while [4] is the service key read
     * by getLicenseRemaining. Declared after the static block, it is initialised after it, so code
     * in that block would see null here.
     */
    private static String[] stringTable = {
        toFromScrambled(toScrambledChars("")),
        toFromScrambled(toScrambledChars("")),
        toFromScrambled(toScrambledChars("")),
        toFromScrambled(toScrambledChars("")),
        toFromScrambled(toScrambledChars("")),
        toFromScrambled(toScrambledChars("")),
        toFromScrambled(toScrambledChars(""))
    };

    // Second decoding step: XORs every character with a five-character repeating key.
    private static String toFromScrambled(char... key) {
        // The varargs array is changed in place, since c is the same array as key, so a caller's
        // array holds the result afterwards.
        int length = key.length;
        char[] c = key;
        if (length == 0)
            return "";

        int i = 0;

        do {
            int multiKeyChar;

            // The key repeats every five positions; for example, index 7 gives 7 % 5 = 2 and uses
            // the third key character.
            switch (i % 5) {
                case 0:
                    multiKeyChar = '[';
                    break;

                case 1:
                    multiKeyChar = 'o';
                    break;

                case 2:
                    multiKeyChar = '"';
                    break;

                case 3:
                    multiKeyChar = '\n';
                    break;

                default:
                    multiKeyChar = 'u';
            }

            c[i] = (char) (c[i] ^ multiKeyChar);
            ++i;
        } while (i < length);

        // intern returns the canonical pooled String, so equal results share one instance.
        return new String(c).intern();
    }

    // First decoding step: single-character input gets its character XORed with 'u'.
    private static char[] toScrambledChars(final String key) {
        // Strings of two or more characters never enter the loop and come back unchanged; the
        // break makes the loop run at most once.
        char[] c = key.toCharArray();

        int length = c.length;
        while (length < 2) {
            if (length == 0)
                return c;

            c[0] = (char) (c[0] ^ 'u');
            break;
        }

        return c;
    }
}
