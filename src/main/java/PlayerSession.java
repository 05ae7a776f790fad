/** The mission and shop pages of the current session. */
public class PlayerSession {
    /** The mission whose detail (608) is shown. */
    public static MapZone currentZone;
    /** Whether the mission can be taken (0) and its value; 1 and -1 when not asked. */
    public static byte accessFlag;
    public static int accessValue;
    /** The mission under the cursor; -1 with an empty list. */
    public static int selectedIndex;
    /** The shop item under the cursor. */
    public static int selection;
    /** The session state (7 after action 1, 0 after any other). */
    public static int state;
    /** The page shown: 9 shop list, 10 shop item, 12 mission detail. */
    public static int page;

    /**
     * Stores the state as given; no range is checked here.
     */
    public static void setState(int s) {
        state = s;
    }

    /**
     * Only records the page id; nothing is drawn here.
     */
    public static void showPage(int p) {
        page = p;
    }
}
