import java.util.Vector;

/** The list dialog (command 2503): a table of rows under column headers, with a menu. */
public class ListDialog {

    /**
     * Shown above the rows; null after clear().
     */
    public static String title;

    public static String subtitle;

    /** The server's id of the list. */
    public static int index;

    /** The menu texts, the last one the closing entry. */
    public static String[] labels;

    /** The value of each menu entry. */
    public static int[] levels;

    public static String[] headers;

    /** Width of each column. */
    public static int[] widths;

    /** The server's id of the header line. */
    public static int headerId;

    public static int columnCount;

    /** The rows (ListRow) in the order they came. */
    public static Vector rows = new Vector();

    /** The row or menu entry the cursor is on. */
    public static int selected;

    public static boolean visible;

    /** Empties the dialog and closes it. */
    public static void clear() {
        // Rows go first, so a cleared dialog never shows rows from the list before.
        rows.removeAllElements();
        title = subtitle = null;
        labels = headers = null;
        levels = widths = null;
        // selected goes back to 0, so the next list opens with the cursor on its first row.
        index = headerId = columnCount = selected = 0;
        visible = false;
    }

    public static void setColumns(String[] names, int[] columnWidths, int id) {
        headers = names;
        widths = columnWidths;
        headerId = id;
        // names must not be null; columnCount always follows the header count, whatever widths
        // holds.
        columnCount = names.length;
    }

    public static void add(String[] cells, int rowId) {
        // Duplicate row ids are all kept; findRow returns only the first.
        rows.addElement(new ListRow(rowId, cells));
    }

    /** The row with the given id, or null. */
    public static ListRow findRow(int rowId) {
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.elementAt(i);
            // Linear search in arrival order, so the earliest row with a repeated id wins.
            if (row.id == rowId) {
                return row;
            }
        }
        return null;
    }

    public static void show() {
        // Only sets the flag; rows and columns must be filled before.
        visible = true;
    }
}
