/*
 * Keeps a keyed table of loaded resources (raw data chunks, text, render nodes and sounds) for an
 * applet-hosted engine, and builds images and sounds on demand through the Renderer service. Page
 * loads run through one ResourceLoader at a time. finishLoad copies its entries into the table
 * once it reports loaded, either right after loadPage starts it or on later ticks. AWT mouse and
 * key callbacks wrap each event in a pooled input object and queue it under a lock, and update
 * drains the queue. Pointer events pass through a throttle whose counter the tick events advance.
 * Instances come from a pool through create, and most fields stay null until init runs.
 */
package neat.system.applet;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import neat.util.PooledIterator;
import neat.util.PooledList;
import neat.util.ObjectMap;
import neat.util.ObjectQueue;
import neat.util.PooledText;
import neat.util.ResourceStream;
import neat.util.TextBuilder;
import neat.util.Utils;
import neat.util.asset.Asset;
import neat.util.asset.AssetLoader;
import neat.system.ObjectPool;
import neat.system.Subsystem;
import neat.system.SystemError;
import neat.system.event.EventTypes;
import neat.system.event.TickEvent;
import neat.system.graphics.renderer.AnimShadow;
import neat.system.graphics.renderer.RenderNode;
import neat.system.graphics.renderer.Renderer;
import neat.system.input.InputBase;

