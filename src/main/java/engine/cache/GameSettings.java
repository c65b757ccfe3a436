package engine.cache;

/**
 * The game screen's switches, off unless the program sets them.
 */
public class GameSettings {

    /** Links taken from the activity's first and second refs. */
    public static boolean useExternalRefs;

    /** The page loader's permission watched. */
    public static boolean monitoringEnabled;

    /** The end screen shown when a session ends. */
    public static boolean endScreenEnabled;

    /** The session timer reset after a minute. */
    public static boolean timerResetEnabled;
}
