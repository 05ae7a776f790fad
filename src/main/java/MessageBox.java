/** The message box: a typed box with a title and a text, or a list of options to pick from. */
public class MessageBox {

    /**
     * What the player typed into the account box before a register or change request:
     * [0] the user name, [2] the password. Null until something was typed.
     */
    public static String[] loginArgs;

    /** Kind of box shown (e.g. 3, 15, 51 for an option list). */
    public static byte type;

    public static String title = "";

    public static String text = "";

    /** The options of a list box; null for a plain box. */
    public static String[] options;

    /** Index of the option the cursor is on. */
    public static int selected;

    public static boolean visible;

    /** Shows a box of the given type with no text of its own. */
    public static void show(byte boxType) {
        // Empty strings rather than null, so title and text stay non-null.
        show(boxType, "", "");
    }

    public static void show(byte boxType, String boxTitle, String boxText) {
        // Cursor 0 and null options, so a plain box drops any options left from a list box.
        showList(boxType, 0, boxTitle, boxText, null);
    }

    /** Shows a box with options, the cursor on {@code cursor}. */
    public static void showList(byte boxType, int cursor, String boxTitle, String boxText, String[] boxOptions) {
        type = boxType;
        selected = cursor;
        title = boxTitle;
        text = boxText;
        // The array is stored, not copied.
        options = boxOptions;
        // Set last, once every field of the box is filled.
        visible = true;
    }
}
