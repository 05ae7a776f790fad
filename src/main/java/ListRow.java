/** One row of the list dialog. */
public class ListRow {

    /** The server's id of the row. */
    public int id;

    /** One text for each column. */
    public String[] cells;

    /** A short note drawn with the row (command 2505). */
    public String note;

    /**
     * The cells array is stored, not copied, so later changes to it show in the row; note starts
     * null.
     */
    public ListRow(int id, String[] cells) {
        this.id = id;
        this.cells = cells;
    }
}