public class AppletHost extends Subsystem implements ResourceSource, LayerHost, KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
    /**
     * Supplies the page URL, the AWT component, the applet state and the readiness flag. create
     * sets it and destroy clears it. Because it is transient, default serialization skips it.
     */
    private transient LoadTarget context = null;
    /**
     * First-attempt flag for getImage's suffix handling. init sets it true. A runtime check, a
     * failed stream probe or a failed clip load clears it, and nothing but init sets it again.
     */
    private boolean useFallbackUrl;
    /**
     * Makes getImage inspect the system properties at most once per init.
     */
    private boolean checkedRuntime;
    /**
     * Gates loadShadow. Only setReady changes it, and init resets it to false.
     */
    private boolean ready;
    /**
     * Maps PooledText keys to resources. putObject stores a copy of each key, so callers may
     * release their own key afterwards.
     */
    private ObjectMap resources = null;
    private PooledList listeners = null;
    private ResourceLoader currentLoad = null;
    private PooledText baseHost = null;
    private PooledText fallbackHost = null;
    /**
     * The comma-separated pieces of strings[3], built in init. isExempt and loadImage consult it.
     */
    private PooledList exemptList = null;
    /**
     * Guards only the queue field and its contents. The AWT listener methods enqueue on the event
     * thread while update dequeues.
     */
    private Object lock = new Object();
    private ObjectQueue queue = null;
    /**
     * Throttle state: counter gathers tick time until it reaches limit, and then the held pointer
     * event can be dispatched.
     */
    private int counter;
    private int limit;
    /**
     * The latest held pointer copy. The host owns it until it is dispatched or released.
     */
    private PointerInput pendingEvent = null;
    private static PooledText baseTag;
    private static PooledText pageTag;
    private static final PooledText frameTag;
    private static final PooledText spriteTag;
    private static ObjectPool factory;
    /**
     * The key this host attaches to its parent under. TYPE and SERVICE publish the same value.
     */
    public static final Object hostClass;

    private static Class wsClass;
    private static Class exceptionClass;
    private static String[] strings;

    static 
    {
        // Indexed by position throughout the class. toChars and then xorChars transform each
        // entry, and the result is interned.
        strings = (new String[] {
            xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")),
            xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")),
            xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")),
            xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")),
            xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars("")), xorChars(toChars(""))
        });
        baseTag = PooledText.obtain(xorChars(toChars("")));
        pageTag = PooledText.obtain(xorChars(toChars("")));
        frameTag = PooledText.obtain(xorChars(toChars("")));
        spriteTag = PooledText.obtain(xorChars(toChars("")));
        // Pool that hands out and recycles AppletHost instances for create and release.
        factory = new ObjectPool(AppletHost.class);
        hostClass = AppletHost.class;
    }

    /** The service key under the names that the engine's classes read it by. */
    public static final Object TYPE = hostClass, SERVICE = hostClass;

    public void load(PooledText path, boolean preload)
    {
        // Always loads frame 0 of the page.
        loadPage(path, preload, 0);
    }

    public void loadPage(PooledText path, boolean preload, int frame)
    {
        // Only one load may run at a time. A previous load that is still in progress and has not
        // failed makes this call throw. A finished or failed load is returned to its pool first.
        if (currentLoad != null)
        {
            if (!currentLoad.isLoaded() && !currentLoad.isFailed())
            {
                throw new RuntimeException(strings[21]);
            }
            clearLoad();
        }
        currentLoad = ResourceLoader.getInstance();
        // The storage key comes from the page host (see resolveBaseHost). The key is released once
        // start returns.
        PooledText baseKey = resolveBaseHost();
        currentLoad.start(path, preload, true, false, baseKey, context.getUrl(), context.getPath(frame));
        baseKey.release();
        // If the loader already reports loaded, its entries move into the table at once. Otherwise
        // receiveEvent moves them on a later tick.
        finishLoad();
    }

    public boolean pollLoad()
    {
        // Returns false when no load is held, or when finishLoad has just consumed it. It returns
        // true while a load is still held, which includes a failed load that nothing has cleared.
        if (currentLoad == null)
        {
            return false;
        }
        if (currentLoad.isLoaded())
        {
            finishLoad();
            if (currentLoad == null)
            {
                return false;
            }
        }
        return true;
    }

    public boolean hasLoadFailed()
    {
        if (currentLoad == null)
        {
            return false;
        }
        // A failure counts only while the loader still reports that it is loading. With no load,
        // the result is false.
        if (!currentLoad.isLoading())
        {
            return false;
        }
        return currentLoad.isFailed();
    }

    public int getProgress()
    {
        if (currentLoad == null)
        {
            // With no load held, progress reads as complete (100).
            return 100;
        }
        return currentLoad.getProgress();
    }

    private void clearLoad()
    {
        if (currentLoad != null)
        {
            // Returns the loader to its pool, so nothing may keep using the old reference.
            currentLoad.release();
            currentLoad = null;
        }
    }

    // Moves the entries of a finished load into the resource table
    private void finishLoad()
    {
        // Acts only when the loader is both loading and loaded. Each entry goes through putObject,
        // so image chunks can be decoded right away. The map and iterator are then returned to
        // their pools and the loader is released, which leaves currentLoad null.
        if (currentLoad == null)
        {
            return;
        }
        if (!currentLoad.isLoading())
        {
            return;
        }
        if (currentLoad.isLoaded())
        {
            ObjectMap entries = currentLoad.takeEntries();
            PooledIterator cursor = entries.iterator();
            while (cursor.hasNext())
            {
                PooledText key = (PooledText) cursor.next();
                putObject(key, entries.get(key));
            }
            cursor.release();
            entries.reset();
            entries.release();
            entries = null;
            clearLoad();
            return;
        }
        else
        {
            return;
        }
    }

    public Object getObject(PooledText key)
    {
        // A null key gives null. Otherwise this is a direct table lookup.
        if (key == null)
        {
            return null;
        }
        Object value = resources.get(key);
        if (value == null)
        {
            return null;
        }
        return value;
    }

    public void putObject(PooledText key, Object value)
    {
        // A null key or a null value is ignored, so this method cannot store null.
        if (key == null || value == null)
        {
            return;
        }
        resources.put(key.copy(), value);
        // This local shadows the ready field. It reads the context's readiness, not the flag that
        // setReady sets.
        boolean ready = false;
        if (context != null)
        {
            ready = context.isReady();
        }
        // An image-suffixed DataChunk is decoded right after it is stored, but only when a
        // renderer service exists and the context is ready. loadImage then replaces the chunk with
        // the decoded node through putFresh.
        if (hasService(Renderer.KEY) && ready && value instanceof DataChunk && (key.endsWith(Renderer.IMAGE_SUFFIX) || key.endsWith(Renderer.SECOND_IMAGE_SUFFIX) || key.endsWith(Renderer.THIRD_IMAGE_SUFFIX)))
        {
            loadImage(key, -1);
            return;
        }
        return;
    }

    public void removeObject(PooledText key)
    {
        if (key == null)
        {
            return;
        }
        // Removes only the table entry. A removed RenderNode is not released here.
        resources.remove(key);
    }

    public void unlockObject(PooledText key)
    {
        if (key == null)
        {
            return;
        }
        // Does the same removal as removeObject.
        resources.remove(key);
    }

    public void putNamed(PooledText key, Object value)
    {
        if (key == null)
        {
            return;
        }
        // Works on a copy of the key, which is released at the end, while putObject keeps its own
        // copy. A null value leaves the entry removed.
        PooledText duplicate = key.copy();
        removeObject(duplicate);
        if (value != null)
        {
            putObject(duplicate, value);
        }
        duplicate.release();
    }

    public void putFresh(PooledText key, Object value)
    {
        if (key == null)
        {
            return;
        }
        // Same as putNamed, but it removes through unlockObject.
        PooledText duplicate = key.copy();
        unlockObject(duplicate);
        if (value != null)
        {
            putObject(duplicate, value);
        }
        duplicate.release();
    }

    private void releaseObjects()
    {
        // Only RenderNode values are released. Other values are dropped by clear without any
        // release call.
        PooledIterator cursor = resources.iterator();
        while (cursor.hasNext())
        {
            PooledText key = (PooledText) cursor.next();
            Object value = resources.get(key);
            if (value instanceof RenderNode)
            {
                ((RenderNode) value).release();
            }
        }
        cursor.release();
        resources.clear();
    }

    public void reset()
    {
        // Delegates to DataChunk.resetAll and leaves the resource table untouched.
        DataChunk.resetAll();
    }

    private void unloadAll()
    {
        // removeListener detaches each listener as it is removed. It throws if a listener is not
        // registered.
        PooledIterator cursor = listeners.iterator();
        while (cursor.hasNext())
        {
            removeListener((HostClient) cursor.next());
        }
        cursor.release();
    }

    public final void setBaseHosts(PooledText primary, PooledText secondary)
    {
        // Both hosts are replaced together. A null argument leaves that host unset, and copies are
        // kept, so the caller still owns its arguments.
        if (baseHost != null)
        {
            baseHost.release();
            baseHost = null;
        }
        if (primary != null)
        {
            baseHost = primary.copy();
        }
        if (fallbackHost != null)
        {
            fallbackHost.release();
            fallbackHost = null;
        }
        if (secondary != null)
        {
            fallbackHost = secondary.copy();
        }
    }

    // Derives the storage key from the host of the page URL
    private PooledText resolveBaseHost()
    {
        // With no page URL or no host, base stays null and the key is baseTag alone.
        PooledText base = null;
        URL pageUrl = context.getUrl();
        if (pageUrl != null)
        {
            String urlStr = pageUrl.getHost();
            if (urlStr != null)
            {
                PooledText urlText = PooledText.obtain(urlStr);
                PooledText stripped = Utils.normalize(urlText);
                urlText.release();
                int prefixLen = 0;
                int lastDot = stripped.findChar('.');
                // When every character after lastDot is a digit or a colon, as in a host ending
                // ".10" or ".1:8080", prefixLen stays 0 and the whole host is kept.
                if (lastDot > 0)
                {
                    // Numeric hosts (digits and ports only) are kept whole
                    boolean ipLike = true;
                    int i = stripped.length() - 1;
                    while (i > lastDot)
                    {
                        char c = stripped.charAt(i);
                        if ((c < '0' || c > '9') && c != ':')
                        {
                            ipLike = false;
                            break;
                        }
                        i--;
                    }
                    if (!ipLike)
                    {
                        // prefixLen becomes one past the dot that findCharBefore finds before
                        // lastDot, so base starts just after that dot. With no such dot, the whole
                        // host is kept.
                        prefixLen = stripped.findCharBefore('.', lastDot - 1);
                        if (prefixLen < 0)
                        {
                            prefixLen = 0;
                        }
                        else
                        {
                            prefixLen++;
                        }
                    }
                }
                if (prefixLen > 0)
                {
                    base = stripped.substring(prefixLen);
                }
                else
                {
                    base = stripped.copy();
                }
                stripped.release();
                // The host is swapped only when both hosts are set and base occurs inside
                // baseHost. An empty base never matches.
                if (baseHost != null && fallbackHost != null)
                {
                    boolean matched = false;
                    int baseLen = base.length();
                    if (baseLen > 0)
                    {
                        matched = baseHost.find(base) >= 0;
                    }
                    if (matched)
                    {
                        base.release();
                        base = fallbackHost.copy();
                    }
                }
            }
        }
        PooledText result = makeKey(base);
        if (base != null)
        {
            base.release();
        }
        return result;
    }

    protected static PooledText makeKey(PooledText domain)
    {
        // Concatenates baseTag and the domain. A null domain yields the tag alone, and the caller
        // owns the built text.
        TextBuilder tb = TextBuilder.obtain();
        tb.append(baseTag);
        if (domain != null)
        {
            tb.append(domain);
        }
        return tb.build();
    }

    private PooledText nodeKey(RenderNode node, int frameIndex)
    {
        // Builds index, separator, node id, then spriteTag. loadImageFromData passes the blob
        // length as the index.
        TextBuilder tb = TextBuilder.obtain();
        tb.append(frameIndex);
        tb.appendString(strings[15]);
        tb.append(node.getId());
        tb.appendString("");
        tb.append(spriteTag);
        return tb.build();
    }

    private boolean isExempt(PooledText key)
    {
        // With no list it returns false. Otherwise it returns true only for a key that is absent
        // from the list.
        if (exemptList == null)
        {
            return false;
        }
        return !exemptList.contains(key);
    }

    public void requestLoad(PooledText pageName)
    {
        requestLoadMode(pageName, true);
    }

    public void requestLoadMode(PooledText pageName, boolean download)
    {
        PooledText mode = null;
        // download selects strings[1] and otherwise strings[0]. The chosen value becomes the
        // target argument for showDocument.
        if (download)
        {
            mode = PooledText.obtain(strings[1]);
        }
        else
        {
            mode = PooledText.obtain(strings[0]);
        }
        loadFromUrl(pageName, mode);
        mode.release();
    }

    public void loadFromUrl(PooledText pageName, PooledText mode)
    {
        String resourceKey = pageName.toString();
        HostContext appletContext = context.getState();
        // Without applet state, the method skips both attempts and hands the name to the
        // renderer's openPage.
        if (appletContext != null)
        {
            String urlText = resourceKey;
            try
            {
                // Keys of the form "[prefix]name[suffix]" go through a reflectively loaded class
                int urlLen = resourceKey.length();
                if (urlLen > 4)
                {
                    // Traced example: "[a]b[c]" gives prefixEnd 2. bracketIdx scans down from 5 to
                    // the '[' at 4, so urlText is "b", the prefix is "a", the subpath is "c", and
                    // the combined string is "abc".
                    if (resourceKey.charAt(0) == '[' && resourceKey.charAt(urlLen - 1) == ']')
                    {
                        int prefixEnd = resourceKey.indexOf(']', 1);
                        if (prefixEnd >= 0)
                        {
                            int bracketIdx = urlLen - 2;
                            while (bracketIdx > prefixEnd && resourceKey.charAt(bracketIdx) != '[')
                            {
                                bracketIdx--;
                            }
                            if (bracketIdx > prefixEnd)
                            {
                                urlText = resourceKey.substring(prefixEnd + 1, bracketIdx);
                                String pkg = resourceKey.substring(1, prefixEnd);
                                String subpath = resourceKey.substring(bracketIdx + 1, urlLen - 1);
                                pkg = (new StringBuffer()).append(pkg).append(urlText).append(subpath).toString();
                                Method accessorMethod = null;
                                Method itemsMethod = null;
                                Object accessor = null;
                                // Loads the class named by strings[6] and picks its public methods
                                // named by strings[7] and strings[5]. The first is invoked with a
                                // null-target static call on the applet, and the second is invoked
                                // on that result with the combined string. Success returns without
                                // calling showDocument.
                                Class accessorClass = Class.forName(strings[6]);
                                Method[] methods = accessorClass.getMethods();
                                int i = 0;
                                while (i < methods.length)
                                {
                                    if (methods[i].getName().compareTo(strings[7]) == 0)
                                    {
                                        accessorMethod = methods[i];
                                    }
                                    else
                                    if (methods[i].getName().compareTo(strings[5]) == 0)
                                    {
                                        itemsMethod = methods[i];
                                    }
                                    i++;
                                }
                                if (accessorMethod != null && itemsMethod != null)
                                {
                                    Object[] args = {(Applet) appletContext};
                                    accessor = accessorMethod.invoke(accessorClass, args);
                                    args[0] = pkg;
                                    itemsMethod.invoke(accessor, args);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            catch (InvocationTargetException ite)
            {
                // The target's exception is rethrown only when its class is exactly the class
                // named by strings[4], which is loaded lazily and cached in exceptionClass. Any
                // other failure falls through to showDocument.
                Throwable cause = ite.getTargetException();
                if (cause.getClass() == (exceptionClass != null ? exceptionClass : (exceptionClass = loadClass(strings[4]))))
                {
                    throw (SystemError)cause;
                }
            }
            catch (Throwable error)
            {
            }
            try
            {
                // For a bracketed key, only the middle part is resolved against the document base.
                // If this throws, the renderer's openPage is used instead.
                URL baseUrl = appletContext.getDocumentBase();
                appletContext.showDocument(new URL(baseUrl, urlText), mode);
                return;
            }
            catch (Throwable error)
            {
            }
        }
        ((Renderer) getService(Renderer.KEY)).openPage(pageName);
    }

    public Image createImage(int width, int height)
    {
        // A null component gives null at once, without any retry.
        Image result = null;
        int retryCount = 0;
        while (true)
        {
            try
            {
                Component comp = context.getComponent();
                if (comp != null)
                {
                    result = comp.createImage(width, height);
                }
                return result;
            }
            catch (Throwable caught)
            {
                // Makes three attempts in all. The third failure throws with the width, the height
                // and a description of the cause.
                retryCount++;
                if (retryCount >= 3)
                {
                    String msg = (new StringBuffer()).append(strings[10]).append(width).append(strings[8]).append(height).append(strings[9]).append(Utils.describe(caught)).toString();
                    throw new RuntimeException(msg);
                }
                // Give the collector a chance to free memory before retrying
                try
                {
                    // Between attempts the method requests collection twice and sleeps about one
                    // second in total.
                    System.gc();
                    Thread.yield();
                    Thread.sleep(500L);
                    System.gc();
                    Thread.yield();
                    Thread.sleep(500L);
                }
                catch (Throwable ignored)
                {
                    continue;
                }
            }
        }
    }

    public void setReady(boolean value)
    {
        ready = value;
    }

    private void initQueue()
    {
        synchronized (lock)
        {
            // Creating the queue under the lock makes it visible to the AWT thread before any
            // event is queued.
            queue = ObjectQueue.obtain();
        }
    }

    private void drainQueue()
    {
        InputBase evt;
        // Releases every event still waiting, then nulls the queue. Any later enqueue, such as a
        // late AWT callback, then releases its event instead of storing it.
        while ((evt = dequeue()) != null)
        {
            evt.release();
        }
        synchronized (lock)
        {
            queue.release();
            queue = null;
        }
    }

    private void enqueue(InputBase event)
    {
        synchronized (lock)
        {
            // The queue takes ownership of the event. When the queue is gone, the event is
            // released at once so the pooled object is not lost.
            if (queue == null)
            {
                event.release();
            }
            else
            {
                queue.add(event);
            }
        }
    }

    private InputBase dequeue()
    {
        InputBase result = null;
        // The lock is held only for the poll, so dispatch runs outside it and cannot block the AWT
        // thread.
        synchronized (lock)
        {
            if (queue != null && queue.size() > 0)
            {
                result = (InputBase) queue.poll();
            }
        }
        return result;
    }

    private void processQueue()
    {
        // Returns at once with no context or when the context reports ready. Otherwise it drains
        // the whole queue.
        if (context == null)
        {
            return;
        }
        if (context.isReady())
        {
            return;
        }
        else
        {
            InputBase evt;
            while ((evt = dequeue()) != null)
            {
                // Moves and drags go through the throttle, while presses, releases, wheel and key
                // events are dispatched directly.
                if (evt instanceof MouseMoveInput || evt instanceof MouseInput)
                {
                    dispatchPending((PointerInput) evt);
                }
                else
                {
                    dispatch(evt);
                }
            }
            return;
        }
    }

    private void resetCounters()
    {
        // With limit 0, counter >= limit always holds, so each pointer event dispatches at once
        // until setLimit raises the limit.
        counter = 0;
        limit = 0;
    }

    private void clearPending()
    {
        if (pendingEvent != null)
        {
            pendingEvent.release();
            pendingEvent = null;
        }
    }

    public void setLimit(int value)
    {
        limit = value;
    }

    // Pointer motion is throttled: only the latest event is kept until the counter reaches the limit
    private void dispatchPending(PointerInput event)
    {
        // A newer event replaces any held one, so only the latest pointer position survives.
        if (pendingEvent != null)
        {
            pendingEvent.release();
            pendingEvent = null;
        }
        // When the limit is reached, the event is dispatched and counter restarts at 0. Example:
        // limit 50 and counter 20 hold a copy of the event and release the original; after ticks
        // totalling 30, advanceCounter dispatches the copy.
        if (counter >= limit)
        {
            dispatch(event);
            counter = 0;
        }
        else
        {
            if (event instanceof MouseMoveInput)
            {
                pendingEvent = MouseMoveInput.obtainCopy((MouseMoveInput) event);
            }
            else
            if (event instanceof MouseInput)
            {
                pendingEvent = MouseInput.obtainCopy((MouseInput) event);
            }
            event.release();
        }
    }

    private void advanceCounter(int value)
    {
        // counter is clamped at limit, so idle time does not pile up. Example: limit 50, counter
        // 40 and value 30 give 70, which clamps to 50, and the held event is dispatched.
        if (counter < limit)
        {
            counter += value;
            if (counter < limit)
            {
                return;
            }
            counter = limit;
        }
        // Once at the limit, each tick dispatches any held event and hands it off by nulling the
        // field.
        if (pendingEvent != null)
        {
            dispatch(pendingEvent);
            pendingEvent = null;
        }
    }

    protected void onStart()
    {
        start();
        // Subscribing to ticks drives finishLoad and the pointer throttle through receiveEvent.
        subscribe(EventTypes.TICK);
    }

    protected void update()
    {
        super.update();
        // Queued AWT input is handled here, after the base update and on the subsystem's own
        // thread rather than the event thread.
        processQueue();
    }

    public void receiveEvent(TickEvent evt)
    {
        // Picks up a load that finished since the last tick, then advances the throttle by the
        // elapsed time, truncated to int.
        finishLoad();
        advanceCounter((int) evt.elapsed);
    }

    public void addListener(HostClient listener)
    {
        // Registered listeners are detached and removed in destroy through unloadAll.
        listeners.add(listener);
    }

    public void removeListener(HostClient listener)
    {
        // Removing a listener that is not registered throws. detach runs only after a successful
        // removal.
        if (!listeners.remove(listener))
        {
            throw new RuntimeException((new StringBuffer(strings[14])).append(listener).toString());
        }
        listener.detach();
    }

    public void removeNode(Object node)
    {
        // Any value that is not a RenderNode throws. The entry is found by reverse lookup on its
        // value and removed without being released.
        if (!(node instanceof RenderNode))
        {
            throw new RuntimeException((new StringBuffer(strings[2])).append(node).toString());
        }
        PooledText key = (PooledText) resources.keyOf(node);
        if (key == null)
        {
            return;
        }
        resources.remove(key);
    }

    public DataChunk getBlob(PooledText key)
    {
        // Returns the value only when it is a DataChunk, and null for any other type or a missing
        // entry.
        Object value = getObject(key);
        if (!(value instanceof DataChunk))
        {
            return null;
        }
        return (DataChunk) value;
    }

    public PooledText resolvePath(PooledText key)
    {
        Object value = getObject(key);
        // Returns a copy, so the caller owns and releases what it gets.
        if (value instanceof PooledText)
        {
            return ((PooledText) value).copy();
        }
        if (value instanceof DataChunk)
        {
            // Raw bytes are decoded as Latin-1 text and cached in place of the blob
            DataChunk blob = (DataChunk) value;
            byte[] data = blob.getBytes();
            int dataLen = blob.getLength();
            TextBuilder tb = TextBuilder.obtain();
            tb.ensureCapacity(dataLen);
            for (int i = 0; i < dataLen; i++)
            {
                // Each byte is masked to 0..255 before the cast, so byte -23 becomes char 233
                // instead of a sign-extended value.
                tb.append((char) (data[i] & 255));
            }
            // The blob is disposed after decoding. The table keeps a copy of the text, and the
            // caller owns the returned instance.
            blob.dispose();
            PooledText pathText = tb.build();
            putNamed(key, pathText.copy());
            return pathText;
        }
        return null;
    }

    public RenderNode loadImage(PooledText key, int maxFrames)
    {
        Object value = getObject(key);
        PooledText path = null;
        // Reads a stream only when the entry is missing, isExempt(key) is false and the key has an
        // image suffix. maxFrames is passed through unchanged, and putObject's automatic decode
        // passes -1.
        if (value == null && !isExempt(key) && (key.endsWith(Renderer.IMAGE_SUFFIX) || key.endsWith(Renderer.SECOND_IMAGE_SUFFIX) || key.endsWith(Renderer.THIRD_IMAGE_SUFFIX)))
        {
            ResourceStream input = Utils.open(key, null);
            if (input == null)
            {
                // A missing stream throws unless exemptList exists and contains the key, in which
                // case the method returns null.
                boolean notFound = false;
                if (exemptList != null)
                {
                    notFound = !exemptList.contains(key);
                }
                else
                {
                    notFound = true;
                }
                if (notFound)
                {
                    throw new RuntimeException((new StringBuffer(strings[22])).append(key).toString());
                }
                return null;
            }
            // The new node replaces any entry through putNamed and is owned by this host.
            RenderNode created = ((Renderer) getService(Renderer.KEY)).createImage(key, input, maxFrames);
            putNamed(key, created);
            created.setOwner(this);
            if (path != null)
            {
                path.release();
                return created;
            }
            else
            {
                return created;
            }
        }
        if (value instanceof RenderNode)
        {
            if (path != null)
            {
                path.release();
            }
            return (RenderNode) value;
        }
        // A cached image chunk is decoded and replaced in place. A decode that returns null throws
        // with the key.
        if (value instanceof DataChunk)
        {
            DataChunk blob = (DataChunk) value;
            if (key.endsWith(Renderer.IMAGE_SUFFIX) || key.endsWith(Renderer.SECOND_IMAGE_SUFFIX) || key.endsWith(Renderer.THIRD_IMAGE_SUFFIX))
            {
                Renderer renderer = (Renderer) getService(Renderer.KEY);
                RenderNode created = renderer.decodeImage(key, blob, maxFrames);
                if (created == null)
                {
                    throw new RuntimeException((new StringBuffer(strings[23])).append(key).toString());
                }
                putFresh(key, created);
                created.setOwner(this);
                if (path != null)
                {
                    path.release();
                }
                return created;
            }
        }
        if (path != null)
        {
            path.release();
        }
        return null;
    }

    public RenderNode loadImageFromData(DataChunk blob, int offset, int length)
    {
        // The node is built from the blob's bytes over the given offset and length, and stored
        // under a nodeKey derived from the blob length.
        Renderer renderer = (Renderer) getService(Renderer.KEY);
        RenderNode node = renderer.createFromBytes(blob.getBytes(), blob.getLength(), offset, length, -1);
        blob.dispose();
        PooledText frameKey = nodeKey(node, blob.getLength());
        putObject(frameKey, node);
        frameKey.release();
        node.setOwner(this);
        return node;
    }

    public AnimShadow loadShadow(PooledText key, int frameCount, int tagCount)
    {
        // Returns null until setReady(true) has been called.
        if (!ready)
        {
            return null;
        }
        TextBuilder tb = TextBuilder.obtain();
        tb.append(key);
        tb.appendString(strings[13]);
        // The key with strings[13] appended names the asset, and strings[11] names its type. The
        // AssetLoader is obtained and released on each call.
        PooledText compositeKey = tb.build();
        PooledText typeName = PooledText.obtain(strings[11]);
        AssetLoader factory = AssetLoader.obtain();
        Asset entry = factory.load(this, null, compositeKey, typeName);
        factory.release();
        compositeKey.release();
        typeName.release();
        if (entry == null)
        {
            return null;
        }
        // A found asset of the wrong type throws. configure runs only when frames is set.
        if (!(entry instanceof AnimShadow))
        {
            throw new RuntimeException((new StringBuffer(strings[12])).append(key).append(strings[13]).toString());
        }
        AnimShadow shadow = (AnimShadow) entry;
        if (shadow.frames != null)
        {
            shadow.configure(frameCount, tagCount);
        }
        return shadow;
    }

    public CacheEntry loadEntry(PooledText name)
    {
        // Looks up name followed by ResourceLoader.signaturePrefix. keyText is released on every
        // path.
        TextBuilder tb = TextBuilder.obtain();
        tb.append(name);
        tb.append(ResourceLoader.signaturePrefix);
        PooledText keyText = tb.build();
        Object value = getObject(keyText);
        if (value instanceof CacheEntry)
        {
            keyText.release();
            return (CacheEntry) value;
        }
        // A raw chunk is wrapped in a CacheEntry, which replaces it in the table, so later calls
        // find the CacheEntry directly.
        if (value instanceof DataChunk)
        {
            CacheEntry entry = CacheEntry.obtain(keyText, (DataChunk) value);
            putFresh(keyText, entry);
            keyText.release();
            return entry;
        }
        keyText.release();
        return null;
    }

    public RenderNode getImage(PooledText key)
    {
        // A cached RenderNode is returned without building any URL.
        Object value = getObject(key);
        if (value instanceof RenderNode)
        {
            return (RenderNode) value;
        }
        try
        {
            URL base = context.getUrl();
            // Keys with the special suffix are tried as-is first; on failure the suffix is replaced and retried
            while (true)
            {
                String urlStr = key.toString();
                boolean fallbackAttempt = useFallbackUrl;
                // Only keys ending in a non-empty strings[20] get special handling. Once
                // useFallbackUrl is false, the last four characters are replaced with strings[16].
                if (strings[20].length() > 0 && urlStr.endsWith(strings[20]))
                {
                    if (!useFallbackUrl)
                    {
                        urlStr = (new StringBuffer()).append(urlStr.substring(0, urlStr.length() - 4)).append(strings[16]).toString();
                    }
                    else
                    {
                        // The first fallback attempt inspects the system properties named by
                        // strings[19] and strings[17]. A matching platform prefix, a version value
                        // that is empty, starts with '0', or starts with "1." and a third
                        // character outside 2 to 9 (such as "1.1", unlike "1.4"), or a lookup
                        // failure all clear the flag.
                        if (!checkedRuntime)
                        {
                            checkedRuntime = true;
                            try
                            {
                                String platformName = System.getProperty(strings[19]);
                                if (platformName.startsWith(strings[18]))
                                {
                                    useFallbackUrl = false;
                                }
                                else
                                {
                                    String ver = System.getProperty(strings[17]);
                                    int verLen = ver.length();
                                    char c0 = 0;
                                    if (verLen > 0)
                                    {
                                        c0 = ver.charAt(0);
                                    }
                                    char c1 = 0;
                                    if (verLen > 1)
                                    {
                                        c1 = ver.charAt(1);
                                    }
                                    char c2 = 0;
                                    if (verLen > 2)
                                    {
                                        c2 = ver.charAt(2);
                                    }
                                    boolean oldJava = false;
                                    if (c0 == 0 || c0 == '0')
                                    {
                                        oldJava = true;
                                    }
                                    else
                                    if (c0 == '1' && c1 == '.')
                                    {
                                        if (c2 >= '2' && c2 <= '9')
                                        {
                                            oldJava = false;
                                        }
                                        else
                                        {
                                            oldJava = true;
                                        }
                                    }
                                    if (oldJava)
                                    {
                                        useFallbackUrl = false;
                                    }
                                }
                            }
                            catch (Throwable error)
                            {
                                useFallbackUrl = false;
                            }
                        }
                        if (!useFallbackUrl)
                        {
                            continue;
                        }
                        // The stream probe decides whether the as-is attempt proceeds. A null
                        // stream clears the flag and loops to the replaced suffix.
                        ResourceStream input = Utils.openStream(key);
                        if (input == null)
                        {
                            useFallbackUrl = false;
                            continue;
                        }
                        input.release();
                    }
                }
                else
                {
                    fallbackAttempt = false;
                }
                // A relative name is resolved against the page URL when one exists. Otherwise it
                // must parse as an absolute URL.
                URL target = null;
                if (base == null)
                {
                    target = new URL(urlStr);
                }
                else
                {
                    target = new URL(base, urlStr);
                }
                Component comp = context.getComponent();
                if (!(comp instanceof Applet))
                {
                    return null;
                }
                AudioClip clip = null;
                try
                {
                    clip = ((Applet) comp).getAudioClip(target);
                }
                catch (Throwable error)
                {
                }
                // A loaded clip becomes a sound node, which is stored under the original key and
                // owned by this host.
                if (clip != null)
                {
                    RenderNode result = ((Renderer) getService(Renderer.KEY)).createSound(clip);
                    putObject(key, result);
                    result.setOwner(this);
                    return result;
                }
                // A failed plain attempt returns null. A failed fallback attempt clears the flag
                // and loops once more with the replaced suffix. Any exception in the loop yields
                // null.
                if (!fallbackAttempt)
                {
                    return null;
                }
                useFallbackUrl = false;
            }
        }
        catch (Throwable error)
        {
            return null;
        }
    }

    public DataChunk getData(PooledText name)
    {
        Object value = getObject(name);
        // A missing entry is read in full from the stream and cached. An existing value that is
        // not a DataChunk yields null.
        if (value == null)
        {
            ResourceStream input = Utils.openStream(name);
            if (input == null)
            {
                return null;
            }
            DataChunk blob = DataChunk.read(input);
            input.release();
            putObject(name, blob);
            return blob;
        }
        else
        if (!(value instanceof DataChunk))
        {
            return null;
        }
        else
        {
            return (DataChunk) value;
        }
    }

    /**
     * Input that arrives through the event system is ignored here. Input comes in through the AWT
     * listener methods and the queue instead.
     */
    public void receiveEvent(InputBase evt)
    {
    }

    private void writeObject(ObjectOutputStream out)
        throws IOException
    {
        // Uses default serialization, which leaves out the transient context.
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
    }

    public void validateObject()
        throws InvalidObjectException
    {
    }

    /**
     * Clicks, enters and exits are not queued, so only presses and releases reach dispatch.
     */
    public void mouseClicked(MouseEvent me)
    {
    }

    public void mouseEntered(MouseEvent me)
    {
    }

    public void mouseExited(MouseEvent me)
    {
    }

    public void mousePressed(MouseEvent me)
    {
        // Each callback wraps the AWT event in a pooled input object, and the queue owns it from
        // then on.
        enqueue(MousePressInput.obtain(me));
    }

    public void mouseReleased(MouseEvent me)
    {
        enqueue(MouseReleaseInput.obtain(me));
    }

    public void mouseDragged(MouseEvent me)
    {
        enqueue(MouseInput.obtain(me));
    }

    public void mouseMoved(MouseEvent me)
    {
        enqueue(MouseMoveInput.obtain(me));
    }

    /**
     * The parameter is fully qualified because the simple name MouseWheelEvent here means the
     * pooled input class used in the body.
     */
    public void mouseWheelMoved(java.awt.event.MouseWheelEvent me)
    {
        enqueue(MouseWheelEvent.obtain(me));
    }

    public void keyPressed(KeyEvent ke)
    {
        enqueue(KeyPressInput.obtain(ke));
    }

    public void keyReleased(KeyEvent ke)
    {
        enqueue(KeyReleaseInput.obtain(ke));
    }

    /**
     * Typed keys are not queued, so only presses and releases reach dispatch.
     */
    public void keyTyped(KeyEvent ke)
    {
    }

    public static AppletHost create(Subsystem parent, LoadTarget ctx)
    {
        // Sets context before attach. It then registers the host on ctx so that destroy can
        // unregister it.
        AppletHost host = (AppletHost) factory.obtain();
        host.context = ctx;
        host.attach(parent, hostClass);
        ctx.addListener(host);
        return host;
    }

    public void release()
    {
        // Only recycles the instance into the pool. Teardown happens in destroy.
        factory.recycle(this);
    }

    public void init()
    {
        super.init();
        // Restores the per-instance getImage flags so the runtime check runs again for a reused
        // pooled instance.
        useFallbackUrl = true;
        checkedRuntime = false;
        ready = false;
        resources = ObjectMap.obtain();
        PooledText exemptKey = PooledText.obtain(strings[3]);
        exemptList = Utils.split(exemptKey, ',');
        exemptKey.release();
        listeners = PooledList.obtain();
        // The queue must exist before AWT callbacks arrive, or they release their events unqueued.
        // Counters start at 0, so the throttle dispatches immediately.
        initQueue();
        resetCounters();
    }

    public void destroy()
    {
        // Releases input first, so any event arriving late from the AWT thread is released rather
        // than queued.
        clearPending();
        drainQueue();
        if (context != null)
        {
            context.removeListener(this);
            context = null;
        }
        unloadAll();
        listeners.release();
        listeners = null;
        clearLoad();
        // RenderNodes are released before the table itself returns to its pool.
        releaseObjects();
        if (exemptList != null)
        {
            exemptList.releaseElements();
            exemptList.release();
            exemptList = null;
        }
        resources.release();
        resources = null;
        super.destroy();
    }

    static Class loadClass(String className)
    {
        try
        {
            // Turns a missing class into an unchecked NoClassDefFoundError, which lets it be used
            // inside a conditional expression.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Strings shorter than two characters get their first character unmasked
    private static char[] toChars(String str)
    {
        // An empty array, or one of two or more characters, is returned unchanged. Only a
        // one-character array gets its first character XORed with '(' before xorChars runs.
        char[] result = str.toCharArray();
        if (result.length == 0) return result;
        int length;
        do
        {
            length = result.length;
            if (length >= 2)
            {
                return result;
            }
        }
        while (length == 0);
        result[0] ^= '(';
        return result;
    }

    // Unmasks every character with a five-value rolling key
    private static String xorChars(char[] buf)
    {
        // XOR by the key picked from index mod 5 is its own inverse, so applying it twice restores
        // the input. Interning lets equal table entries share one instance.
        int i = 0;
        int len = buf.length;
        for (; i < len; i++)
        {
            buf[i] ^= switch (i % 5)
                    {
                        case 0:  yield 95;
                        case 1:  yield 100;
                        case 2:  yield 12;
                        case 3:  yield 84;
                        default: yield 40;
                    };
        }
        return (new String(buf)).intern();
    }
}
