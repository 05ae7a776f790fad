import java.util.Vector;

/** Map effects spawned at a position (an object that appears on the map); the last few stay listed. */
public class AsciiStream {

    /** Spawned effects, oldest first (at most 8): {kind, icon, x, y}. */
    public static Vector spawned = new Vector();

    public static void spawn(int kind, int iconId, int x, int y) {
        // The oldest is dropped before adding, so the list never holds more than 8.
        if (spawned.size() >= 8) {
            spawned.removeElementAt(0);
        }
        spawned.addElement(new int[] {kind, iconId, x, y});
    }
}
