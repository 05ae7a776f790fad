/** Account settings and login-server results; the credentials are saved by commit(). */
public class Constants {
    /** The account name; saved, and stored again after a successful login or registration. */
    public static String loginUser;
    /**
     * Saved together with loginUser by commit().
     */
    public static String loginPass;
    public static boolean connecting;
    public static boolean fullscreen;
    /** Set when the server reports it is being updated (command 3). */
    public static boolean updating;
    /** Login option flags; [2] is set by the current (non-legacy) account login. */
    public static int[] flags = new int[3];
    /** Extra text of the last 265 result. */
    public static String serverText;
    /** Name and code of the last account result (3110). */
    public static String resultName;
    public static String resultCode;
    /** The account screen's mode, set by setMode. */
    public static int mode;
    /** The account screen opened last. */
    public static int screen;

    /** Saves the settings (credentials included) for the next start. */
    public static void commit() {
        // Credentials are written along with the other settings, so they persist only after this
        // call.
        Preferences.save();
    }

    public static void setMode(int m) {
        // Only records the mode; nothing is redrawn here.
        mode = m;
    }

    public static void openScreen(int id) {
        // Only records the id; the screen itself is not switched here.
        screen = id;
    }
}
