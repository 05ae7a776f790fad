import java.util.Hashtable;

/** Items whose use was just sent: each stays locked for HOLD_MS, so a repeated use is skipped. */
public class LockTable {

    public static final long HOLD_MS = 1000;

    /** Item key (Integer) to the stamp it was marked with (Long). */
    public Hashtable stamps = new Hashtable();
    /** Item key (Integer) to when it was marked (Long, GameState.currentTime()). */
    private Hashtable markedAt = new Hashtable();

    public void mark(int key, long stamp) {
        // Marking again replaces both stamp and time, so the hold restarts from now.
        stamps.put(Integer.valueOf(key), Long.valueOf(stamp));
        markedAt.put(Integer.valueOf(key), Long.valueOf(GameState.currentTime()));
    }

    public boolean isLocked(int key) {
        Long at = (Long) markedAt.get(Integer.valueOf(key));
        // A key never marked is unlocked. Marked at 5000, it stays locked through 5999 and frees
        // at 6000.
        return at != null && GameState.currentTime() - at.longValue() < HOLD_MS;
    }
}
