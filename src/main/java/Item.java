/**
 * The guild record of the local player (commands 2308 and 1001), plus the paged (id, text)
 * list of command 845. Static members only: despite its name this is not an item (see Item2).
 */
public class Item {

    public static int id;
    public static int leaderId;
    public static String leaderName;
    public static String title;
    public static String notice;
    public static int funds;
    public static int level;
    public static int memberCount;
    public static int memberLimit;
    public static byte rank;
    public static byte icon;
    public static byte status;

    /** Pages of the command-845 list: entries[page][i]. */
    public static ProtocolEntry[][] entries;

    /** Number of pages of entries. */
    public static int entryCount;

    /** Forgets the paged list; called when its first page arrives. */
    public static void reset() {
        // Both fields are cleared together, so entryCount never counts pages of a list already
        // dropped.
        entries = null;
        entryCount = 0;
    }
}
