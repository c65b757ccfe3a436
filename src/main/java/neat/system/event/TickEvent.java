package neat.system.event;

/**
 * One turn of the program's loop.
 */
public class TickEvent {

    /** Milliseconds since the previous turn. */
    public long elapsed;
}
