import java.util.Vector;

/** A row of the query (ranking) menu, commands 2601-2609; the rows and the menu state are static. */
public class MenuItem2 {

    /** The rows; row 0 is a header row with index -1. */
    public static Vector items = new Vector();

    public static String title;

    /** First row shown. */
    public static int scrollOffset;

    /** Row the cursor is on. */
    public static int selectedRow;

    /** Page of the menu shown: 1 the list, 4 the title; 0 while closed. */
    public static int page;

    /** The server's index of the row. */
    public int index;

    public int amount;

    public int score;

    public String label;

    /** Opens the menu on the given page. */
    public static void open(int mode) {
        // Only the page changes; scrollOffset and selectedRow keep their values.
        page = mode;
    }
}
