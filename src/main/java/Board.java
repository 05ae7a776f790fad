import java.util.Vector;

/** The message board: its list of posts and the post opened last. */
public class Board {

    /** The board can be used. */
    public static boolean enabled;

    /** The posts, each "id^rank^title^author^state". */
    public static Vector entries = new Vector();

    /** Index in entries of the post selected; -1 for none. */
    public static int selected = -1;

    /** The post opened last: its id, rank, title and tag text. */
    public static int id;
    public static int rank;
    public static String title;
    public static String tag;

    /** Its time, hits and size. */
    public static int time;
    public static int hits;
    public static long size;

    /** Above 0 when an item is attached; the item is then in cache. */
    public static byte flag;
    public static Item2 cache;

    /** Empties the board and forgets the opened post. */
    public static void reset() {
        // The board is disabled as well as emptied.
        enabled = false;
        entries.removeAllElements();
        id = rank = time = hits = 0;
        size = 0;
        // Null, not empty text, until a post is opened again.
        title = tag = null;
        flag = 0;
        // With flag 0 there is no attached item, so the cache goes too.
        cache = null;
        // Back to -1, so selectedIndex reports no selection after a reset.
        clearSelection();
    }

    public static int selectedIndex() {
        return selected;
    }

    public static void clearSelection() {
        selected = -1;
    }
}
