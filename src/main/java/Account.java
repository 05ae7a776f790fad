import java.util.Vector;

/** The account screen (81): server and character pages, options, and its state. */
public class Account {
    /** The account screen's state, e.g. 4 after a listed item was opened. */
    public static int state;
    public static byte mode;
    public static boolean loggedIn;
    public static int[] serverIds;
    /** Numbered names, "1.name". */
    public static String[] serverNames;
    /** Characters of the page shown. */
    public static Vector characters;
    /** The character a report (3006) is about; null sends 0. */
    public static Player character;
    public static int currentId;
    public static int[] optionIds;
    /** Numbered labels, "1.text". */
    public static String[] optionLabels;
    public static int[] extraIds;
    /** Id of the last report request, to match the reply. */
    public static int requestId;

    public static void setState(byte s) {
        state = s;
    }

    /**
     * Same effect as setState; only the state field changes.
     */
    public static void applyState(byte s) {
        setState(s);
    }

    /** Not logged in to the account: state s; open also brings up the account screen. */
    public static void applyLogin(int s, boolean open) {
        // Always cleared, whatever s is and whether or not the screen opens.
        loggedIn = false;
        setState((byte) s);
        if (open) {
            // The screen is changed only after the state is set, so it opens with the new state.
            GameState.setScreen(81);
        }
    }
}
