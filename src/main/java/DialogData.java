import java.util.Vector;

/** The data behind the character dialogs: the player's settings, shortcuts and flags. */
public class DialogData {

    /**
     * The player's settings (command 2700 fills them only with exactly this many bytes).
     * [6] != 0 rejects PK challenges; [8] answers requests: 0 accept, 1 reject with a tip, 2 ask.
     */
    public static byte[] settings = new byte[10];

    /** The settings as sent back with command 2701: the same array, so every change is sent. */
    public static byte[] data = settings;

    /** Flags the server sent with command 2706, shown and set on screen 4 and sent back with 2706. */
    public static byte[] flags = new byte[0];

    /** The shortcut pairs last collected for sending; null once reset. */
    public static short[] collected;

    /** The dialog is open. */
    public static boolean visible;

    /** The player the dialog is opened on (command 2712). */
    public static Player player;

    /** The last player who attacked the local player. */
    public static Player attacker;

    /** Stores a shortcut: in {@code group}, key {@code hi} now maps to {@code lo}. */
    public static void add(byte group, int hi, int lo) {
        // Linear search by group and key, so each pair exists at most once.
        for (int i = 0; i < LookupTable.entries.size(); i++) {
            int[] entry = (int[]) LookupTable.entries.elementAt(i);
            if (entry[0] == group && entry[1] == hi) {
                // An existing pair is updated in place and the search stops.
                entry[2] = lo;
                return;
            }
        }
        // Appended only when no entry with this group and key exists.
        LookupTable.entries.addElement(new int[] {group, hi, lo});
    }

    /** Packs every {group, key, value} entry into one short, key in the high byte. */
    public static short[] collect(Vector entries) {
        // Replaces the previous collection; the same array is also returned.
        collected = new short[entries.size()];
        for (int i = 0; i < collected.length; i++) {
            int[] entry = (int[]) entries.elementAt(i);
            // The group is dropped and only the low byte of each value is kept; e.g. key 0x12 and
            // value 0x34 give 0x1234, and a key of 0x80 or more gives a negative short.
            collected[i] = (short) ((entry[1] & 0xff) << 8 | entry[2] & 0xff);
        }
        return collected;
    }

    /** Drops the collected pairs (after they were sent, or when a new table came). */
    public static void reset() {
        collected = null;
    }

    public static void show(boolean open) {
        visible = open;
    }

    /** Opens the dialog on a player; a missing player (null) leaves it closed. */
    public static void open(Player p) {
        player = p;
        // The dialog is shown only when there is a player to show it on.
        visible = p != null;
    }

    public static void notifyAttacked(Player p) {
        attacker = p;
    }
}
