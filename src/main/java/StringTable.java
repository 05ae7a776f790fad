import java.util.Hashtable;

/** The server's string table (command 855): texts by id. */
public class StringTable {

    /** The ids and texts as the server sent them, one index per entry. */
    public static int[] ids = new int[0];
    public static String[] texts = new String[0];

    /** The texts by id (Integer to String), built by init(). */
    public static Hashtable byId = new Hashtable();

    /** Which of the game's text tables this one stands for (2: the server's). */
    public int kind;

    public StringTable(int kind) {
        this.kind = kind;
    }

    /** Builds the look-up from ids and texts; call it after both are filled. */
    public static void init() {
        // Cleared first, so ids from an earlier table do not linger.
        byId.clear();
        for (int i = 0; i < ids.length; i++) {
            // For a duplicate id the later entry wins; texts must be at least as long as ids.
            byId.put(Integer.valueOf(ids[i]), texts[i]);
        }
    }

    /** The text with the given id, or null. */
    public String get(int id) {
        // kind plays no part in the look-up; every instance shares one static table.
        return (String) byId.get(Integer.valueOf(id));
    }
}
