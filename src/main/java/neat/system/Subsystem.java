package neat.system;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import neat.system.input.InputBase;

/**
 * A service node. A service attaches to a parent under its key; the root of the tree is the registry
 * that finds services by key and delivers events to the services that subscribed to their type.
 * An event reaches the public receiveEvent overload that matches its run-time type.
 */
public abstract class Subsystem implements ServiceRegistry {

    private Subsystem parent;

    private Object key;

    private boolean started;

    private final ArrayList<Subsystem> children = new ArrayList<Subsystem>();

    private final HashMap<Object, Subsystem> services = new HashMap<Object, Subsystem>();

    private final HashMap<Object, ArrayList<Subsystem>> subscribers = new HashMap<Object, ArrayList<Subsystem>>();

    private Subsystem root() {
        Subsystem node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    /** Registers this service under its key and runs its create hook. */
    public void attach(Subsystem parent, Object key) {
        this.parent = parent;
        this.key = key;
        parent.children.add(this);
        root().services.put(key, this);
        init();
        if (parent.started) {
            started = true;
            onStart();
        }
    }

    public ServiceRegistry getService(Object key) {
        return key == TYPE ? root() : root().services.get(key);
    }

    /** Throws when no service is registered under the key. */
    public void requireService(Object key) {
        if (getService(key) == null) {
            throw new IllegalStateException(String.valueOf(key));
        }
    }

    public boolean hasService(Object key) {
        return root().services.containsKey(key);
    }

    public void subscribe(Object eventType) {
        HashMap<Object, ArrayList<Subsystem>> table = root().subscribers;
        ArrayList<Subsystem> list = table.get(eventType);
        if (list == null || !list.contains(this)) {
            // a new list, so that a delivery under way goes on over the old one
            list = list == null ? new ArrayList<Subsystem>() : new ArrayList<Subsystem>(list);
            list.add(this);
            table.put(eventType, list);
        }
    }

    /** Delivers the event to the services subscribed to its type, then releases a pooled input event. */
    public void dispatch(Object event) {
        ArrayList<Subsystem> targets = new ArrayList<Subsystem>();
        for (java.util.Map.Entry<Object, ArrayList<Subsystem>> entry : root().subscribers.entrySet()) {
            if (entry.getKey() instanceof Class && ((Class) entry.getKey()).isInstance(event)) {
                for (Subsystem target : entry.getValue()) {
                    if (!targets.contains(target)) {
                        targets.add(target);
                    }
                }
            }
        }
        try {
            for (Subsystem target : targets) {
                target.receive(event);
            }
        } finally {
            if (event instanceof InputBase) {
                ((InputBase) event).release();
            }
        }
    }

    private void receive(Object event) {
        Method best = null;
        for (Method method : getClass().getMethods()) {
            Class[] types = method.getParameterTypes();
            if (method.getName().equals("receiveEvent") && types.length == 1 && types[0].isInstance(event)
                    && (best == null || best.getParameterTypes()[0].isAssignableFrom(types[0]))) {
                best = method;
            }
        }
        if (best == null) {
            return;
        }
        try {
            best.invoke(this, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the start hook of each attached service that has not started yet. */
    public void start() {
        started = true;
        for (Subsystem child : new ArrayList<Subsystem>(children)) {
            if (!child.started) {
                child.started = true;
                child.onStart();
            }
        }
    }

    /** One turn of the loop for this service and the services below it. */
    protected void update() {
        for (Subsystem child : new ArrayList<Subsystem>(children)) {
            child.update();
        }
    }

    /** The create hook, run when the service attaches. */
    public void init() {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onFinish() {
    }

    /** Stops and destroys the services below this one, the last attached first, then takes this one out of the registry. */
    public void destroy() {
        ArrayList<Subsystem> attached = new ArrayList<Subsystem>(children);
        java.util.Collections.reverse(attached);
        for (Subsystem child : attached) {
            if (child.started) {
                child.started = false;
                child.onStop();
                child.onFinish();
            }
            child.destroy();
        }
        Subsystem top = root();
        for (ArrayList<Subsystem> list : top.subscribers.values()) {
            list.remove(this);
        }
        if (parent != null) {
            if (top.services.get(key) == this) {
                top.services.remove(key);
            }
            parent.children.remove(this);
            parent = null;
        }
        started = false;
    }
}
