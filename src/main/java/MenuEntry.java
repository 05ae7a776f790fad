import java.util.Vector;

/** An entry of the menu on screen 59, whose text the server can change (command 2505). */
public class MenuEntry {

    /** The entries of the menu. */
    public static Vector entries = new Vector();

    public int id;

    public String text;

    /** The entry with the given id, or null. */
    public static MenuEntry find(int id) {
        // Linear search; with repeated ids the first entry wins.
        for (int i = 0; i < entries.size(); i++) {
            MenuEntry entry = (MenuEntry) entries.elementAt(i);
            if (entry.id == id) {
                return entry;
            }
        }
        // Callers get null when no entry has this id.
        return null;
    }
}
