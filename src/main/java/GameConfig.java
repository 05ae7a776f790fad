import java.util.Vector;

/** Client-side tables: icon offsets, the server's value matrix (1224), items whose counts changed. */
public class GameConfig {
    /** First icon of each icon group (no sprite sheet: all 0). */
    public static int[] iconOffsets = new int[15];
    /** Filled row by row by command 1224, which carries exactly 5 x 5 ints. */
    public static int[][] valueTable = new int[5][5];
    /** Ids (Integer) of bag items whose count changed since their shortcuts were redrawn. */
    public static Vector dirtyItems = new Vector();

    public static void markDirty(int itemId) {
        // Vector.contains compares with equals, so a new Integer matches an id already listed and
        // each id is kept once.
        Integer id = new Integer(itemId);
        if (!dirtyItems.contains(id)) {
            dirtyItems.addElement(id);
        }
    }
}
