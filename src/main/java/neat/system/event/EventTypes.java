package neat.system.event;

/**
 * The keys that services subscribe to: an event type is the class of its events.
 */
public class EventTypes {

    public static final Object TICK = TickEvent.class;
}
