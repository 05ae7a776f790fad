/** Which full screen is showing; no renderer, the id is kept for the start and tests to read. */
public class ScreenManager {

    /** Id of the screen shown: 1 after a login result, 3 the shortcut table, 4 the flag screen. */
    public static int screen;

    /** Whether the switch was asked to show the screen at once. */
    public static boolean shown;

    /** Shows screen {@code id}; {@code show} says whether it is drawn at once. */
    public static void switchTo(boolean show, int id) {
        // Both fields are set with no check, so any id is accepted and screen holds the last
        // switch.
        shown = show;
        screen = id;
    }
}
