/**
 * A timed event (buff, countdown) shown on a character, in its scheduledEvents list.
 *
 * Record (little-endian): short id (unsigned), byte type, short icon (unsigned), int remaining
 * milliseconds, int amount, byte-length label.
 */
public class ScheduledEvent {

    /** Server ids are 16-bit; 100000 is the local countdown timer. */
    public int id;
    public int type;
    public int icon;
    /** Absolute end, in GameState.currentTime() milliseconds. */
    public long endTime;
    public long amount;
    public String label;

    public void read(ByteReader r) {
        id = r.readVarShort();
        type = r.readByte();
        icon = r.readVarShort();
        // Stored as an absolute end so the time left can be worked out later; e.g. 5000 read at
        // time 1000 gives 6000.
        endTime = GameState.currentTime() + r.readInt();
        amount = r.readInt();
        label = r.readVarString();
    }
}
