/** The input-control mode of the client (how keys and touches are read). */
public class Controls {

    /** Set by the current login path. */
    public static boolean enabled;

    /** The control mode (5 after the current login path). */
    public static int mode;

    /**
     * Both values are set together, so the mode always belongs to the last enabled state.
     */
    public static void setMode(boolean on, int newMode) {
        enabled = on;
        mode = newMode;
    }
}
