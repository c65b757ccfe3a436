package app;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import neat.system.Subsystem;
import neat.system.event.TickEvent;

/**
 * Starts the program the way its main does and runs test code on its game thread.
 */
public class GameWindow {

    public final Frame frame;

    public final AppBase applet;

    public final Subsystem root;

    private final Probe probe = new Probe();

    /** Runs the queued task at the next tick, on the game thread. */
    public static class Probe extends Subsystem {
        volatile FutureTask<?> task;

        public void receiveEvent(TickEvent tick) {
            FutureTask<?> next = task;
            task = null;
            if (next != null) {
                next.run();
            }
        }
    }

    private GameWindow(Frame frame) throws ReflectiveOperationException {
        this.frame = frame;
        applet = (AppBase) frame.getComponent(0);
        Field field = AppBase.class.getDeclaredField("root");
        field.setAccessible(true);
        root = (Subsystem) field.get(applet);
        probe.attach(root, Probe.class);
        probe.subscribe(TickEvent.class);
    }

    public static GameWindow open(Path page) throws Exception {
        Class.forName("Main").getMethod("main", String[].class).invoke(null, (Object) new String[] {page.toString()});
        for (Frame each : Frame.getFrames()) {
            if (each.isDisplayable() && each.getComponentCount() > 0 && each.getComponent(0) instanceof AppBase) {
                return new GameWindow(each);
            }
        }
        throw new AssertionError("no window");
    }

    /** Runs the code at the next tick on the game thread and returns its result. */
    public <T> T call(Callable<T> code) throws Exception {
        FutureTask<T> task = new FutureTask<T>(code);
        probe.task = task;
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** Runs the code at the next tick on the game thread, with the activity's engine locked, as the program runs it. */
    public <T> T locked(Callable<T> code) throws Exception {
        return call(() -> {
            app.cache.Engine engine = (app.cache.Engine) field(root.getService(app.cache.Activity.TYPE), app.cache.Activity.class, "engine");
            engine.lock(root);
            try {
                return code.call();
            } finally {
                engine.unlock(root);
            }
        });
    }

    /** Waits for the given number of ticks. */
    public void ticks(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            call(() -> null);
        }
    }

    public void close() {
        if (frame.isDisplayable()) {
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
        }
    }

    public static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
