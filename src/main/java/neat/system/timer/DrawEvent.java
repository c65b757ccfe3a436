package neat.system.timer;

/**
 * The turn's time to draw: its subscribers draw the frame that the display then shows.
 */
public class DrawEvent {
}
