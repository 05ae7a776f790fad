/** The session mode reset by command 1126. */
public class Session {
    public static int mode;

    public static void setMode(int m) {
        // Any value is stored as given; no range is checked.
        mode = m;
    }
}
